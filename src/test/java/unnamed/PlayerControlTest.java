package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class PlayerControlTest
{
	@Test
	public void walkGuardPunchKickAndWhatAHitDoes()
	{
		toMainMenu(FIRE);
		startFight(0);
		waitForFight();
		Fighter player = player(), opponent = opponent();

		int x = player.posX;
		hold(LEFT, 300);
		assertTrue("4 walks away", player.posX < x);
		x = player.posX;
		hold(RIGHT, 300);
		assertTrue("6 walks towards", player.posX > x);

		GameCore.instance.keyPressed(FIRE);
		sleep(300);
		assertEquals(player.guardState, player.currentState);
		GameCore.instance.keyReleased(FIRE);
		sleep(400);
		press(KICK);
		assertEquals(player.findStateIndex(6), player.currentState);
		sleep(400);

		// Punch until one lands in reach: the opponent's bar goes down.
		long end = System.currentTimeMillis() + 15000;
		while (opponent.blockFrames == 68 && System.currentTimeMillis() < end)
		{
			if (distance() > 34)
				hold(RIGHT, 100);
			else
				press(PUNCH);
		}
		assertTrue(opponent.blockFrames < 68);
		waitFor("the opponent's bar to drop", () -> Hud.barFill[1] < 48, 1000);

		// Guarded, the opponent's attacks take nothing.
		int health = player.blockFrames;
		GameCore.instance.keyPressed(FIRE);
		waitFor("an attack on the guard", () -> player.currentState == player.walkBackState, 20000);
		sleep(300);
		GameCore.instance.keyReleased(FIRE);
		assertEquals(health, player.blockFrames);
	}
}
