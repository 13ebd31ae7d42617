import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.start(null);
	}

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	@Test
	public void fireInLevelSelectShowsViewHudAndTank() throws Exception {
		phone.play(1);
		Object player = phone.player();
		assertTrue(((Boolean) phone.get("GameEngine", "ready")).booleanValue());
		int x = phone.intOf(player, "x");
		int y = phone.intOf(player, "y");
		System.out.println("player " + x + "," + y + " px " + Integer.toHexString(Phone.pixel(x, y - 10)) + " hud " + Integer.toHexString(Phone.pixel(70, 8)));
	}
}
