/*
 * Walks the menus with real key taps: the main menu's wrap-around cursor, help topics, about and
 * credits, level select with its briefing pages, the code that opens all levels, and the music
 * entry. Each test starts its own Phone, which returns on the main menu at state 0, and the @After
 * stop ends the game's run loop so the next test can start a fresh MIDlet. Cursor arrays are
 * fetched once and read again after each tap, so these checks rely on the game changing those
 * arrays in place rather than replacing them.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

public class MenuTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	private int[] cursor(String name) throws Exception {
		return (int[]) Phone.get(phone.screen, name);
	}

	private String text() throws Exception {
		// The String is built from the char array as it is now, so a text kept in a variable stays
		// as it was while later taps change the screen.
		return new String((char[]) Phone.get(phone.screen, "textChars"));
	}

	/** Fire, then waits for the state and for the next frame to load its text. */
	private void open(int state) throws Exception {
		phone.tap(Phone.FIRE);
		phone.waitState(state, 2000);
		Thread.sleep(200);
	}

	/** Moves the main menu's cursor from 0 to the entry with right presses. */
	private void select(int entry) throws Exception {
		// Assumes the cursor is on entry 0, as it is right after Phone.start.
		for (int i = 0; i < entry; i++) {
			phone.tap(Phone.RIGHT);
		}
	}

	@Test
	public void fullMenuWalksEightEntriesBothWays() throws Exception {
		phone = Phone.start(null);
		int[] cursor = cursor("fullMenuCursor");
		for (int i = 1; i <= 8; i++) {
			phone.tap(Phone.RIGHT);
			// The cursor wraps: the eighth RIGHT gives 8 % 8 = 0, back on the first entry.
			assertEquals(i % 8, cursor[0]);
		}
		phone.tap(Phone.LEFT);
		// LEFT from entry 0 wraps the other way, to the last entry, 7.
		assertEquals(7, cursor[0]);
		assertTrue(((Boolean) phone.get("GameScreen", "soundOn")).booleanValue());
	}

	@Test
	public void liteMenuOn6681HasSevenEntriesAndNoSound() throws Exception {
		// The platform string is set before start and put back in the finally block, so later
		// tests in this JVM get the full menu even if start throws.
		String before = MIDletSystemProperties.setProperty("microedition.platform", "Nokia6681/2.0");
		try {
			phone = Phone.start(null);
		} finally {
			MIDletSystemProperties.setProperty("microedition.platform", before);
		}
		int[] cursor = cursor("liteMenuCursor");
		for (int i = 1; i <= 7; i++) {
			phone.tap(Phone.RIGHT);
			// Same wrap as the full menu but over seven entries: the seventh RIGHT gives 7 % 7 =
			// 0.
			assertEquals(i % 7, cursor[0]);
		}
		assertFalse(((Boolean) phone.get("GameScreen", "soundOn")).booleanValue());
		assertEquals(2, cursor("optionsCursor")[1]);
	}

	@Test
	public void helpTopicsOpenTheirOwnPagedTexts() throws Exception {
		phone = Phone.start(null);
		select(4);
		phone.tap(Phone.FIRE);
		// Entry 4 opens the help topic list, state 2; topic n then opens state 3 + n.
		phone.waitState(2, 2000);
		java.util.HashSet texts = new java.util.HashSet();
		int pages = 0;
		for (int topic = 0; topic < 4; topic++) {
			open(3 + topic);
			texts.add(text());
			int count = ((Integer) Phone.get(phone.screen, "pageCount")).intValue();
			pages = Math.max(pages, count);
			// pageIndex counts from 1, and each DOWN turns one page; the DOWN on the last page
			// leaves the topic and returns to the list.
			for (int page = 1; page <= count; page++) {
				assertEquals(page, ((Integer) Phone.get(phone.screen, "pageIndex")).intValue());
				phone.tap(Phone.DOWN);
			}
			phone.waitState(2, 2000);
			// Moves the list cursor to the next topic before the next FIRE.
			phone.tap(Phone.DOWN);
		}
		assertEquals(4, texts.size());
		// At least one topic must run to two or more pages, so the paging loop above turns a page
		// at least once.
		assertTrue(pages >= 2);
		// After four DOWNs the list cursor is past the fourth topic, and FIRE there must lead back
		// to the main menu.
		phone.tap(Phone.FIRE);
		phone.waitState(0, 2000);
	}

	@Test
	public void aboutAndCentredCreditsShowTheirTexts() throws Exception {
		phone = Phone.start(null);
		select(5);
		open(7);
		String about = text();
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitState(0, 2000);
		// The menu kept its cursor on entry 5 after leaving about, so one RIGHT reaches entry 6,
		// which opens state 8.
		phone.tap(Phone.RIGHT);
		open(8);
		assertTrue(about.length() > 0 && text().length() > 0 && !about.equals(text()));
		assertEquals(3, ((Integer) Phone.get(phone.screen, "alignMode")).intValue());
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitState(0, 2000);
	}

	@Test
	public void newGameSelectsLevelOneWithItsPagedBriefing() throws Exception {
		phone = Phone.start(null);
		// FIRE on entry 0 opens level select, state 10, at level 1.
		open(10);
		String briefing = text();
		phone.tap(Phone.RIGHT);
		// RIGHT then LEFT must end on level 1 with the same briefing, whatever RIGHT did on the
		// way.
		phone.tap(Phone.LEFT);
		assertEquals(1, ((Integer) Phone.get(phone.screen, "currentLevel")).intValue());
		assertEquals(briefing, text());
		assertTrue(briefing.length() > 0);
		phone.tap(Phone.DOWN);
		assertEquals(2, ((Integer) Phone.get(phone.screen, "pageIndex")).intValue());
		// DOWN turns the briefing to page 2 and UP back to page 1, so level 1's briefing has at
		// least two pages.
		phone.tap(Phone.UP);
		assertEquals(1, ((Integer) Phone.get(phone.screen, "pageIndex")).intValue());
	}

	@Test
	public void unlockCodeOpensAllEighteenLevels() throws Exception {
		phone = Phone.start(null);
		// The sequence is typed on the main menu itself; after it, RIGHT in level select can step
		// through all 18 levels.
		int[] code = new int[]{Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT};
		for (int i = 0; i < code.length; i++) {
			phone.tap(code[i]);
		}
		phone.tap(Phone.FIRE);
		phone.waitState(10, 2000);
		java.util.HashSet briefings = new java.util.HashSet();
		for (int level = 1; level <= 18; level++) {
			// Lets the frame after the RIGHT load the new level's briefing before text() reads it.
			Thread.sleep(100);
			assertEquals(level, ((Integer) Phone.get(phone.screen, "currentLevel")).intValue());
			briefings.add(text());
			phone.tap(Phone.RIGHT);
		}
		// The eighteenth RIGHT, on level 18, leaves the level at 18 rather than going past it.
		assertEquals(18, ((Integer) Phone.get(phone.screen, "currentLevel")).intValue());
		assertEquals(18, briefings.size());
	}

	@Test
	public void musicEntryTogglesTheMenuTune() throws Exception {
		phone = Phone.start(null);
		select(2);
		// Sound is on after start, so the first FIRE on entry 2 turns it off and leaves
		// musicPlayer null.
		phone.tap(Phone.FIRE);
		assertFalse(((Boolean) phone.get("GameScreen", "soundOn")).booleanValue());
		assertNull(Phone.get(phone.screen, "musicPlayer"));
		phone.tap(Phone.FIRE);
		assertTrue(((Boolean) phone.get("GameScreen", "soundOn")).booleanValue());
		phone.tap(Phone.LEFT);
		// LEFT still moves the main menu's cursor, from 2 to 1, and leaves the game on the main
		// menu.
		assertEquals(0, phone.state());
		assertEquals(1, cursor("fullMenuCursor")[0]);
	}
}
