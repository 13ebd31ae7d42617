/*
 * Checks start-up and lifecycle: every image and default sprite loaded, the last menu entry ending
 * the MIDlet, a pause that parks the menu in state 300, and a hidden title logo that still moves
 * on to the menu.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest extends InPhone {
	@Test
	public void startsIntoMainMenuWithEveryAssetLoaded() throws Exception {
		Object[] images = (Object[]) phone.get("GameScreen", "images");
		for (int i = 0; i < images.length; i++) {
			assertNotNull("images[" + i + "]", images[i]);
		}
		assertTrue(((Boolean) phone.get(phone.screen, "loaded")).booleanValue());
		Vector sprites = (Vector) phone.get("SpriteLoader", "defaults");
		// Each of the 17 default sprites must have sheet 0 loaded.
		assertEquals(17, sprites.size());
		for (int i = 0; i < sprites.size(); i++) {
			assertNotNull(((Object[]) Phone.get(sprites.elementAt(i), "sheets"))[0]);
		}
	}

	@Test
	public void lastMenuEntryEndsTheMidlet() throws Exception {
		// LEFT from entry 0 wraps to the last entry.
		phone.tap(Phone.LEFT);
		phone.tap(Phone.FIRE);
		long end = System.currentTimeMillis() + 3000;
		while (Phone.get(phone.midlet, "screen") != null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertNull(Phone.get(phone.midlet, "screen"));
		// phone.screen still holds the old object, so running can be read after the MIDlet has
		// dropped it.
		assertFalse(((Boolean) Phone.get(phone.screen, "running")).booleanValue());
	}

	@Test
	public void pausedMenuIsParkedUntilKeyFive() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		access.pauseApp();
		phone.display().setCurrent(new Form("call"));
		// Pausing, then hiding the canvas, parks the menu in state 300.
		phone.waitState(300, 2000);
		access.startApp();
		Thread.sleep(500);
		assertSame(phone.screen, phone.display().getCurrent());
		// startApp brings the canvas back, but the state stays 300 until a key comes; FIRE is key
		// five (53).
		assertEquals(300, phone.state());
		phone.tap(Phone.FIRE);
		phone.waitState(0, 2000);
	}

	@Test
	public void hidingTheTitleLogoLetsItGoOnToTheMenu() throws Exception {
		// Forces the title state while the canvas is hidden and shown again; the game must still
		// reach the main menu within 3 s.
		Phone.set(phone.screen, "splashTimer", new Integer(-31));
		phone.set("GameScreen", "state", new Integer(-1));
		phone.display().setCurrent(new Form("call"));
		phone.display().setCurrent((Displayable) phone.screen);
		phone.waitState(0, 3000);
	}
}
