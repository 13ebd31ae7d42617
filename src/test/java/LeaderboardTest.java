/*
 * Checks the leaderboard three ways: from the menu, after lost games and through direct
 * submitScore calls. Each check reads the Form's StringItems, which show builds as lines such as
 * "1. 40\n".
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class LeaderboardTest extends InPhone {
	private Form board() throws Exception {
		// Waits for the display switch before reading the current screen.
		Thread.sleep(300);
		return (Form) phone.display().getCurrent();
	}

	private String[] scores(Form board) {
		String[] lines = new String[board.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = ((StringItem) board.get(i)).getText();
		}
		return lines;
	}

	private void back(Form board) throws Exception {
		// Sends a Back command straight to the form; LevelScreen returns to the game screen for
		// any command.
		phone.display().commandAction(new Command("\u8fd4\u56de", Command.BACK, 1), board);
		Thread.sleep(300);
		assertSame(phone.screen, phone.display().getCurrent());
		assertEquals(0, phone.state());
	}

	@Test
	public void menuEntryShowsEmptyBoardAndBackReturnsToMenu() throws Exception {
		for (int i = 0; i < 3; i++) {
			phone.tap(Phone.RIGHT);
		}
		phone.tap(Phone.FIRE);
		Form board = board();
		assertEquals(0, board.size());
		back(board);
		phone.tap(Phone.RIGHT);
		assertEquals(4, ((int[]) Phone.get(phone.screen, "fullMenuCursor"))[0]);
	}

	@Test
	public void lostGamesSubmitGoldInOrder() throws Exception {
		int[] golds = new int[]{500, 900};
		for (int i = 0; i < golds.length; i++) {
			phone.play(1);
			phone.set("GameScreen", "gold", new Integer(golds[i]));
			Phone.set(phone.player(), "health", new Integer(0));
			phone.waitState(22, 2000);
			phone.tap(Phone.FIRE);
			Form board = board();
			back(board);
		}
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.FIRE);
		// 900 comes first although it was submitted second.
		assertArrayEquals(new String[]{"1. 900\n", "2. 500\n"}, scores(board()));
	}

	@Test
	public void boardKeepsTheBestTenHighestFirst() throws Exception {
		// Builds a second LevelScreen by reflection on the running display and game screen.
		Object board = phone.type("LevelScreen").getConstructors()[0].newInstance(new Object[]{phone.display().getDisplay(), phone.screen});
		// Twelve scores into mode 7: the 11th drops 1 and the 12th drops 2, leaving 40, 30, 20,
		// 20, 10, 7, 6, 5, 4, 3.
		int[] submitted = new int[]{30, 10, 20, 20, 5, 1, 2, 3, 4, 6, 7, 40};
		for (int i = 0; i < submitted.length; i++) {
			Phone.call(board, "submitScore", new Class[]{int.class, int.class}, new Object[]{new Integer(7), new Integer(submitted[i])});
		}
		String[] lines = scores((Form) board);
		assertEquals(10, lines.length);
		assertEquals("1. 40\n", lines[0]);
		assertEquals("4. 20\n", lines[3]);
		assertEquals("10. 3\n", lines[9]);
	}
}
