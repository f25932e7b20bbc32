/*
 * Checks the fight's pause menu (17): Continue returns to the fight, and Sound opens menu 6, from
 * which back returns. The back-to-menu question opens on No, so FIRE returns to the pause menu,
 * while UP then FIRE leaves for the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class PauseMenuTest
{
	private static void pause()
	{
		press(RIGHT_SOFT);
		waitForBattle("the pause menu", 2, 2000);
		assertEquals(17, menu().currentMenu);
	}

	@Test
	public void continueSoundAndQuitWithBackToMenu()
	{
		toMainMenu(FIRE);
		startFight(0);
		waitForFight();
		pause();
		choose(0);
		waitForFight();

		pause();
		choose(1);
		assertEquals(6, menu().currentMenu);
		press(RIGHT_SOFT);
		assertEquals(17, menu().currentMenu);

		choose(2);
		assertEquals(10, menu().currentMenu);
		assertEquals("Back To Menu?", menu().title);
		assertEquals(1, menu().selectedIndex);
		press(FIRE);
		assertEquals(17, menu().currentMenu);
		choose(2);
		press(UP);
		press(FIRE);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 5000);
	}
}
