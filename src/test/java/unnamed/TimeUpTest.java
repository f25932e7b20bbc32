/*
 * Checks how a round ends when time runs out, after options are set through gameOptions(1, 0).
 * With equal hit points the round is a draw; otherwise the fighter with more hit points takes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class TimeUpTest
{
	@Test
	public void equalBarsDrawAndTheFighterAheadWinsAtTimeUp()
	{
		toMainMenu(FIRE);
		gameOptions(1, 0);
		startFight(0);
		waitForBattle("Fight!", 11, 10000);
		// Guarding the whole round, nobody is hurt.
		GameCore.instance.keyPressed(FIRE);
		waitForBattle("the end of the round", 5, 15000);
		GameCore.instance.keyReleased(FIRE);
		// A draw gives a round to neither fighter, so the total stays 0.
		assertEquals("Draw", message());
		assertEquals(0, player().roundsWon + opponent().roundsWon);

		waitForFight();
		Fighter player = player(), opponent = opponent();
		long end = System.currentTimeMillis() + 30000;
		// The loop closes in and punches until the hit points differ. It does not matter who was
		// hit; the test fails only if 30 s pass first.
		while (player.hitPoints == opponent.hitPoints)
		{
			assertTrue("nobody was hit", System.currentTimeMillis() < end);
			if (distance() > 34)
				hold(RIGHT, 100);
			else
				press(PUNCH);
		}
		// Guarding out the rest of the round keeps the gap, so time runs out with one fighter
		// ahead.
		GameCore.instance.keyPressed(FIRE);
		waitForBattle("the end of the round", 5, 15000);
		GameCore.instance.keyReleased(FIRE);
		assertEquals("Time up", message());
		// The winner is decided after the fact, so either outcome of the exchange passes.
		boolean ahead = player.hitPoints > opponent.hitPoints;
		assertEquals(ahead ? 1 : 0, player.roundsWon);
		assertEquals(ahead ? 0 : 1, opponent.roundsWon);
	}
}
