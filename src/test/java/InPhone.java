/*
 * Gives each JUnit test its own Phone: start runs before every test and stop after it, even when
 * the test fails.
 */
import org.junit.After;
import org.junit.Before;

/** Each test starts the game on a new phone, at the main menu, and ends it afterwards. */
public abstract class InPhone {
	protected Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.start(null);
	}

	@After
	public void stop() throws Exception {
		phone.stop();
	}
}
