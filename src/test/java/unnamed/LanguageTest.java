/*
 * Picks the second language and checks that record 7 stores index 1 and that the 148 texts loaded
 * are the French ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class LanguageTest
{
	@Test
	public void theChosenLanguageIsStoredAndItsTextsLoad() throws Exception
	{
		boot();
		press(DOWN);
		press(DOWN);
		press(UP);
		assertEquals(1, menu().selectedIndex);
		press(FIRE);
		waitFor("the sound prompt", () -> storageState() == 2, 2000);
		assertEquals(1, record(7)[0]);
		assertEquals(148, GameCore.texts.length);
		assertEquals("Activer le son ?", GameCore.getText(78));
		assertEquals("Oui", GameCore.getText(2));
	}
}
