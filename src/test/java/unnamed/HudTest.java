package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class HudTest
{
	/** Pixels of the colour given on row y between x0 and x1. */
	private static int row(int[] screen, int y, int x0, int x1, int rgb)
	{
		int n = 0;
		for (int x = x0; x < x1; x++)
			if (screen[y * 176 + x] == rgb)
				n++;
		return n;
	}

	@Test
	public void theClockCountsDownAndTheBarsAndDotsShow()
	{
		toMainMenu(FIRE);
		startFight(0);
		waitForBattle("the round intro", 4, 3000);
		assertArrayEquals(new int[] { 3, 0 }, Hud.digits);
		waitForFight();
		waitFor("the clock to count", () -> Hud.digits[0] == 2 && Hud.digits[1] == 9, 2000);
		assertEquals(2, get(Hud.class, "maxDots"));

		int[] screen = screen();
		// Full green bars either side of the clock, two empty dots each.
		assertEquals(48, row(screen, 10, 26, 74, 0x00FF00));
		assertEquals(48, row(screen, 10, 102, 150, 0x00FF00));
		assertEquals(2 * 4, row(screen, 18, 60, 78, 0x818DB0));
		assertEquals(2 * 4, row(screen, 18, 100, 125, 0x818DB0));

		ringOut();
		waitForBattle("the next round", 4, 5000);
		screen = screen();
		// The opponent's first dot is red now.
		assertEquals(4, row(screen, 18, 100, 125, 0xFF0000));
		assertArrayEquals(new int[] { 0, 1 }, Hud.dots);
	}
}
