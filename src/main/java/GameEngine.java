/*
 * Holds and steps one level's play. The constructor parses the level file into a byte grid and
 * lists of units, pickups and exits, centres the view and sets ready. After that, handleKeys moves
 * the player and spawns shots, update steers enemies, flies shots and ages blasts, and draw or
 * drawMap paint the result. Every unit, shot and blast is an Enemy stored in screen coordinates,
 * so scroll must shift every list whenever MapUtil's offsets change. elapsed and countdown are
 * read here but never advanced in this class, and kills, gold and sounds go out through
 * GameScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level in play: the map read from "/level<n>.txt", the player's tank, the enemies, shots,
 * explosions and pickups. The view scrolls through MapUtil.offsetX and offsetY; units keep screen
 * positions, so a scroll moves them all.
 */
public final class GameEngine {
	/**
	 * Static, so it carries across levels; each missile spends one and key 8 does nothing at zero.
	 */
	public static int ammo;
	/**
	 * Set only at the end of the constructor, once grid, units and scroll are in place.
	 */
	public static boolean ready;
	public static int level;
	// enemy types; the player is type 0
	public static final int CANNON = 3;
	/**
	 * A boss unit is 28 px instead of 20, fires lasers and is worth 1000 gold.
	 */
	public static final int BOSS = 8;
	// shot and explosion types
	public static final int SHELL = 0;
	public static final int ENEMY_SHELL = 1;
	public static final int LASER = 2;
	public static final int MISSILE = 3;
	public static final int HIT = 0;
	public static final int BLAST = 1;
	// facings: up, down, left, right, and the key that turns the player that way
	private static final int[] DX = new int[]{
		0, 0, -1, 1
	};
	/**
	 * Screen y grows downward, so facing 0, up, steps by -1.
	 */
	private static final int[] DY = new int[]{
		-1, 1, 0, 0
	};
	/**
	 * Compared by equality with the held value, so only one exact key value turns and moves the
	 * tank.
	 */
	private static final int[] KEYS = new int[]{
		4, 256, 16, 64
	};
	// px per frame by unit type
	private static final int[] SPEEDS = new int[]{
		4, 2, 3, 0, 1, 0, 0, 0, 1
	};
	/**
	 * Also the per-axis limit on a homing missile's step, clamped to -8..8 each frame.
	 */
	public static final int SHOT_SPEED = 8;
	/**
	 * Against the player's shell power of 4, one missile does the damage of five shells.
	 */
	public static final int MISSILE_POWER = 20;
	/**
	 * Compared with player.modeTime, which a hit resets to 0; nothing in this class increases it.
	 */
	public static final long SHIELD_TIME = 2000L;
	public Enemy player;
	/**
	 * Destroyed enemies stay here with health at or below 0; they are skipped by the AI and by
	 * hits and drawn as wrecks.
	 */
	public Vector enemies = new Vector();
	public Vector achievements = new Vector();
	/**
	 * Shots of both sides: type is the shot type, facing the direction and power the damage
	 * against enemies.
	 */
	public Vector shots = new Vector();
	/**
	 * Explosions whose health counts the frames left and whose mode picks the mirrored sheet.
	 */
	public Vector blasts = new Vector();
	/**
	 * Room for two exits as column, row pairs; the first -1 ends the list for the draw loops.
	 */
	public int[] exits = new int[]{
		-1, -1, -1, -1
	};
	/**
	 * update sets flags[0] to 1 when no enemy has health left and to 0 otherwise.
	 */
	public int[] flags = new int[1];
	/**
	 * Milliseconds left when timed; at or below 0 update sets the player's health to 0.
	 */
	public long countdown;
	/**
	 * Level time in ms, compared with each enemy's modeTime to gate its firing.
	 */
	public long elapsed;
	public long playTime;
	private GameScreen screen;
	/**
	 * Indexed by unit type, so enemy types must be 0 to 4 or 8; slots 5 to 7 hold null.
	 */
	private Sprite[] unitSprites;
	private Sprite[] shotSprites;
	private int columns;
	private int rows;
	/**
	 * Row-major, index row * columns + column; 0 is ground and any other value a wall and its
	 * MapUtil.tiles index.
	 */
	private byte[] grid;
	private boolean timed;
	/**
	 * Whether the player really moved this frame; draw shows tracks behind the tank only then.
	 */
	private boolean moving;
	/**
	 * Frames left for the muzzle flash, set to 2 on each shell and counted down in update.
	 */
	private int flashFrames;
	/**
	 * One target for all missiles, so a new launch retargets missiles already in flight.
	 */
	private Enemy target;
	private byte[] data;
	/**
	 * Parse cursor shared by the constructor and nextInt.
	 */
	private int dataIndex;

	/**
	 * A level file holds the number of columns and rows, the grid as one digit per tile (0 ground,
	 * 1 wall), then records of a letter and numbers: "p column row" the player's start, "x column
	 * row" an exit, "e type health column row" an enemy, "a id column row" a pickup and "t seconds"
	 * a time limit.
	 */
	public GameEngine(GameScreen screen, int level) {
		this.screen = screen;
		// Static, so the engine built last sets it for all readers.
		GameEngine.level = level;
		// Order follows the unit type numbers, the player's tank at 0 and the boss at 8.
		unitSprites = new Sprite[]{
			GameScreen.tank1Sprite, GameScreen.tank2Sprite, GameScreen.jeepSprite, GameScreen.cannonSprite,
			GameScreen.nineteenSprite, null, null, null, GameScreen.bossSprite
		};
		shotSprites = new Sprite[]{
			GameScreen.shell2Sprite, GameScreen.shell3Sprite, GameScreen.laserSprite, GameScreen.bombSprite
		};
		// Cleared before newUnit subtracts the offsets, so units start at plain map positions
		// until scroll moves the view.
		MapUtil.offsetX = 0;
		MapUtil.offsetY = 0;
		data = GameScreen.readResourceBytes((new StringBuffer("/level")).append(level).append(".txt").toString());
		columns = nextInt();
		rows = nextInt();
		grid = new byte[columns * rows];
		// Every byte from '0' upward counts as a tile, not only digits, so no letter may appear
		// before the grid is complete; smaller bytes such as spaces and newlines are skipped.
		for (int i = 0; i < grid.length; dataIndex++) {
			if (data[dataIndex] >= '0') {
				grid[i++] = (byte) (data[dataIndex] - '0');
			}
		}
		// Next free slot in exits.
		int exit = 0;
		while (dataIndex < data.length) {
			// Any other byte falls through with no case, so spacing between records is ignored.
			switch (data[dataIndex++]) {
			case 'p':
				// The player always starts with 5 health and shell power 4; Java evaluates the
				// arguments left to right, so column is read before row.
				player = newUnit(0, 5, nextInt(), nextInt());
				player.power = 4;
				break;
			case 'x':
				exits[exit++] = nextInt();
				exits[exit++] = nextInt();
				break;
			case 'e':
				// Read in file order: type, health, column, row.
				enemies.addElement(newUnit(nextInt(), nextInt(), nextInt(), nextInt()));
				break;
			case 'a':
				achievements.addElement(new Achievement(nextInt(), nextInt(), nextInt()));
				break;
			case 't':
				// Seconds to milliseconds: "t 90" gives 90000.
				countdown = nextInt() * 1000L;
				timed = true;
				break;
			}
		}
		// The file bytes are dropped, so nextInt cannot be called after this.
		data = null;
		// Centres the view on the player, so the file needs a 'p' record before this call.
		scroll();
		ready = true;
	}

	/**
	 * Skips to the next digit and reads an unsigned decimal, so values are never negative; the
	 * data must still hold a digit at that point, as the skip loop has no bound.
	 */
	private int nextInt() {
		while (data[dataIndex] < '0' || data[dataIndex] > '9') {
			dataIndex++;
		}
		int value = 0;
		// The bound here lets the last number end the file with no byte after it.
		while (dataIndex < data.length && data[dataIndex] >= '0' && data[dataIndex] <= '9') {
			value = value * 10 + data[dataIndex++] - '0';
		}
		return value;
	}

	// A unit stands in the middle of its tile; the boss is larger than the rest. An enemy's
	// modeTime is the time of elapsed at which it may fire, a moment after the level starts.
	private Enemy newUnit(int type, int health, int column, int row) {
		int size = type == BOSS ? 28 : 20;
		// Tile centre is column * 30 + 15 and y is the bottom edge, so half the size is added:
		// column 2, row 1, size 20 at zero scroll gives x 75, y 55.
		Enemy unit = new Enemy(type, health, column * MapUtil.TILE_SIZE + 15 - MapUtil.offsetX, row * MapUtil.TILE_SIZE + 15 + size / 2 - MapUtil.offsetY, size);
		unit.modeTime = 1500L;
		return unit;
	}

	/**
	 * True where the screen point lies on a wall or off the map.
	 */
	private boolean isWall(int x, int y) {
		int mapX = x + MapUtil.offsetX;
		int mapY = y + MapUtil.offsetY;
		int column = MapUtil.toColumn(MapUtil.offsetX, MapUtil.offsetY, mapX, mapY);
		int row = MapUtil.toRow(MapUtil.offsetX, MapUtil.offsetY, mapX, mapY);
		// Negative map points are checked apart because integer division rounds toward zero: -5 /
		// 30 would give column 0.
		return mapX < 0 || mapY < 0 || column >= columns || row >= rows || grid[row * columns + column] != 0;
	}

	/**
	 * Tests the four corners of the unit's square, from y - size at the top to y - 1 at the
	 * bottom; corners suffice because the 20 and 28 px units are narrower than a 30 px tile.
	 */
	private boolean fits(int x, int y, int size) {
		int half = size / 2;
		return !isWall(x - half, y - size) && !isWall(x + half - 1, y - size) && !isWall(x - half, y - 1) && !isWall(x + half - 1, y - 1);
	}

	/**
	 * On a blocked step the unit stays put, with no partial move, so a tank moving 4 px may stop
	 * up to 3 px short of a wall.
	 */
	private boolean move(Enemy unit, int facing, int speed) {
		int x = unit.x + DX[facing] * speed;
		int y = unit.y + DY[facing] * speed;
		if (!fits(x, y, unit.height)) {
			return false;
		}
		unit.x = x;
		unit.y = y;
		return true;
	}

	/**
	 * Half-open box: x equal to unit.x + height / 2 or y equal to unit.y misses.
	 */
	private static boolean covers(Enemy unit, int x, int y) {
		return x >= unit.x - unit.height / 2 && x < unit.x + unit.height / 2 && y >= unit.y - unit.height && y < unit.y;
	}

	/**
	 * Tests only the anchor point against the 176 by 208 view, not the whole box.
	 */
	private static boolean inView(Enemy unit) {
		return unit.x >= 0 && unit.x < 176 && unit.y >= 0 && unit.y < 208;
	}

	/**
	 * Caps at max first, then floors at 0, so a negative max gives 0 and a map smaller than the
	 * view never scrolls.
	 */
	private static int clamp(int value, int max) {
		if (value > max) {
			value = max;
		}
		return value < 0 ? 0 : value;
	}

	/**
	 * Keeps the player in the middle of the view where the map allows, and moves every unit by
	 * the change of scroll.
	 */
	private void scroll() {
		// The target offset puts the player at the view centre (88, 104), clamped to the map
		// edges; dx is the change from the current offset. With player.x 120, offsetX 0 and 10
		// columns, clamp(32, 124) gives 32, so the view and every unit shift 32 px.
		int dx = clamp(player.x + MapUtil.offsetX - 88, columns * MapUtil.TILE_SIZE - 176) - MapUtil.offsetX;
		int dy = clamp(player.y + MapUtil.offsetY - 104, rows * MapUtil.TILE_SIZE - 208) - MapUtil.offsetY;
		MapUtil.offsetX += dx;
		MapUtil.offsetY += dy;
		// Units keep screen coordinates, so each moves against the scroll to stay on the same map
		// spot.
		player.x -= dx;
		player.y -= dy;
		shift(enemies, dx, dy);
		shift(shots, dx, dy);
		shift(blasts, dx, dy);
	}

	private static void shift(Vector units, int dx, int dy) {
		for (int i = 0; i < units.size(); i++) {
			Enemy unit = (Enemy) units.elementAt(i);
			unit.x -= dx;
			unit.y -= dy;
		}
	}

	public final void handleKeys(int pressed, int held) {
		// Reset on every call, so tracks show only on frames the tank really moved.
		moving = false;
		for (int i = 0; i < 4; i++) {
			if (held == KEYS[i]) {
				// The tank turns even when the step is blocked.
				player.facing = i;
				moving = move(player, i, SPEEDS[0]);
			}
		}
		if (moving) {
			scroll();
		}
		// 0x20 fires a shell; the flash lasts two update calls.
		if (pressed == 0x20) {
			fire(player, SHELL);
			flashFrames = 2;
			screen.playSound(5);
		}
		// The missile flies to the nearest enemy in view, or straight ahead when there is none.
		if (pressed == 8 && ammo > 0) {
			ammo--;
			target = null;
			// Manhattan distance, starting at Integer.MAX_VALUE so that any live enemy in view
			// wins.
			int best = 0x7FFFFFFF;
			for (int i = 0; i < enemies.size(); i++) {
				Enemy enemy = (Enemy) enemies.elementAt(i);
				int distance = Math.abs(enemy.x - player.x) + Math.abs(enemy.y - player.y);
				if (enemy.health > 0 && inView(enemy) && distance < best) {
					best = distance;
					target = enemy;
				}
			}
			fire(player, MISSILE);
		}
	}

	/**
	 * Spawns the shot at the middle of the unit's leading edge: a 20 px tank at y 104 facing up
	 * gives y 104 - 10 - 10 = 84.
	 */
	private void fire(Enemy unit, int type) {
		Enemy shot = new Enemy(type, 0, unit.x + DX[unit.facing] * unit.height / 2, unit.y - unit.height / 2 + DY[unit.facing] * unit.height / 2, 0);
		shot.facing = unit.facing;
		// power only matters for shots that hit enemies; a hit on the player always subtracts 1.
		shot.power = type == MISSILE ? MISSILE_POWER : type == SHELL ? player.power : 1;
		shots.addElement(shot);
	}

	/**
	 * Shots and blasts are walked from the end, so removeElementAt does not shift an unvisited
	 * element into the current index.
	 */
	public final void update() {
		// The shield ends once modeTime, reset to 0 by each hit, reaches 2000 ms.
		if (player.mode == 1 && player.modeTime >= SHIELD_TIME) {
			player.mode = 0;
			player.modeTime = 0L;
		}
		if (timed && countdown <= 0L) {
			player.health = 0;
		}
		// Assume the level is cleared until a live enemy is found.
		flags[0] = 1;
		for (int i = 0; i < enemies.size(); i++) {
			Enemy enemy = (Enemy) enemies.elementAt(i);
			if (enemy.health > 0) {
				flags[0] = 0;
				act(enemy);
			}
		}
		for (int i = shots.size() - 1; i >= 0; i--) {
			Enemy shot = (Enemy) shots.elementAt(i);
			if (moveShot(shot)) {
				shots.removeElementAt(i);
				// Every hit or wall stop leaves a small HIT blast where the shot ended.
				addBlast(HIT, shot.x, shot.y);
			}
		}
		for (int i = blasts.size() - 1; i >= 0; i--) {
			if (--((Enemy) blasts.elementAt(i)).health <= 0) {
				blasts.removeElementAt(i);
			}
		}
		if (flashFrames > 0) {
			flashFrames--;
		}
	}

	/**
	 * An enemy drives on, turning where it is stopped and now and then at random; a cannon stays.
	 * Once its reload is over and it is in view, it turns to the player and fires.
	 */
	private void act(Enemy enemy) {
		// A blocked move or a 1 in 20 draw picks a random new facing, which may be the same one.
		if (enemy.type != CANNON && (!move(enemy, enemy.facing, SPEEDS[enemy.type]) || GameScreen.random.nextInt(20) == 0)) {
			enemy.facing = GameScreen.random.nextInt(4);
		}
		// modeTime holds the elapsed time of the next shot, so firing waits for the reload and for
		// the enemy to be on screen.
		if (elapsed >= enemy.modeTime && inView(enemy)) {
			int dx = player.x - enemy.x;
			int dy = player.y - enemy.y;
			// Faces along the larger gap, with ties going vertical: dx -50 and dy 20 give facing
			// 2, left.
			if (Math.abs(dx) > Math.abs(dy)) {
				enemy.facing = dx < 0 ? 2 : 3;
			} else {
				enemy.facing = dy < 0 ? 0 : 1;
			}
			fire(enemy, enemy.type == BOSS ? LASER : ENEMY_SHELL);
			// The next shot comes 1500 to 2999 ms later.
			enemy.modeTime = elapsed + 1500 + GameScreen.random.nextInt(1500);
		}
	}

	/**
	 * Moves a shot and returns true once it hits: the player's shots hit enemies, the others the
	 * player, and walls stop all but a missile flying to its target.
	 */
	private boolean moveShot(Enemy shot) {
		// Homing needs a live target; once it dies, missiles fly straight in their launch facing
		// and walls stop them again.
		boolean homing = shot.type == MISSILE && target != null && target.health > 0;
		if (homing) {
			// clamp(d + 8, 16) - 8 limits the step to -8..8: a gap of 30 moves 8 and a gap of -3
			// moves -3.
			shot.x += clamp(target.x - shot.x + SHOT_SPEED, 2 * SHOT_SPEED) - SHOT_SPEED;
			// Aims at the target's middle, half its height above the bottom edge.
			shot.y += clamp(target.y - target.height / 2 - shot.y + SHOT_SPEED, 2 * SHOT_SPEED) - SHOT_SPEED;
		} else {
			shot.x += DX[shot.facing] * SHOT_SPEED;
			shot.y += DY[shot.facing] * SHOT_SPEED;
		}
		// Only the player's shells and missiles test enemies, stopping at the first live one
		// covered.
		if (shot.type == SHELL || shot.type == MISSILE) {
			for (int i = 0; i < enemies.size(); i++) {
				Enemy enemy = (Enemy) enemies.elementAt(i);
				if (enemy.health > 0 && covers(enemy, shot.x, shot.y)) {
					damage(enemy, shot.power);
					return true;
				}
			}
		} else if (covers(player, shot.x, shot.y)) {
			// While shielded, a hit still removes the shot but costs no health.
			if (player.mode != 1) {
				player.health -= 1;
				player.mode = 1;
				player.modeTime = 0L;
				screen.playSound(3);
			}
			return true;
		}
		// A homing missile passes over walls.
		return !homing && isWall(shot.x, shot.y);
	}

	/**
	 * The reward runs once, because hits only land on enemies with health above 0.
	 */
	private void damage(Enemy enemy, int power) {
		enemy.health -= power;
		if (enemy.health <= 0) {
			addBlast(BLAST, enemy.x, enemy.y - enemy.height / 2);
			GameScreen.killCount++;
			GameScreen.gold += enemy.type == BOSS ? 1000 : 100;
			screen.playSound(2);
		}
	}

	// An explosion lasts a few frames, in a random one of its sprite's mirrored sheets.
	private void addBlast(int type, int x, int y) {
		// health is the frame count: 6 for a destroyed enemy, 3 for a shot hit.
		Enemy blast = new Enemy(type, type == BLAST ? 6 : 3, x, y, 0);
		blast.mode = GameScreen.random.nextInt(4);
		blasts.addElement(blast);
	}

	private static void drawCentered(Image image, int x, int y) {
		GameScreen.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), x - image.getWidth() / 2, y - image.getHeight() / 2, 0);
	}

	private static void drawOnTile(Image image, int column, int row) {
		// Same tile-centre formula as newUnit, so markers sit where units spawn.
		drawCentered(image, column * MapUtil.TILE_SIZE + 15 - MapUtil.offsetX, row * MapUtil.TILE_SIZE + 15 - MapUtil.offsetY);
	}

	/**
	 * loops -1 keeps the sprite's running frame, so units that share a sprite animate together.
	 */
	private static void drawSprite(Sprite sprite, int action, int mode, int x, int y) {
		sprite.setState(action, mode, -1);
		sprite.draw(x, y);
	}

	/**
	 * Paints back to front: walls, exits, ready pickups, enemies and wrecks, the player with
	 * tracks, shield and flash, shots and sights, blasts, then the timer.
	 */
	public final void draw(Graphics g) {
		// First visible tile; the loops draw one extra row and column because the scroll seldom
		// lines up with a tile, so 208 / 30 = 6 gives eight rows.
		int firstColumn = MapUtil.offsetX / MapUtil.TILE_SIZE;
		int firstRow = MapUtil.offsetY / MapUtil.TILE_SIZE;
		for (int row = firstRow; row < rows && row <= firstRow + 208 / MapUtil.TILE_SIZE + 1; row++) {
			for (int column = firstColumn; column < columns && column <= firstColumn + 176 / MapUtil.TILE_SIZE + 1; column++) {
				// Only walls are drawn; ground tiles leave whatever is already beneath.
				if (grid[row * columns + column] != 0) {
					GameScreen.drawRegion(MapUtil.tiles[grid[row * columns + column]], 0, 0, MapUtil.TILE_SIZE, MapUtil.TILE_SIZE, column * MapUtil.TILE_SIZE - MapUtil.offsetX, row * MapUtil.TILE_SIZE - MapUtil.offsetY, 0);
				}
			}
		}
		// Steps over column, row pairs and stops at the first -1.
		for (int i = 0; i < 4 && exits[i] >= 0; i += 2) {
			drawOnTile(GameScreen.images[20], exits[i], exits[i + 1]);
		}
		for (int i = 0; i < achievements.size(); i++) {
			Achievement achievement = (Achievement) achievements.elementAt(i);
			if (achievement.isReady()) {
				drawOnTile(GameScreen.images[18], achievement.column, achievement.row);
			}
		}
		for (int i = 0; i < enemies.size(); i++) {
			Enemy enemy = (Enemy) enemies.elementAt(i);
			if (enemy.health > 0) {
				drawSprite(unitSprites[enemy.type], enemy.facing, Sprite.defaultMode, enemy.x, enemy.y - enemy.height / 2);
			} else {
				drawCentered(GameScreen.images[19], enemy.x, enemy.y - enemy.height / 2);
			}
		}
		if (moving) {
			// Tracks sit half a tank behind, the opposite offset to the flash.
			drawSprite(GameScreen.trackSpriteA, 0, Sprite.defaultMode, player.x - DX[player.facing] * player.height / 2, player.y - player.height / 2 - DY[player.facing] * player.height / 2);
		}
		drawSprite(GameScreen.tank1Sprite, player.facing, Sprite.defaultMode, player.x, player.y - player.height / 2);
		if (player.mode == 1) {
			drawSprite(GameScreen.shieldSprite, 0, Sprite.defaultMode, player.x, player.y - player.height / 2);
		}
		if (flashFrames > 0) {
			drawSprite(GameScreen.flashSprite, 0, Sprite.defaultMode, player.x + DX[player.facing] * player.height / 2, player.y - player.height / 2 + DY[player.facing] * player.height / 2);
		}
		for (int i = 0; i < shots.size(); i++) {
			Enemy shot = (Enemy) shots.elementAt(i);
			drawSprite(shotSprites[shot.type], 0, Sprite.defaultMode, shot.x, shot.y);
			// the missile's sight rides on it, and the other sight marks its target
			if (shot.type == MISSILE) {
				drawSprite(GameScreen.sight2Sprite, 0, Sprite.defaultMode, shot.x, shot.y);
				if (target != null && target.health > 0) {
					drawSprite(GameScreen.sight1Sprite, 0, Sprite.defaultMode, target.x, target.y - target.height / 2);
				}
			}
		}
		for (int i = 0; i < blasts.size(); i++) {
			Enemy blast = (Enemy) blasts.elementAt(i);
			drawSprite(blast.type == BLAST ? GameScreen.blast3Sprite : GameScreen.blast1Sprite, 0, blast.mode, blast.x, blast.y);
		}
		g.setClip(0, 0, 176, 208);
		if (timed) {
			g.setColor(0xFFFFFF);
			// Rounds up, so 1 ms and 1000 ms both show 1; anchor 17 is HCENTER | TOP.
			g.drawString(String.valueOf((countdown + 999L) / 1000L), 88, 24, 17);
		}
	}

	/**
	 * The whole level, one small square a tile: walls, exits, pickups still ready, enemies left
	 * and the player.
	 */
	public final void drawMap(Graphics g) {
		// The largest whole cell that fits both ways: 20 columns by 15 rows give min(8, 13) = 8
		// px, and the 160 by 120 map is centred at left 8, top 44.
		int cell = Math.min(176 / columns, 208 / rows);
		int left = (176 - cell * columns) / 2;
		int top = (208 - cell * rows) / 2;
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				g.setColor(grid[row * columns + column] != 0 ? 0x808080 : 0x203010);
				g.fillRect(left + column * cell, top + row * cell, cell, cell);
			}
		}
		g.setColor(0x00FF00);
		for (int i = 0; i < 4 && exits[i] >= 0; i += 2) {
			g.fillRect(left + exits[i] * cell, top + exits[i + 1] * cell, cell, cell);
		}
		g.setColor(0xFFFF00);
		for (int i = 0; i < achievements.size(); i++) {
			Achievement achievement = (Achievement) achievements.elementAt(i);
			if (achievement.isReady()) {
				g.fillRect(left + achievement.column * cell, top + achievement.row * cell, cell, cell);
			}
		}
		g.setColor(0xFF0000);
		for (int i = 0; i < enemies.size(); i++) {
			Enemy enemy = (Enemy) enemies.elementAt(i);
			if (enemy.health > 0) {
				// Units are placed by the tile under their middle, from getColumn and getRow.
				g.fillRect(left + enemy.getColumn() * cell, top + enemy.getRow() * cell, cell, cell);
			}
		}
		g.setColor(0x10AEFF);
		g.fillRect(left + player.getColumn() * cell, top + player.getRow() * cell, cell, cell);
	}
}
