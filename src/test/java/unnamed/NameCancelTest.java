/*
 * Plays mode 1 through a knock-out and then a ring out until the name form appears, and cancels
 * it. Checks that the ranking (menu 14) shows with its twentieth entry still a CPU one and that
 * record 5 is unchanged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class NameCancelTest
{
	@Test
	public void cancelShowsTheRankingUnchanged() throws Exception
	{
		toMainMenu(FIRE);
		byte[] ranking = record(5);
		startFight(1);
		waitForFight();
		knockOut(60000);
		waitForBattle("the second stage", 4, 10000);
		waitForFight();
		ringOut();
		Display display = Display.getDisplay(common.Main.instance);
		waitFor("the name form", () -> display.getCurrent() instanceof Form, 10000);
		Storage screen = Game.getMenuScreen();
		// Calls commandAction directly with the form's cancel command, as the phone would on that
		// command.
		screen.commandAction((javax.microedition.lcdui.Command) get(screen, "cancelCommand"), display.getCurrent());
		waitFor("the ranking", () -> display.getCurrent() == GameCore.instance, 3000);
		assertEquals(14, menu().currentMenu);
		assertEquals("20. CPU", ((String[][]) get(menu(), "optionItems"))[19][0]);
		assertArrayEquals(ranking, record(5));
	}
}
