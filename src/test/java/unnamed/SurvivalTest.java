/*
 * Plays the mode started with startFight(1). Each match is one round with no clock, and the stage
 * count decides whether a name is entered in the ranking. It loses at once, then wins a stage and
 * loses, and finally checks the name form, the ranking row and record 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SurvivalTest
{
	@Test
	public void stagesCountOnAndAHighStageEntersItsNameInTheRanking() throws Exception
	{
		toMainMenu(FIRE);
		startFight(1);
		assertEquals(0, Game.getStage());
		// The first opponent of the cycle, character 6, has head style 7.
		assertEquals(7, opponent().playerIndex);
		waitForFight();
		assertEquals(1, Settings.roundsToWin);
		// With no time limit the clock holds Integer.MAX_VALUE, and the first HUD digit holds a
		// value above 9, which is no digit at all.
		assertEquals(Integer.MAX_VALUE, get(Game.getBattleScene(), "timeLeft"));
		assertTrue("no clock", Hud.digits[0] > 9);
		ringOut();
		// Losing on stage 0 scores 0, which cannot enter the ranking, so the game returns straight
		// to the title.
		waitFor("the title", () -> storageState() == 8, 10000);

		press(FIRE);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 3000);
		startFight(1);
		waitForFight();
		knockOut(60000);
		waitForBattle("the second stage", 4, 10000);
		assertEquals(1, Game.getStage());
		assertEquals(4, opponent().playerIndex);
		waitForFight();
		// One stage won scores 1, which does qualify, so losing here opens the name form.
		ringOut();

		Display display = Display.getDisplay(common.Main.instance);
		waitFor("the name form", () -> display.getCurrent() instanceof Form, 10000);
		Form form = (Form) display.getCurrent();
		Storage screen = Game.getMenuScreen();
		// OK with the field left as is keeps the same form on screen; only OK after a name is
		// entered is accepted.
		screen.commandAction((javax.microedition.lcdui.Command) get(screen, "okCommand"), form);
		assertSame(form, display.getCurrent());
		((TextField) form.get(0)).setString("ACE");
		screen.commandAction((javax.microedition.lcdui.Command) get(screen, "okCommand"), form);
		waitFor("the ranking", () -> display.getCurrent() == GameCore.instance, 3000);
		assertEquals(14, menu().currentMenu);
		String[][] rows = (String[][]) get(menu(), "optionItems");
		// The 1 ties the existing 1 and goes below it, so ACE takes last place.
		assertEquals("20. ACE", rows[19][0]);
		assertEquals("1 win", rows[19][1]);
		assertTrue(new String(record(5)).contains("ACE\0" + "1\0"));
	}
}
