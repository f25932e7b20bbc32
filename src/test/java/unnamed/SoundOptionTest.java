/*
 * Turns sound off and back on through the options menu, checking the menu track and the stored
 * flag in record 2 each time. The flag is written only when the menu is left with the right soft
 * key, not when the value changes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class SoundOptionTest
{
	@Test
	public void soundOffIsStoredAndSilentOnPlaysTheMenuTrack() throws Exception
	{
		// The left soft key answers yes to the sound prompt, so sound starts on and clip 0 plays.
		toMainMenu(LEFT_SOFT);
		assertEquals(1, record(2)[0]);
		assertTrue(Settings.soundEnabled);
		assertArrayEquals(clip(0), playing());

		choose(2);
		choose(1);
		assertEquals(6, menu().currentMenu);
		press(RIGHT);
		assertEquals(0, menu().getOptionValue(6, 0));
		assertNull(playing());
		press(RIGHT_SOFT);
		assertEquals(0, record(2)[0]);

		press(RIGHT_SOFT);
		// Going idle to the title and back must not restart the track, which shows the stored off
		// setting is used.
		idleToTitleAndBack();
		assertNull(playing());

		choose(2);
		choose(1);
		press(LEFT);
		assertEquals(1, menu().getOptionValue(6, 0));
		assertArrayEquals(clip(0), playing());
		press(RIGHT_SOFT);
		assertEquals(1, record(2)[0]);
	}
}
