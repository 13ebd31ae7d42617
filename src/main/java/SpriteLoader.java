/*
 * Builds sprites in steps that must run in order: loadSprite reads each frame table and queues the
 * sprite in defaults, addImage queues sheet paths, loadImages creates every queued image, and
 * buildImages then looks each sprite's sheets up by path. A sprite whose sheet path was never
 * added ends with null sheets. update advances only the sprites placed in active, which nothing
 * here fills.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Registers and loads the sprite sheets, reads the sprites from their .sfb files and animates the
 * active ones.
 */
public final class SpriteLoader {
	public static Vector active = new Vector();
	public static Vector defaults = new Vector();
	private static Vector paths = new Vector();
	/**
	 * Image by resource path; buildImages only finds a sheet when the strings match exactly.
	 */
	private static Hashtable sheets = new Hashtable();

	public static final void addImage(String path) {
		paths.addElement(path);
	}

	/**
	 * A .sfb file holds little-endian shorts: the length of the sheet's path and its characters,
	 * the number of actions, then for each action its number of frames and for each frame x, y,
	 * width and height in the sheet.
	 */
	public static final Sprite loadSprite(String path) {
		Sprite sprite = new Sprite();
		try {
			// Any Class object serves to open the resource.
			DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
			char[] name = new char[GameScreen.readShort(in)];
			for (int i = 0; i < name.length; i++) {
				name[i] = GameScreen.readChar(in);
			}
			sprite.sheetPath = new String(name);
			sprite.frames = new short[GameScreen.readShort(in)][];
			for (int i = 0; i < sprite.frames.length; i++) {
				sprite.frames[i] = new short[GameScreen.readShort(in) * 4];
				for (int j = 0; j < sprite.frames[i].length; j++) {
					sprite.frames[i][j] = GameScreen.readShort(in);
				}
			}
			in.close();
		} catch (Exception exception) {
			System.out.println("create sprite error.");
		}
		defaults.addElement(sprite);
		return sprite;
	}

	public static final void loadImages() throws Exception {
		for (int i = 0; i < paths.size(); i++) {
			String path = (String) paths.elementAt(i);
			sheets.put(path, Image.createImage(path));
		}
	}

	/**
	 * Joins each sprite to its loaded sheet and to the mirrored copies registered beside it.
	 */
	public static final void buildImages() {
		for (int i = 0; i < defaults.size(); i++) {
			Sprite sprite = (Sprite) defaults.elementAt(i);
			// Drops the last four characters, so "/a.png" becomes "/a" and the lookups try
			// "/a.png", "/a_h.png", "/a_v.png" and "/a_hv.png".
			String base = sprite.sheetPath.substring(0, sprite.sheetPath.length() - 4);
			for (int mode = 0; mode < 4; mode++) {
				// Hashtable.get gives null for a path never loaded, and for modes 1 to 3
				// Sprite.draw then falls back to the base sheet.
				sprite.sheets[mode] = (Image) sheets.get((new StringBuffer(base)).append(Sprite.modeSuffixes[mode]).append(".png").toString());
			}
		}
	}

	public static final void update() {
		for (int i = 0; i < active.size(); i++) {
			((Sprite) active.elementAt(i)).update();
		}
	}
}
