import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsIntoMainMenuWithEveryAssetLoaded() throws Exception {
		Phone phone = Phone.start(null);
		Object[] images = (Object[]) phone.get("GameScreen", "images");
		for (int i = 0; i < images.length; i++) {
			assertNotNull("images[" + i + "]", images[i]);
		}
		assertTrue(((Boolean) phone.get(phone.screen, "loaded")).booleanValue());
		phone.stop();
		assertNull(Phone.get(phone.midlet, "screen"));
	}
}
