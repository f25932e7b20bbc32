package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class AgentTest
{
	private static boolean attacking(Fighter fighter)
	{
		return fighter.getStateProp(fighter.currentState, 2) > 0;
	}

	@Test
	public void theOpponentApproachesAttacksAndGuardsAtTheLevelSet()
	{
		toMainMenu(FIRE);
		gameOptions(1, 2, 3);
		startFight(0);
		waitForFight();
		Fighter opponent = opponent();
		// Arcade, hardest (pace 11), stage 1: 3 * 11 + 1 * 11 * 3 / 4.
		assertEquals(41, get(opponent, "cCPUQuality"));
		int start = distance();
		waitFor("the opponent to approach", () -> distance() < start - 4, 15000);
		waitFor("the opponent to attack", () -> attacking(opponent), 15000);

		long end = System.currentTimeMillis() + 20000;
		while (opponent.currentState != opponent.guardState)
		{
			assertTrue("the opponent never guarded", System.currentTimeMillis() < end);
			if (distance() > 34)
				hold(RIGHT, 100);
			else
				press(PUNCH);
		}

		GameCore.instance.keyPressed(RIGHT_SOFT);
		GameCore.instance.keyReleased(RIGHT_SOFT);
		waitForBattle("the pause menu", 2, 2000);
		choose(2);
		choose(0);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 5000);
		gameOptions(1, 2, 0);
		startFight(0);
		// Easy (pace 4): 3 * 4 + 1 * 4 * 3 / 4.
		assertEquals(15, get(opponent(), "cCPUQuality"));
	}
}
