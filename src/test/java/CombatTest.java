/*
 * Plays real levels through the Phone helper and checks combat: a shell kill adds a kill and gold,
 * missiles need ammo, enemy hits cost health and then shield, running out of health leads to a
 * Form, and destroying the level 18 boss does too. The tests reach private fields by name and move
 * enemies next to the player so shots land within a few frames, polling with sleeps rather than
 * stepping frames.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class CombatTest extends InPhone {
	private Vector list(String name) throws Exception {
		return (Vector) Phone.get(phone.world(), name);
	}

	private int count(String type, String name) throws Exception {
		return ((Integer) phone.get(type, name)).intValue();
	}

	/**
	 * Type 3 is GameEngine.MISSILE.
	 */
	private int missiles() throws Exception {
		int missiles = 0;
		Vector shots = list("shots");
		for (int i = 0; i < shots.size(); i++) {
			missiles += phone.intOf(shots.elementAt(i), "type") == 3 ? 1 : 0;
		}
		return missiles;
	}

	/** Puts the enemy just above the player, the way the player's tank faces at the start. */
	private void placeAbove(Object enemy, int distance) throws Exception {
		Object player = phone.player();
		Phone.set(enemy, "x", new Integer(phone.intOf(player, "x")));
		Phone.set(enemy, "y", new Integer(phone.intOf(player, "y") - distance));
	}

	private void shootUntilDestroyed(Object enemy) throws Exception {
		// The enemy is placed again before every shot because it keeps driving; at most 20 tries.
		for (int i = 0; i < 20 && phone.intOf(enemy, "health") > 0; i++) {
			// A shell spawns 20 px above the player's bottom edge, and the enemy's box spans 55 to
			// 35 px above it, so the second 8 px step, 36 px up, lands inside.
			placeAbove(enemy, 35);
			phone.tap(Phone.FIRE);
			Thread.sleep(250);
		}
		assertTrue(phone.intOf(enemy, "health") <= 0);
	}

	@Test
	public void shellsDestroyAnEnemyForKillsAndGold() throws Exception {
		phone.play(1);
		phone.shield();
		int kills = count("GameScreen", "killCount");
		phone.tap(Phone.FIRE);
		// handleKeys plays sound 5 for a shell.
		assertEquals(5, phone.intOf(phone.screen, "currentSfx"));
		shootUntilDestroyed(list("enemies").elementAt(0));
		assertEquals(kills + 1, count("GameScreen", "killCount"));
		// damage adds 100 gold for a destroyed non-boss enemy.
		assertEquals(100, count("GameScreen", "gold"));
		// Sound 2 comes from damage when the enemy is destroyed.
		assertEquals(2, phone.intOf(phone.screen, "currentSfx"));
	}

	@Test
	public void keyThreeLaunchesMissilesOnlyWithAmmo() throws Exception {
		phone.play(1);
		phone.shield();
		phone.set("GameEngine", "ammo", new Integer(0));
		phone.tap(Phone.KEY3);
		// With ammo 0 the key launches nothing and leaves ammo as it was.
		assertEquals(0, missiles());
		assertEquals(0, count("GameEngine", "ammo"));
		phone.set("GameEngine", "ammo", new Integer(2));
		phone.tap(Phone.KEY3);
		assertEquals(1, missiles());
		assertEquals(1, count("GameEngine", "ammo"));
	}

	@Test
	public void enemyFireCostsHealthThenShieldsAndLosesAtZero() throws Exception {
		phone.play(1);
		Object player = phone.player();
		// At 2 health one hit leaves 1 and starts the shield.
		Phone.set(player, "health", new Integer(2));
		Object enemy = list("enemies").elementAt(0);
		for (int i = 0; i < 100 && phone.intOf(player, "health") == 2; i++) {
			// The enemy turns down toward the player, and its shell spawns 40 px above the
			// player's bottom edge, entering the player's 20 px box on the third 8 px step.
			placeAbove(enemy, 40);
			// Zeroing modeTime lets the enemy fire on its next act once it is in view.
			Phone.set(enemy, "modeTime", new Long(0L));
			Thread.sleep(100);
		}
		assertEquals(1, phone.intOf(player, "health"));
		assertEquals(1, phone.intOf(player, "mode"));
		assertEquals(3, ((Integer) Phone.get(phone.screen, "currentSfx")).intValue());
		// 5000 is past SHIELD_TIME, so the next update drops the shield and the next hit takes the
		// last health.
		Phone.set(player, "modeTime", new Long(5000L));
		for (int i = 0; i < 100 && phone.state() == 20; i++) {
			placeAbove(enemy, 40);
			Phone.set(enemy, "modeTime", new Long(0L));
			Thread.sleep(100);
		}
		assertEquals(22, phone.state());
		phone.tap(Phone.FIRE);
		Thread.sleep(300);
		assertTrue(phone.display().getCurrent() instanceof Form);
	}

	@Test
	public void destroyingTheBossOfLevelEighteenWinsTheGame() throws Exception {
		phone.play(18);
		phone.shield();
		Vector enemies = list("enemies");
		Object boss = null;
		for (int i = 0; i < enemies.size(); i++) {
			if (phone.intOf(enemies.elementAt(i), "type") == 8) {
				boss = enemies.elementAt(i);
			}
		}
		int x = phone.intOf(boss, "x"), y = phone.intOf(boss, "y");
		// Waits up to about a second for the boss to drive; SPEEDS gives type 8 one px per frame.
		for (int i = 0; i < 20 && phone.intOf(boss, "x") == x && phone.intOf(boss, "y") == y; i++) {
			Thread.sleep(50);
		}
		assertFalse("the boss drives", phone.intOf(boss, "x") == x && phone.intOf(boss, "y") == y);
		// Eight health is two shells of power 4.
		Phone.set(boss, "health", new Integer(8));
		shootUntilDestroyed(boss);
		phone.waitState(25, 2000);
		// A boss is worth 1000 gold.
		assertEquals(1000, count("GameScreen", "gold"));
		phone.tap(Phone.FIRE);
		Thread.sleep(300);
		assertTrue(phone.display().getCurrent() instanceof Form);
		assertEquals(0, phone.state());
	}
}
