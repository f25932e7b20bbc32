/*
 * Loses to ring outs and answers both choices of the Continue prompt. Menu 18 is that prompt, and
 * both ring outs end the match at once, without a further round.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class RingOutTest
{
	@Test
	public void aRingOutLosesAOneRoundMatchAndContinueAsks()
	{
		toMainMenu(FIRE);
		gameOptions(0);
		startFight(0);
		waitForFight();
		ringOut();
		assertEquals("Ring out", message());
		assertEquals(1, opponent().roundsWon);
		waitFor("the winner's pose", () -> opponent().currentState == opponent().winPoseState, 6000);
		assertEquals("You lose", message());
		waitForBattle("Continue?", 3, 6000);
		assertEquals(18, menu().currentMenu);

		// The first choice continues: the same stage restarts in battle state 4 with the
		// opponent's rounds reset.
		press(FIRE);
		waitForBattle("the stage again", 4, 3000);
		assertEquals(1, Game.getStage());
		assertEquals(0, opponent().roundsWon);

		waitForFight();
		ringOut();
		waitForBattle("Continue?", 3, 12000);
		// DOWN selects the second choice, which leaves the fight for the main menu.
		press(DOWN);
		press(FIRE);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 5000);
	}
}
