/*
 * The confirm menu for the main menu's exit row opens on No, so FIRE returns to the main menu. UP
 * then FIRE ends the MIDlet, stops the game loop and leaves no sound playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static unnamed.GameDriver.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitStartsOnNoAndYesEndsTheMidlet()
	{
		toMainMenu(FIRE);
		choose(5);
		assertEquals(9, menu().currentMenu);
		assertEquals("Exit Game?", menu().title);
		assertEquals(1, menu().selectedIndex);
		press(FIRE);
		assertEquals(1, menu().currentMenu);
		choose(5);
		press(UP);
		press(FIRE);
		// The MIDlet context of Main.instance goes null once the emulator has ended it.
		waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(common.Main.instance) == null, 3000);
		assertFalse(GameCore.running);
		assertNull(playing());
	}
}
