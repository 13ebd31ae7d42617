/**
 * A marked tile of a level: the player stands on it and presses fire. Its message is the
 * word.txt text under "D" + textId(id).
 */
public final class Achievement {
	// indexed by id; an unlocked achievement is not offered again
	public static boolean[] unlocked = new boolean[44];
	/**
	 * Must stay within 0 to 43, the length of unlocked, or isReady throws.
	 */
	public int id;
	public int column;
	public int row;
	public boolean triggered;

	public Achievement(int id, int column, int row) {
		this.id = id;
		this.column = column;
		this.row = row;
	}

	/**
	 * Reads the static table, so unlocking an id hides that pickup in every level that places it.
	 */
	public final boolean isReady() {
		return !unlocked[id];
	}

	public static final String textId(int id) {
		return String.valueOf(id);
	}
}
