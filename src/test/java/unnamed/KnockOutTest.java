package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class KnockOutTest
{
	@Test
	public void twoKnockOutsWinTheMatchAndTheNextStageFollows()
	{
		toMainMenu(FIRE);
		// Two rounds, no time limit.
		gameOptions(1, 6);
		startFight(0);
		waitForFight();
		knockOut(40000);
		assertEquals("K.O.", message());
		assertEquals(1, player().roundsWon);
		// The stage holds at 1 between rounds of the match.
		waitForBattle("the second round", 4, 5000);
		assertEquals(1, Game.getStage());

		waitForFight();
		knockOut(40000);
		waitFor("the winner's pose", () -> player().currentState == player().winPoseState, 8000);
		assertEquals("You win", message());
		// The match won, the next stage opens with its round intro.
		waitForBattle("the second stage", 4, 10000);
		assertEquals(2, Game.getStage());
		// The second opponent of initCharacterOrder's order, character 1, has head style 4.
		assertEquals(4, opponent().playerIndex);
		// Easy (pace 4), stage 2: 3 * 4 + 2 * 4 * 3 / 4.
		assertEquals(18, get(opponent(), "cCPUQuality"));
	}
}
