/*
 * Checks the HUD in an arcade fight: the clock starts at 30 and counts down, and both health bars
 * are full. Each side shows two empty dots until a ring out, which turns the opponent's first dot
 * red and puts one round in its slot of Hud.dots.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class HudTest
{
	@Test
	public void theClockCountsDownAndTheBarsAndDotsShow()
	{
		toMainMenu(FIRE);
		startFight(0);
		waitForBattle("the round intro", 4, 3000);
		assertArrayEquals(new int[] { 3, 0 }, Hud.digits);
		assertEquals(2, get(Hud.class, "maxDots"));
		// Full green bars either side of the clock, two empty dots each.
		waitFor("full bars and empty dots", () -> {
			int[] screen = screen();
			// Bars span x 26 to 73 and 102 to 149 on row 10, 48 green pixels each; each dot is
			// four pixels on row 18, so two empty dots give 8.
			return count(screen, 0x00FF00, 26, 10, 74, 11) == 48 && count(screen, 0x00FF00, 102, 10, 150, 11) == 48
					&& count(screen, 0x818DB0, 60, 18, 78, 19) == 2 * 4 && count(screen, 0x818DB0, 100, 18, 125, 19) == 2 * 4;
		}, 1000);
		waitForFight();
		waitFor("the clock to count", () -> Hud.digits[0] == 2 && Hud.digits[1] == 9, 2000);

		ringOut();
		waitForBattle("the next round", 4, 5000);
		// The opponent's first dot is red now.
		waitFor("a red dot", () -> count(screen(), 0xFF0000, 100, 18, 125, 19) == 4, 1000);
		// The player walked off the stage, so the round goes to the opponent, the second entry.
		assertArrayEquals(new int[] { 0, 1 }, Hud.dots);
	}
}
