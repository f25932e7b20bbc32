/*
 * Changes the game options and checks that they are written to record 1. After the menu reopens
 * from the title, they are shown again, and an arcade fight reads them into Settings.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class GameOptionsTest
{
	private static void openGameOptions()
	{
		choose(2);
		choose(0);
		assertEquals(5, menu().currentMenu);
	}

	@Test
	public void changedOptionsAreStoredShownAgainAndUsedByArcade() throws Exception
	{
		toMainMenu(FIRE);
		openGameOptions();
		assertArrayEquals(new byte[] { 1, 2, 0 }, menu().getOptionValues(5));
		// From {1, 2, 0}: RIGHT makes rounds 2, LEFT makes time 1, and four RIGHTs bring
		// difficulty back round to 0.
		press(RIGHT);
		press(DOWN);
		press(LEFT);
		press(DOWN);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT_SOFT);
		assertEquals(4, menu().currentMenu);
		// Leaving with the right soft key returns to the options menu (4) and has written the
		// choices to record 1.
		assertArrayEquals(new byte[] { 2, 1, 0 }, record(1));

		idleToTitleAndBack();
		openGameOptions();
		assertArrayEquals(new byte[] { 2, 1, 0 }, menu().getOptionValues(5));
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		startFight(0);
		// Choices {2, 1, 0} give 3 rounds to win, 20 seconds a round and pace 4.
		assertEquals(3, Settings.roundsToWin);
		assertEquals(20, Settings.timeLimitSeconds);
		assertEquals(4, Settings.pace);
	}
}
