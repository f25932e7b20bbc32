/*
 * Drives a real fight through the key handlers to check walking, guarding, kicking, punching and
 * what a landed or guarded hit does. The player and opponent fighters are read directly while keys
 * are pressed on the shared GameCore instance. Each move is entered through pressInto, so that
 * step only starts once the previous move has settled back to standing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class PlayerControlTest
{
	/** Presses and holds the key while the player stands, until the player is in the state given. */
	private static void pressInto(int key, int state)
	{
		Fighter player = player();
		for (int tries = 0; ; tries++)
		{
			assertTrue("the key never took", tries < 10);
			waitFor("the player to stand", () -> player.currentState == player.standState, 3000);
			GameCore.instance.keyPressed(key);
			boolean taken = within(300, () -> player.currentState == state);
			if (taken)
				return;
			GameCore.instance.keyReleased(key);
		}
	}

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

		// Guard, kick and punch are each entered from standing, and the guard and kick keys are
		// released before the next move.
		pressInto(FIRE, player.guardState);
		sleep(300);
		assertTrue("held, the guard stays", guarding(player));
		GameCore.instance.keyReleased(FIRE);
		pressInto(KICK, player.findStateIndex(6));
		GameCore.instance.keyReleased(KICK);
		pressInto(PUNCH, player.findStateIndex(0x500));
		GameCore.instance.keyReleased(PUNCH);

		// Punch until one lands in reach: the opponent's bar goes down.
		long end = System.currentTimeMillis() + 15000;
		// The loop assumes the opponent starts at 68 hit points. It closes in while farther than
		// 34 apart and punches otherwise, until a hit lowers the points or 15 s pass.
		while (opponent.hitPoints == 68 && System.currentTimeMillis() < end)
		{
			if (distance() > 34)
				hold(RIGHT, 100);
			else
				press(PUNCH);
		}
		assertTrue(opponent.hitPoints < 68);
		// The HUD lags the hit points, so bar 1 is polled until its fill falls below 48.
		waitFor("the opponent's bar to drop", () -> Hud.barFill[1] < 48, 1000);

		// Guarded, the opponent's attacks take nothing.
		pressInto(FIRE, player.guardState);
		int health = player.hitPoints;
		// The player keeps guarding until the opponent attacks into the guard. The brief sleep
		// lets the hit resolve before health is compared.
		waitFor("an attack on the guard", () -> player.currentState == player.blockReactionState, 20000);
		sleep(300);
		GameCore.instance.keyReleased(FIRE);
		assertEquals(health, player.hitPoints);
	}
}
