/*
 * In free training (mode 3) the opponent stays in its stand state without moving, and no key icon
 * shows before the player acts. The test punches until the opponent loses health, then waits for
 * its 68 points and its 48-pixel HUD bar to come back. It leaves through the pause menu, after
 * which no battle scene remains.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class FreeTrainingTest
{
	/** White pixels of a key icon at the top left. */
	private static int icon()
	{
		// The 12 by 12 box from (4, 2) to (16, 14).
		return count(screen(), 0xFFFFFF, 4, 2, 16, 14);
	}

	@Test
	public void theOpponentStandsTheMoveShowsAndItsBarRefills()
	{
		toMainMenu(FIRE);
		startFight(3);
		waitForFight();
		Fighter opponent = opponent();
		int x = opponent.posX;
		sleep(1500);
		assertEquals(x, opponent.posX);
		assertEquals(opponent.standState, opponent.currentState);
		assertEquals(0, icon());

		// Loops until a punch takes the opponent below its starting 68 points.
		while (opponent.hitPoints == 68)
		{
			if (distance() > 34)
				hold(RIGHT, 100);
			else
			{
				GameCore.instance.keyPressed(PUNCH);
				// The punch's key icon shows while the key is held.
				waitFor("the punch's key", () -> icon() > 100, 1000);
				GameCore.instance.keyReleased(PUNCH);
				sleep(300);
			}
		}
		waitFor("the bar to fill again", () -> opponent.hitPoints == 68 && Hud.barFill[1] == 48, 5000);

		press(RIGHT_SOFT);
		waitForBattle("the pause menu", 2, 2000);
		choose(2);
		press(UP);
		press(FIRE);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 5000);
		assertTrue(Game.getBattleScene() == null);
	}
}
