/*
 * Follows the intro after the sound prompt. The first logo slides in until its whole 120 by 60
 * grey area shows, and the second logo comes by itself. FIRE skips it at once to state 6, and the
 * menu background and title then follow without keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class IntroTest
{
	@Test
	public void theImagesSlideInAndMoveOnFireSkips()
	{
		boot();
		press(FIRE);
		waitFor("the sound prompt", () -> storageState() == 2, 2000);
		press(FIRE);
		waitFor("the first logo", () -> storageState() == 3, 2000);
		assertNotNull(get(Game.getMenuScreen(), "transitionImage"));
		int first = count(screen(), 0x808080);
		waitFor("the logo to slide in whole", () -> count(screen(), 0x808080) == 120 * 60, 5000);
		// The sample taken as the slide began showed only part of the logo.
		assertTrue(first < 120 * 60);
		waitFor("the second logo, by itself", () -> storageState() == 5, 8000);
		Image logo = (Image) get(Game.getMenuScreen(), "transitionImage");
		assertEquals(120, logo.getWidth());
		press(FIRE);
		assertEquals(6, storageState());
		waitFor("the menu background, by itself", () -> storageState() == 7, 8000);
		waitFor("the title, by itself", () -> storageState() == 8, 8000);
	}
}
