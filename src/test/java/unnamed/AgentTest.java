/*
 * Plays an arcade fight against the computer opponent and checks that it walks in, attacks and
 * guards the player's punches. It then starts again on the easiest difficulty to check that the
 * opponent's cCPUQuality drops to match. In the guard loop the player closes to within 34 pixels
 * with RIGHT and punches only while the opponent stands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class AgentTest
{
	private static boolean attacking(Fighter fighter)
	{
		// Treats a positive value in property 2 of the current state as an attack in progress.
		return fighter.getStateProp(fighter.currentState, 2) > 0;
	}

	@Test
	public void theOpponentApproachesAttacksAndGuardsAtTheLevelSet()
	{
		toMainMenu(FIRE);
		// Sets the rounds, time and difficulty rows; difficulty choice 3 gives pace 11, the value
		// the assertion below builds on.
		gameOptions(1, 2, 3);
		startFight(0);
		waitForFight();
		Fighter opponent = opponent();
		// Arcade, hardest (pace 11), stage 1: 3 * 11 + 1 * 11 * 3 / 4.
		assertEquals(41, get(opponent, "cCPUQuality"));
		// It stands right of the player: approaching is moving left.
		int start = opponent.posX;
		// posX is in 1/256 pixel units, since distance shifts it right by 8, so this waits for a
		// move of more than four pixels to the left.
		waitFor("the opponent to approach", () -> opponent.posX < start - 4 * 256, 15000);
		waitFor("the opponent to attack", () -> attacking(opponent), 15000);

		// Punches thrown at a standing opponent, which sees them coming.
		long end = System.currentTimeMillis() + 30000;
		while (!guarding(opponent))
		{
			assertTrue("the opponent never guarded", System.currentTimeMillis() < end);
			if (distance() > 34)
				hold(RIGHT, 100);
			else if (opponent.currentState == opponent.standState)
			{
				GameCore.instance.keyPressed(PUNCH);
				// Holds the punch for up to 20 ticks of 20 ms and lets go early once the guard
				// shows.
				for (int tick = 0; tick < 20 && !guarding(opponent); tick++)
					sleep(20);
				GameCore.instance.keyReleased(PUNCH);
				sleep(300);
			}
			else
				sleep(20);
		}

		// The right soft key pauses. Row 2 asks whether to go back to the menu, and choose(0)
		// moves off the default row 1 and confirms.
		GameCore.instance.keyPressed(RIGHT_SOFT);
		GameCore.instance.keyReleased(RIGHT_SOFT);
		waitForBattle("the pause menu", 2, 2000);
		choose(2);
		choose(0);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 5000);
		// Difficulty row back to 0, for the easy case.
		gameOptions(1, 2, 0);
		startFight(0);
		// Easy (pace 4): 3 * 4 + 1 * 4 * 3 / 4.
		assertEquals(15, get(opponent(), "cCPUQuality"));
	}
}
