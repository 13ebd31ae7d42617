/*
 * Boots the MIDlet in MicroEmulator's headless runner and drives it the way a handset would. start
 * waits for the title state, taps FIRE and waits for the main menu. tap, hold and holdUntil send
 * key events through the DisplayAccess, then poll the game's static key fields so each call
 * returns only after a frame has seen the press. Static fields are found by class name through
 * type(), instance fields on the object passed in. stop clears running and joins the game thread,
 * and each test must call it before another start.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Runs the game's MIDlet in MicroEmulator, headless and in this JVM, and reaches its objects, which
 * live in the emulator's class loader, by reflection. Keys go in as the phone sends them.
 */
public final class Phone {
	/**
	 * The digits are MIDP's KEY_NUMn codes (character codes '2', '8', '4', '6', '5', '0', '3',
	 * '9') and POUND is '#'; -6 and -7 are the left and right soft keys as Nokia handsets send
	 * them.
	 */
	public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, KEY0 = 48, KEY3 = 51,
			KEY9 = 57, POUND = 35, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public final MIDlet midlet;
	public final Object screen;

	private Phone(MIDlet midlet, Object screen) {
		this.midlet = midlet;
		this.screen = screen;
	}

	/** Starts the MIDlet and waits for the main menu; platform null keeps the emulator's own. */
	public static Phone start(String platform) throws Exception {
		if (platform != null) {
			MIDletSystemProperties.setProperty("microedition.platform", platform);
		}
		Headless.main(new String[]{"GTSMIDlet"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Polls for up to 500 × 10 ms = 5 s until the current MIDlet is the game's own class,
		// since Headless.main may return before it is created.
		for (int i = 0; i < 500 && !midlet.getClass().getName().equals("GTSMIDlet"); i++) {
			Thread.sleep(10);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		// screen is read once here, so every later use goes to this one object, even after the
		// MIDlet clears its own field.
		Phone phone = new Phone(midlet, get(midlet, "screen"));
		// Waits up to 15 s for state -1, the title screen, which FIRE then leaves for the main
		// menu.
		phone.waitState(-1, 15000);
		phone.tap(FIRE);
		phone.waitState(0, 5000);
		return phone;
	}

	public Class type(String name) throws Exception {
		// Loading through the MIDlet's class loader gives the Class, and so the static fields,
		// that the running game itself uses.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(Class type, String name) throws Exception {
		// getDeclaredField looks only at that exact class, so a field inherited from a superclass
		// throws NoSuchFieldException.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A field of an object, or a static field of a class named by a String. */
	public Object get(String type, String name) throws Exception {
		return field(type(type), name).get(null);
	}

	public static Object get(Object object, String name) throws Exception {
		return field(object.getClass(), name).get(object);
	}

	public void set(String type, String name, Object value) throws Exception {
		field(type(type), name).set(null, value);
	}

	public static void set(Object object, String name, Object value) throws Exception {
		field(object.getClass(), name).set(object, value);
	}

	public static Object call(Object object, String name, Class[] types, Object[] args) throws Exception {
		// A DisplayAccess is called through the public interface's method; anything else needs a
		// method declared on its own class whose parameter types match exactly, as applyReward's
		// (GameScreen, int) does.
		Method method = object instanceof DisplayAccess ? DisplayAccess.class.getMethod(name, types) : object.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	public int state() throws Exception {
		return ((Integer) get("GameScreen", "state")).intValue();
	}

	public Object world() throws Exception {
		return get(screen, "world");
	}

	public Object player() throws Exception {
		return get(world(), "player");
	}

	public int intOf(Object object, String name) throws Exception {
		// Going through Number lets byte, short, int and long fields all be read; a long is cut to
		// an int.
		return ((Number) get(object, name)).intValue();
	}

	/** Polls until the game is in the state, failing after the time. */
	public void waitState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				// state() is read again for the message, so it may show a newer state than the one
				// the loop saw.
				throw new AssertionError("state " + state() + ", expected " + state);
			}
			Thread.sleep(10);
		}
	}

	/** What the phone's display is told, queued with its paints as a real key is. */
	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	private void key(String name, int code) throws Exception {
		call(display(), name, new Class[]{int.class}, new Object[]{new Integer(code)});
	}

	private int keys() throws Exception {
		// Zero only when neither the current nor the previous frame's key bits hold any key.
		return ((Number) get("GameScreen", "keyState")).intValue() | ((Number) get("GameScreen", "prevKeys")).intValue();
	}

	/** Waits for the input lock to end and, while pending, for a frame to see the keys. */
	private void waitKeys(boolean pending) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		// With pending false the loop waits until no key bits are left; with pending true it waits
		// until some appear. Either way it also waits while keyLockUntil is positive, and after 3
		// s it gives up without failing.
		while ((((Number) get("GameScreen", "keyLockUntil")).longValue() > 0 || (keys() == 0) == pending) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	/** One press, which one frame acts on; returns once it has. */
	public void tap(int code) throws Exception {
		waitKeys(false);
		// Press and release go back to back. The first waitKeys after them needs a frame to record
		// the press; the second waits until it is cleared, so the next tap counts as a separate
		// press. A press the game never sees costs up to 3 s each and raises no error.
		key("keyPressed", code);
		key("keyReleased", code);
		waitKeys(true);
		waitKeys(false);
	}

	public void hold(int code, long millis) throws Exception {
		waitKeys(false);
		key("keyPressed", code);
		Thread.sleep(millis);
		key("keyReleased", code);
		waitKeys(false);
	}

	/** Holds the key until the game reaches the state, failing after the time. */
	public void holdUntil(int code, int state, long millis) throws Exception {
		waitKeys(false);
		key("keyPressed", code);
		// The release sits in finally, so a timed-out wait never leaves the key down for later
		// taps.
		try {
			waitState(state, millis);
		} finally {
			key("keyReleased", code);
		}
	}

	/** Keeps the player's shield up, so that enemy fire leaves its health alone. */
	public void shield() throws Exception {
		set(player(), "mode", new Integer(1));
		set(player(), "modeTime", new Long(-1000000L));
	}

	/** The colour at a point of the phone's screen as last painted. */
	public static int pixel(int x, int y) {
		// The mask drops the alpha byte, so results compare with 0xRRGGBB literals.
		return ((java.awt.image.BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	/** From the main menu: 新游戏 and fire in level select, at the given level. */
	public void play(int level) throws Exception {
		tap(FIRE);
		waitState(10, 3000);
		set(screen, "levelLimit", new Integer(level));
		set(screen, "currentLevel", new Integer(level));
		// Setting levelLimit and currentLevel just above lets any level start without clearing the
		// ones before it; 20 is the play state, and the 200 ms let a frame paint before callers
		// read pixels.
		tap(FIRE);
		waitState(20, 3000);
		Thread.sleep(200);
	}

	/**
	 * Ends the run loop, as the exit entry does, and waits for its thread, which destroys the
	 * MIDlet on its way out.
	 */
	public void stop() throws Exception {
		Thread game = null;
		// Finds the game thread by any stack frame in GameScreen.run. This must happen before
		// running is cleared, since the thread may leave run soon after.
		for (Iterator threads = Thread.getAllStackTraces().entrySet().iterator(); threads.hasNext();) {
			Map.Entry entry = (Map.Entry) threads.next();
			StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals("GameScreen") && stack[i].getMethodName().equals("run")) {
					game = (Thread) entry.getKey();
				}
			}
		}
		set(screen, "running", Boolean.FALSE);
		if (game != null) {
			// Waits at most 5 s; when no such thread was found, only the flag is cleared.
			game.join(5000);
		}
	}
}
