/*
 * Answering the sound prompt with the right soft key stores 0 in record 2, leaves sound disabled,
 * and nothing plays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class SoundPromptTest
{
	@Test
	public void theRightSoftKeyAnswersNoAndTheMenusStaySilent() throws Exception
	{
		toMainMenu(RIGHT_SOFT);
		assertEquals(0, record(2)[0]);
		assertFalse(Settings.soundEnabled);
		assertNull(playing());
	}
}
