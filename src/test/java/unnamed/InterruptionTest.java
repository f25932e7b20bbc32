/*
 * Pauses a fight three ways: hideNotify then showNotify, the MIDlet's pauseApp, and a frame
 * arriving over 3 seconds after the last. Each time it checks that the pause screen (state 4)
 * shows its prompt and holds the clock still. A key must then resume state 100 with the clock
 * running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class InterruptionTest
{
	/** Waits for "press any key" on the black pause screen, then resumes the fight with a key. */
	private static void pausedThenResumed()
	{
		waitFor("the pause screen", () -> GameCore.state == 4, 2000);
		// White prompt text over a mostly black screen: more than 30000 of the 36608 pixels are
		// black.
		waitFor("press any key", () -> count(screen(), 0xFFFFFF) > 20 && count(screen(), 0) > 30000, 2000);
		long clock = (Integer) get(Game.getBattleScene(), "timeLeft");
		sleep(500);
		assertEquals("the clock stands still", clock, (long) (Integer) get(Game.getBattleScene(), "timeLeft"));
		press(KICK);
		waitFor("the fight again", () -> GameCore.state == 100, 1000);
		int before = (Integer) get(Game.getBattleScene(), "timeLeft");
		waitFor("the clock to run", () -> (Integer) get(Game.getBattleScene(), "timeLeft") < before, 1000);
	}

	@Test
	public void hidingPausingAndAStallShowPressAnyKey()
	{
		toMainMenu(FIRE);
		startFight(0);
		waitForFight();

		GameCore.instance.hideNotify();
		sleep(300);
		assertTrue(GameCore.hidden);
		GameCore.instance.showNotify();
		pausedThenResumed();

		common.Main.instance.pauseApp();
		pausedThenResumed();

		// A frame more than 3 s after the last one.
		while (GameCore.state != 4)
		{
			// Repeats every 30 ms until the game loop sees the gap and pauses.
			GameCore.instance.lastFrameTime = System.currentTimeMillis() - 3500;
			sleep(30);
		}
		pausedThenResumed();
	}
}
