/*
 * Ties the game to the MIDP lifecycle: the first startApp builds the single GameScreen, later ones
 * resume it, pauseApp marks it paused, and destroyApp hides it and ends the MIDlet at most once.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the one GameScreen makes itself current and runs its own thread.
 */
public final class GTSMIDlet extends MIDlet {
	public static GTSMIDlet instance;
	private GameScreen screen;

	public GTSMIDlet() {
		instance = this;
	}

	protected final void startApp() {
		if (screen == null) {
			screen = new GameScreen();
		} else {
			screen.resume();
		}
	}

	protected final void pauseApp() {
		screen.markPaused();
	}

	// The emulator answers notifyDestroyed with a call to destroyApp, which then finds no screen.
	protected final void destroyApp(boolean unconditional) {
		if (screen != null) {
			screen.hideDisplay();
			screen = null;
			notifyDestroyed();
		}
	}
}
