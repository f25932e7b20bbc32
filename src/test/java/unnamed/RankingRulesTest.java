/*
 * Calls the private static ranking methods of Storage by reflection and reads record 5. That
 * record is twenty name and score pairs separated by NUL characters, so entry k has its name at
 * index 2k and its score at 2k+1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class RankingRulesTest
{
	private static Object call(String name, Class<?>[] types, Object... args) throws Exception
	{
		Method method = Storage.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	private static String[] entries() throws Exception
	{
		// The trailing empty string after the final NUL is dropped by split, which leaves exactly
		// 40 elements.
		return new String(record(5)).split("\0");
	}

	@Test
	public void aScoreTakesItsPlaceTheLastDropsAndFirstPlaceIsMarked() throws Exception
	{
		boot();
		Class<?>[] score = { String.class, int.class };
		// The lowest seeded score is 0, and a new score has to beat it, so 0 does not qualify but
		// 1 does.
		assertFalse((Boolean) call("isNewRecord", new Class<?>[] { int.class }, 0));
		assertTrue((Boolean) call("isNewRecord", new Class<?>[] { int.class }, 1));

		// A tie goes below the existing entry: MID with 10 lands at index 20, just after CPU with
		// 10 at index 18. The last score is now 1 because the 0 entry dropped. Record 6 stays 0
		// because first place did not change.
		call("saveScore", score, "MID", 10);
		String[] entries = entries();
		assertEquals("CPU", entries[18]);
		assertEquals("10", entries[19]);
		assertEquals("MID", entries[20]);
		assertEquals("10", entries[21]);
		assertEquals("1", entries[39]);
		assertEquals(0, record(6)[0]);

		// 25 beats the leading 19, so TOP takes index 0, the 1 entry drops, leaving 2 last, and
		// record 6 flags a new first place.
		call("saveScore", score, "TOP", 25);
		entries = entries();
		assertEquals("TOP", entries[0]);
		assertEquals("25", entries[1]);
		assertEquals("2", entries[39]);
		assertEquals(1, record(6)[0]);
	}
}
