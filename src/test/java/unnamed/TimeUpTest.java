package unnamed;

import static org.junit.Assert.assertEquals;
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
		waitForFight();
		// Guarding the whole round, nobody is hurt.
		GameCore.instance.keyPressed(FIRE);
		waitForBattle("the end of the round", 5, 15000);
		GameCore.instance.keyReleased(FIRE);
		assertEquals(player().blockFrames + " " + opponent().blockFrames, "Draw", message());
		assertEquals(0, player().cancelState + opponent().cancelState);

		waitForFight();
		Fighter player = player(), opponent = opponent();
		while (player.blockFrames == opponent.blockFrames)
		{
			if (distance() > 34)
				hold(RIGHT, 100);
			else
				press(PUNCH);
		}
		GameCore.instance.keyPressed(FIRE);
		waitForBattle("the end of the round", 5, 15000);
		GameCore.instance.keyReleased(FIRE);
		assertEquals("Time up", message());
		boolean ahead = player.blockFrames > opponent.blockFrames;
		assertEquals(ahead ? 1 : 0, player.cancelState);
		assertEquals(ahead ? 0 : 1, opponent.cancelState);
	}
}
