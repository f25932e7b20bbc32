/*
 * Boots the game, goes through the start screens to the title, checks that its text blinks, and
 * opens the main menu with an arbitrary key.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class TitleTest
{
	@Test
	public void pressAnyKeyBlinksAndAnyKeyOpensTheMainMenu()
	{
		boot();
		press(FIRE);
		waitFor("the sound prompt", () -> storageState() == 2, 2000);
		press(FIRE);
		// FIRE is pressed repeatedly because each screen up to state 7 needs its own key press.
		while (storageState() != 7)
			press(FIRE);
		waitFor("the title", () -> storageState() == 8, 8000);
		boolean shown = false, hidden = false;
		long end = System.currentTimeMillis() + 4000;
		while (!(shown && hidden) && System.currentTimeMillis() < end)
		{
			int[] screen = screen();
			// A frame is only judged once the title background color covers more than 1000 pixels.
			// More than 20 yellow pixels then mean the text is showing; otherwise it is hidden.
			// Both states must be seen within 4 s.
			if (count(screen, 0x3050A0) > 1000)
			{
				if (count(screen, 0xFFFF00) > 20)
					shown = true;
				else
					hidden = true;
			}
			sleep(50);
		}
		assertTrue("the text shows", shown);
		assertTrue("the text hides", hidden);
		// KICK rather than FIRE shows that a key other than FIRE also opens the main menu.
		press(KICK);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 3000);
	}
}
