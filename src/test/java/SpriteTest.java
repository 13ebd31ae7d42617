/*
 * Drives blast1Sprite's animation by calling setState and update directly and reading frame after
 * each run; a new setState leaves frame where the last run stopped, so each check builds on the
 * one before it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteTest extends InPhone {
	private void setState(Object sprite, int action, int mode, int loops) throws Exception {
		Phone.call(sprite, "setState", new Class[]{int.class, int.class, int.class}, new Object[]{new Integer(action), new Integer(mode), new Integer(loops)});
	}

	private int update(Object sprite, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Phone.call(sprite, "update", new Class[0], new Object[0]);
		}
		return phone.intOf(sprite, "frame");
	}

	@Test
	public void loopsAndMirroredSheets() throws Exception {
		// three frames, registered with _h and _hv copies but no _v
		Object blast = phone.get("GameScreen", "blast1Sprite");
		Object[] sheets = (Object[]) Phone.get(blast, "sheets");
		assertTrue(sheets[1] != null && sheets[2] == null && sheets[3] != null);
		setState(blast, 0, 1, 1);
		assertEquals(2, update(blast, 5));
		setState(blast, 0, 2, -1);
		assertEquals(2, phone.intOf(blast, "frame"));
		assertEquals(7, update(blast, 5));
		setState(blast, 0, 0, 2);
		assertEquals(5, update(blast, 9));
	}
}
