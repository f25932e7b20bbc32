/*
 * Holds FIRE through fight loading and samples the loading bar until the scene passes state 1.
 * Checks that the bar grew to over 100 pixels and that loadProgress ended at 1912. Each move frame
 * loaded for either fighter must have body and head images, frame 65 aside.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class FightLoadingTest
{
	private static int barWidth()
	{
		int[] screen = screen();
		int width = 0;
		// Row 100 from x = 10 on the 176-pixel-wide screen; the bar is the run of white pixels
		// there, at most 156 long.
		while (width < 156 && screen[100 * 176 + 10 + width] == 0xFFFFFF)
			width++;
		return width;
	}

	@Test
	public void theBarFillsWhileBothFightersFramesAreDecoded()
	{
		toMainMenu(FIRE);
		choose(0);
		choose(0);
		GameCore.instance.keyPressed(FIRE);
		// least starts at the full width and most at zero, so the first sample sets both.
		int least = 156, most = 0;
		while (Game.getBattleScene() == null || BattleScene.getState() <= 1)
		{
			int width = barWidth();
			least = Math.min(least, width);
			most = Math.max(most, width);
			sleep(1);
		}
		GameCore.instance.keyReleased(FIRE);
		assertTrue("the bar grew from " + least + " to " + most, least < most && most > 100);
		assertEquals(1912, get(Game.getBattleScene(), "loadProgress"));
		for (Fighter fighter : new Fighter[] { player(), opponent() })
			for (int frame = 0; frame < 604; frame++)
				if (fighter.loadedMoves[frame] && frame != 65)
				{
					assertNotNull("body " + frame, fighter.frontImages[frame]);
					assertNotNull("head " + frame, fighter.backImages[frame]);
				}
	}
}
