/*
 * Tests pickups on level 1 with the shield held, using the phone that InPhone provides: firing
 * while standing on one, the rewards applyReward hands out, and the conditions checkAchievements
 * tests. Rewards and conditions are called straight through reflection rather than reached by
 * driving the tank. Ammo, gold, health and the like are set to known values first, so each change
 * can be checked exactly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PickupTest extends InPhone {
	@Before
	public void playLevelOne() throws Exception {
		phone.play(1);
		phone.shield();
	}

	private int get(String type, String name) throws Exception {
		return ((Number) phone.get(type, name)).intValue();
	}

	private void set(String type, String name, int value) throws Exception {
		phone.set(type, name, new Integer(value));
	}

	private void standOn(int column) throws Exception {
		// Puts the player at the middle of a 30-pixel column, turned from map into screen x by
		// subtracting the view offset; with offsetX 0, column 2 gives x = 75.
		Phone.set(phone.player(), "x", new Integer(column * 30 + 15 - get("MapUtil", "offsetX")));
	}

	@Test
	public void fireOnAPickupShowsItsPagedMessageOnce() throws Exception {
		standOn(2);
		phone.tap(Phone.FIRE);
		Thread.sleep(200);
		// Column 2 holds nothing, so FIRE leaves the game in play, state 20.
		assertEquals(20, phone.state());
		standOn(3);
		phone.tap(Phone.FIRE);
		phone.waitState(100, 1000);
		assertEquals(8, get("GameEngine", "ammo"));
		assertTrue(((boolean[]) phone.get("Achievement", "unlocked"))[7]);
		// Gives the message time to load before pageCount is read.
		Thread.sleep(600);
		int pages = phone.intOf(phone.screen, "pageCount");
		assertTrue(pages > 0);
		// Each FIRE turns one page, and the game stays in state 100 until the last page is passed.
		for (int page = 1; page <= pages; page++) {
			assertEquals(100, phone.state());
			phone.tap(Phone.FIRE);
		}
		phone.waitState(20, 1000);
		phone.tap(Phone.FIRE);
		Thread.sleep(200);
		assertEquals(20, phone.state());
		// A second FIRE on the same pickup changes nothing: still state 20 and ammo 8, so it fires
		// only once.
		assertEquals(8, get("GameEngine", "ammo"));
	}

	@Test
	public void rewardsReachTheGame() throws Exception {
		Object world = phone.world();
		Object player = phone.player();
		// Pairs of reward id and expected ammo gain; ammo is reset to 5 each time, so id 28 must
		// leave 15.
		int[][] ammo = new int[][]{{28, 10}, {7, 4}, {17, 4}, {32, 4}, {42, 4}};
		for (int i = 0; i < ammo.length; i++) {
			set("GameEngine", "ammo", 5);
			reward(ammo[i][0]);
			assertEquals(5 + ammo[i][1], get("GameEngine", "ammo"));
		}
		set("GameScreen", "gold", 95);
		reward(19);
		// Reward 19 adds 9 gold: 95 becomes 104.
		assertEquals(104, get("GameScreen", "gold"));
		reward(37);
		reward(41);
		// 37 and 41 together add 2000: 104 becomes 2104.
		assertEquals(2104, get("GameScreen", "gold"));
		reward(35);
		assertEquals(12, phone.intOf(player, "power"));
		Phone.set(player, "power", new Integer(4));
		reward(43);
		assertEquals(12, phone.intOf(player, "power"));
		// With power lowered to 4, reward 43 restores it to 12 and adds 1000 gold: 2104 becomes
		// 3104.
		assertEquals(3104, get("GameScreen", "gold"));
		Phone.set(player, "health", new Integer(2));
		reward(26);
		assertEquals(5, phone.intOf(player, "health"));
		Phone.set(world, "countdown", new Long(0L));
		reward(12);
		// The delta allows for the countdown ticking between the reward and this read.
		assertEquals(12000L, ((Long) Phone.get(world, "countdown")).longValue(), 1000L);
	}

	private void reward(int id) throws Exception {
		// applyReward takes the screen both as the target and as its first argument.
		Phone.call(phone.screen, "applyReward", new Class[]{phone.screen.getClass(), int.class}, new Object[]{phone.screen, new Integer(id)});
	}

	@Test
	public void conditionsDecideWhichPickupsTrigger() throws Exception {
		// Opens the map view, state 24, before the checks, which are then made only by direct
		// calls.
		phone.tap(Phone.KEY0);
		phone.waitState(24, 1000);
		Object world = phone.world();
		Object player = phone.player();
		int column = ((Integer) Phone.call(player, "getColumn", new Class[0], new Object[0])).intValue();
		int row = ((Integer) Phone.call(player, "getRow", new Class[0], new Object[0])).intValue();
		int[] ids = new int[]{24, 25, 30, 31, 35, 20};
		Vector pickups = new Vector();
		for (int i = 0; i < ids.length; i++) {
			// Six pickups on the player's own tile, built through the first public constructor
			// with id, column and row.
			pickups.addElement(phone.type("Achievement").getConstructors()[0].newInstance(new Object[]{new Integer(ids[i]), new Integer(column), new Integer(row)}));
		}
		// This one sits a column to the right and is expected never to trigger.
		pickups.addElement(phone.type("Achievement").getConstructors()[0].newInstance(new Object[]{new Integer(7), new Integer(column + 1), new Integer(row)}));
		Phone.set(world, "achievements", pickups);
		set("GameEngine", "ammo", 14);
		set("GameScreen", "killCount", 60);
		// With ammo 14 and 60 kills only ids 24 and 30 trigger.
		assertTriggered(pickups, new boolean[]{true, false, true, false, false, false, false});
		set("GameEngine", "ammo", 30);
		set("GameScreen", "killCount", 61);
		((int[]) Phone.get(world, "flags"))[0] = 1;
		// With ammo 30, 61 kills and flags[0] set, 25, 31, 35 and 20 trigger while 24 and 30 no
		// longer do.
		assertTriggered(pickups, new boolean[]{false, true, false, true, true, true, false});
		boolean[] unlocked = (boolean[]) phone.get("Achievement", "unlocked");
		// unlocked is indexed by pickup id and keeps the ids from the first round.
		assertTrue(unlocked[24] && unlocked[30]);
	}

	private void assertTriggered(Vector pickups, boolean[] expected) throws Exception {
		for (int i = 0; i < pickups.size(); i++) {
			// Each round clears every triggered flag first, so it is judged on its own.
			Phone.set(pickups.elementAt(i), "triggered", Boolean.FALSE);
		}
		Phone.call(phone.screen, "checkAchievements", new Class[0], new Object[0]);
		for (int i = 0; i < expected.length; i++) {
			assertEquals("pickup " + i, Boolean.valueOf(expected[i]), Phone.get(pickups.elementAt(i), "triggered"));
		}
	}
}
