/*
 * Holds the tile images and the view offsets that GameEngine and Enemy share as statics, and turns
 * map pixels into tile indices. The images load once when the class is initialised; a load error
 * is printed and leaves that slot null.
 */
import javax.microedition.lcdui.Image;

/**
 * The map's tiles, 30 px square, and the view's scroll into the map. Tile 0 is the ground and
 * tile 1 a wall.
 */
public final class MapUtil {
	public static final int TILE_SIZE = 30;
	public static Image[] tiles = new Image[2];
	public static int offsetX;
	public static int offsetY;

	static {
		try {
			tiles[0] = GameScreen.loadImage("dimian");
			tiles[1] = GameScreen.loadImage("qiang");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The column of the tile under map point (x, y). The tile does not depend on the view's
	 * scroll (ox, oy).
	 */
	public static final int toColumn(int ox, int oy, int x, int y) {
		// Integer division, so map x 59 lies in column 1.
		return x / TILE_SIZE;
	}

	public static final int toRow(int ox, int oy, int x, int y) {
		return y / TILE_SIZE;
	}
}
