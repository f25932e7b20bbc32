/*
 * Opens each of the three help pages and checks that each has more than three lines and that DOWN
 * and UP move scrollOffset by one. It then checks that the about page's text starts with the
 * version.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class HelpAboutTest
{
	@Test
	public void theHelpPagesOpenAndScrollAndAboutShowsTheVersion()
	{
		toMainMenu(FIRE);
		choose(3);
		assertEquals(7, menu().currentMenu);
		// Help rows 0 to 2 open menus 20 to 22.
		int[] pages = { 20, 21, 22 };
		for (int row = 0; row < 3; row++)
		{
			choose(row);
			assertEquals(pages[row], menu().currentMenu);
			assertTrue(menu().itemCount > 3);
			press(DOWN);
			assertEquals(1, get(menu(), "scrollOffset"));
			press(UP);
			assertEquals(0, get(menu(), "scrollOffset"));
			press(RIGHT_SOFT);
			assertEquals(7, menu().currentMenu);
		}
		press(RIGHT_SOFT);
		choose(4);
		assertEquals(8, menu().currentMenu);
		// Joins plainItems so the version text matches even when split across lines.
		assertTrue(String.join(" ", (String[]) get(menu(), "plainItems")).startsWith("Version 1.0.0"));
	}
}
