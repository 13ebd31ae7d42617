/**
 * A unit on the map: the player, an enemy, a shot or an explosion. x and y are on screen, at the
 * middle of the unit's bottom edge; height is its size.
 */
public final class Enemy {
	public int type;
	public int health;
	public int x;
	public int y;
	public int height;
	public int power;
	public int facing;
	/**
	 * For the player 1 means shielded; for a blast it holds the sheet mode, 0 to 3.
	 */
	public int mode;
	public long modeTime;

	public Enemy(int type, int health, int x, int y, int height) {
		this.type = type;
		this.health = health;
		this.x = x;
		this.y = y;
		this.height = height;
	}

	/**
	 * Adds the scroll to reach map coordinates and lifts y by half the height to the unit's
	 * middle; with x 75 and offsetX 30 the column is 105 / 30 = 3.
	 */
	public final int getColumn() {
		return MapUtil.toColumn(MapUtil.offsetX, MapUtil.offsetY, x + MapUtil.offsetX, (y + MapUtil.offsetY) - height / 2);
	}

	public final int getRow() {
		return MapUtil.toRow(MapUtil.offsetX, MapUtil.offsetY, x + MapUtil.offsetX, (y + MapUtil.offsetY) - height / 2);
	}
}
