/*
 * Opens the ranking from the main menu and checks its rows as shown. The seeded table is twenty
 * CPU entries scoring 19 down to 0, and the rank number is padded to two characters.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class RankingTest
{
	@Test
	public void theTwentyEntriesShowWithWinOrWins()
	{
		toMainMenu(FIRE);
		choose(1);
		assertEquals(14, menu().currentMenu);
		String[][] rows = (String[][]) get(menu(), "optionItems");
		assertEquals(20, rows.length);
		assertArrayEquals(new String[] { " 1. CPU", "19 wins" }, rows[0]);
		// A score of exactly 1 uses the singular; 0 and the others use "wins".
		assertArrayEquals(new String[] { "19. CPU", "1 win" }, rows[18]);
		assertArrayEquals(new String[] { "20. CPU", "0 wins" }, rows[19]);
		press(RIGHT_SOFT);
		assertEquals(1, menu().currentMenu);
	}
}
