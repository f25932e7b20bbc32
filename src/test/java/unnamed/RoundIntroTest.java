/*
 * Checks the round intro by reading the camera and by counting yellow text pixels in screen bands.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class RoundIntroTest
{
	/** Pixels of the intro's yellow text between the rows given. */
	private static int text(int top, int bottom)
	{
		// The rectangle spans columns 0 to 176 between the given rows, so each band covers one
		// line of text.
		return count(screen(), 0xFFFF7F, 0, top, 176, bottom);
	}

	@Test
	public void theCameraPansInThenStageRoundAndFight()
	{
		toMainMenu(FIRE);
		startFight(0);
		waitForBattle("the round intro", 4, 3000);
		int start = BattleScene.camera.getY();
		waitFor("Stage 1 and Round 1", () -> text(45, 70) > 20 && text(72, 90) > 20, 2000);
		waitForBattle("Fight!", 11, 5000);
		// The camera's y has grown between the start of the intro and battle state 11, which shows
		// the pan.
		assertTrue(BattleScene.camera.getY() > start);
		waitFor("Fight!", () -> text(25, 50) > 20, 1000);
		waitForFight();
	}
}
