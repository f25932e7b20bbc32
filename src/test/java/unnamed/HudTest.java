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
		sleep(200);
		int[] screen = screen();
		// Full green bars either side of the clock, two empty dots each.
		assertEquals(48, count(screen, 0x00FF00, 26, 10, 74, 11));
		assertEquals(48, count(screen, 0x00FF00, 102, 10, 150, 11));
		assertEquals(2 * 4, count(screen, 0x818DB0, 60, 18, 78, 19));
		assertEquals(2 * 4, count(screen, 0x818DB0, 100, 18, 125, 19));
		waitForFight();
		waitFor("the clock to count", () -> Hud.digits[0] == 2 && Hud.digits[1] == 9, 2000);

		ringOut();
		waitForBattle("the next round", 4, 5000);
		screen = screen();
		// The opponent's first dot is red now.
		assertEquals(4, count(screen, 0xFF0000, 100, 18, 125, 19));
		assertArrayEquals(new int[] { 0, 1 }, Hud.dots);
	}
}
