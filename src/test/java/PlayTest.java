/*
 * Plays levels with real key presses and checks the results in the game's fields and on the
 * painted screen: movement and scrolling, clearing a level, the map view, saving and continuing,
 * buying health, a timed loss and hiding the canvas. mapX and mapY add MapUtil's static view
 * offset to the player's screen position. That gives map coordinates, which don't change when the
 * view scrolls.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PlayTest extends InPhone {
	private int mapX() throws Exception {
		return phone.intOf(phone.player(), "x") + ((Integer) phone.get("MapUtil", "offsetX")).intValue();
	}

	private int mapY() throws Exception {
		return phone.intOf(phone.player(), "y") + ((Integer) phone.get("MapUtil", "offsetY")).intValue();
	}

	private int gold() throws Exception {
		return ((Integer) phone.get("GameScreen", "gold")).intValue();
	}

	private int ammo() throws Exception {
		return ((Integer) phone.get("GameEngine", "ammo")).intValue();
	}

	@Test
	public void fireInLevelSelectShowsViewHudAndTank() throws Exception {
		phone.play(1);
		assertTrue(((Boolean) phone.get("GameEngine", "ready")).booleanValue());
		Object player = phone.player();
		assertEquals(0x28A028, Phone.pixel(phone.intOf(player, "x"), phone.intOf(player, "y") - 10));
		assertEquals(0x00FF00, Phone.pixel(70, 8));
	}

	@Test
	public void directionKeysMoveTheTankUntilWallsAndScrollTheView() throws Exception {
		phone.play(1);
		phone.shield();
		phone.hold(Phone.LEFT, 500);
		// Half a second of LEFT runs into a wall, which holds map x at 41.
		assertEquals(41, mapX());
		phone.hold(Phone.DOWN, 500);
		assertEquals(269, mapY());
		phone.hold(Phone.RIGHT, 1500);
		assertTrue(mapX() > 100);
		// Once the view scrolls, offsetX = mapX − 88, so the tank stays at screen x 88, half of
		// the 176-pixel width.
		assertEquals(mapX() - 88, ((Integer) phone.get("MapUtil", "offsetX")).intValue());
	}

	@Test
	public void reachingTheExitClearsTheLevel() throws Exception {
		phone.play(1);
		phone.shield();
		// Holds RIGHT until the level is cleared, state 21, with a 10 s limit; FIRE then returns
		// to level select.
		phone.holdUntil(Phone.RIGHT, 21, 10000);
		phone.tap(Phone.FIRE);
		phone.waitState(10, 2000);
		assertEquals(2, ((Integer) Phone.get(phone.screen, "levelLimit")).intValue());
		assertEquals(2, ((Integer) Phone.get(phone.screen, "currentLevel")).intValue());
		assertEquals(8, ammo());
		assertEquals(4, ((Integer) Phone.get(phone.screen, "currentSfx")).intValue());
		// playing is the Sound stub's own flag, set by play and cleared only by stop.
		assertTrue(((Boolean) Phone.get(Phone.get(phone.screen, "sfx"), "playing")).booleanValue());
		phone.tap(Phone.LEFT);
		// LEFT picks level 1 again; clearing it a second time must leave levelLimit at 2.
		phone.tap(Phone.FIRE);
		phone.waitState(20, 3000);
		phone.shield();
		phone.holdUntil(Phone.RIGHT, 21, 10000);
		phone.tap(Phone.FIRE);
		phone.waitState(10, 2000);
		assertEquals(2, ((Integer) Phone.get(phone.screen, "levelLimit")).intValue());
	}

	@Test
	public void keyZeroShowsTheMapUntilAnyKey() throws Exception {
		phone.play(1);
		phone.tap(Phone.KEY0);
		phone.waitState(24, 1000);
		Thread.sleep(200);
		// The point works out to (25, 153) on screen.
		assertEquals(0x10AEFF, Phone.pixel(88 - 6 * 14 + 14 + 7, 104 - 5 * 14 + 8 * 14 + 7));
		phone.tap(Phone.FIRE);
		phone.waitState(20, 1000);
	}

	@Test
	public void optionsSaveAndContinueRestoresTheGame() throws Exception {
		// Main-menu entry 1 opens level select with levelLimit 1 and ammo 4.
		phone.tap(Phone.RIGHT);
		phone.tap(Phone.FIRE);
		phone.waitState(10, 2000);
		assertEquals(1, ((Integer) Phone.get(phone.screen, "levelLimit")).intValue());
		assertEquals(4, ammo());
		phone.tap(Phone.FIRE);
		phone.waitState(20, 2000);
		phone.tap(Phone.POUND);
		phone.waitState(23, 1000);
		phone.tap(Phone.FIRE);
		phone.waitState(20, 1000);
		phone.set("GameScreen", "gold", new Integer(777));
		phone.set("GameEngine", "ammo", new Integer(9));
		Phone.set(phone.screen, "levelLimit", new Integer(3));
		phone.tap(Phone.SOFT_LEFT);
		phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);
		// Right after the save the game still shows options; it returns to play within 3 s.
		assertEquals(23, phone.state());
		phone.waitState(20, 3000);
		phone.tap(Phone.POUND);
		for (int i = 0; i < 3; i++) {
			phone.tap(Phone.DOWN);
		}
		phone.tap(Phone.FIRE);
		// From options, three DOWNs and FIRE lead to the main menu, state 0.
		phone.waitState(0, 1000);
		phone.set("GameScreen", "gold", new Integer(0));
		phone.set("GameEngine", "ammo", new Integer(0));
		// Gold and ammo were zeroed after the save, so 777 and 9 can only come back from it; FIRE
		// acts on entry 1, where the first RIGHT left the cursor.
		phone.tap(Phone.FIRE);
		phone.waitState(10, 2000);
		assertEquals(3, ((Integer) Phone.get(phone.screen, "currentLevel")).intValue());
		assertEquals(777, gold());
		assertEquals(9, ammo());
	}

	@Test
	public void keyNineBuysHealthWithGoldUpToEighteen() throws Exception {
		phone.play(1);
		phone.shield();
		phone.set("GameScreen", "gold", new Integer(1000));
		phone.hold(Phone.KEY9, 1500);
		int health = phone.intOf(phone.player(), "health");
		assertTrue(gold() < 1000 && health > 5);
		// Health rises from 5 by one per 300 gold; for example, health 8 means gold went from 1000
		// to 100.
		assertEquals(health - 5, (1000 - gold()) / 300);
		Phone.set(phone.player(), "health", new Integer(18));
		int gold = gold();
		phone.hold(Phone.KEY9, 500);
		// At health 18 holding 9 buys nothing.
		assertEquals(gold, gold());
		assertEquals(18, phone.intOf(phone.player(), "health"));
		Phone.set(phone.player(), "health", new Integer(5));
		phone.set("GameScreen", "gold", new Integer(10));
		phone.hold(Phone.KEY9, 500);
		// With 10 gold nothing is bought either.
		assertEquals(10, gold());
	}

	@Test
	public void timedLevelIsLostWhenTheCountdownRunsOut() throws Exception {
		phone.play(4);
		phone.shield();
		// Level 4 starts near 150000 on the countdown; the delta allows for time spent before the
		// read.
		assertEquals(150000L, ((Long) Phone.get(phone.world(), "countdown")).longValue(), 2000L);
		Phone.set(phone.world(), "countdown", new Long(200L));
		phone.waitState(22, 2000);
	}

	@Test
	public void hidingTheCanvasInPlayOpensOptions() throws Exception {
		phone.play(1);
		// A Form on the display hides the canvas, which must open options, state 23.
		phone.display().setCurrent(new Form("call"));
		phone.waitState(23, 2000);
	}
}
