/*
 * Draws one frame of an animation from a frame table and up to four sheets. setState picks the
 * action and mirror mode, update steps the frame counter, and draw maps the counter into the
 * action's rectangles, flipping them for a mirrored sheet. SpriteLoader fills the frame tables and
 * sheets.
 */
import javax.microedition.lcdui.Image;

/**
 * An animated picture: each action is a list of frames, each frame a rectangle of the sprite's
 * sheet. The mode picks the sheet, 0 the base one and 1 to 3 its mirrored copies (_h, _v, _hv),
 * whose rectangles are mirrored to match; a mode with no registered copy draws from the base.
 */
public final class Sprite {
	public static int defaultMode = 0;
	public static final String[] modeSuffixes = new String[]{
		"", "_h", "_v", "_hv"
	};
	public String sheetPath;
	// per action: x, y, width and height of each frame, one after the other
	public short[][] frames;
	public Image[] sheets = new Image[4];
	public int action;
	public int mode;
	public int loops;
	public int frame;

	/**
	 * loops -1 repeats the action for ever and keeps the running frame, so several units may share
	 * one sprite; a count restarts the action and holds its last frame after that many rounds.
	 */
	public final void setState(int action, int mode, int loops) {
		this.action = action;
		this.mode = mode;
		this.loops = loops;
		if (loops >= 0) {
			frame = 0;
		}
	}

	public final void update() {
		int count = frames[action].length / 4;
		// With a count, frame stops at count * loops - 1: 3 frames and 2 loops stop at 5, drawn as
		// 5 % 3 = 2, the last frame.
		if (loops < 0 || frame < count * loops - 1) {
			frame++;
		}
	}

	/**
	 * Draws the current frame centred on (x, y) through GameScreen.drawRegion.
	 */
	public final void draw(int x, int y) {
		short[] rects = frames[action];
		// frame keeps growing, so the modulo wraps it, and times 4 gives the rectangle's offset.
		int i = frame % (rects.length / 4) * 4;
		int fx = rects[i];
		int fy = rects[i + 1];
		int w = rects[i + 2];
		int h = rects[i + 3];
		Image sheet = sheets[mode];
		// Without that copy the base sheet is drawn and the rectangle is used unflipped.
		if (sheet == null) {
			sheet = sheets[0];
		} else {
			if ((mode & 1) != 0) {
				// Mirrors the rectangle across the sheet: x 10, width 20 in a 100 px sheet becomes
				// x 70.
				fx = sheet.getWidth() - fx - w;
			}
			if ((mode & 2) != 0) {
				fy = sheet.getHeight() - fy - h;
			}
		}
		GameScreen.drawRegion(sheet, fx, fy, w, h, x - w / 2, y - h / 2, 0);
	}
}
