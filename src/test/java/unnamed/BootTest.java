package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest
{
	@Test
	public void startsOnTheLanguageList()
	{
		GameDriver.boot();
		OptionMenu menu = GameDriver.menu();
		assertEquals(0, menu.currentMenu);
		// The language list, menu 0, has six rows before any key is pressed.
		assertEquals(6, menu.itemCount);
		// The list's box is painted in its fill colour.
		GameDriver.waitFor("the list's box", () -> GameDriver.count(GameDriver.screen(), 0x3D69AE) > 1000, 2000);
	}
}
