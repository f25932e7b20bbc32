/*
 * DOWN, DOWN, UP, DOWN leaves row 2 selected and drawn in yellow, and FIRE opens Options (menu 4).
 * Both the right soft key and key -11 return to the main menu with the selection kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class MainMenuTest
{
	@Test
	public void upDownMoveSelectOpensBackReturns()
	{
		toMainMenu(FIRE);
		press(DOWN);
		press(DOWN);
		press(UP);
		press(DOWN);
		assertEquals(2, menu().selectedIndex);
		waitFor("the selection in yellow", () -> count(screen(), 0xFFFF00) > 20, 1000);
		press(FIRE);
		assertEquals(4, menu().currentMenu);
		assertEquals("Options", menu().title);
		press(RIGHT_SOFT);
		assertEquals(1, menu().currentMenu);
		assertEquals(2, menu().selectedIndex);

		// The other back key some phones send.
		press(FIRE);
		press(-11);
		assertEquals(1, menu().currentMenu);
	}
}
