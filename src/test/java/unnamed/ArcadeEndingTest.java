package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class ArcadeEndingTest
{
	@Test
	public void winningTheEighthStageShowsTheEnding()
	{
		toMainMenu(FIRE);
		// One round to win and no time limit, so a single knock-out ends the match.
		gameOptions(0, 6);
		startFight(0);
		waitForFight();
		// Stand in for the seven stages won before: this is the eighth.
		set(Game.getBattleScene(), "round", 8);
		Game.setStage(8);
		knockOut(40000);
		waitFor("the ending", () -> storageState() == 10 && menu().currentMenu == 12, 12000);
		assertEquals("Congratulations!", menu().title);
		press(FIRE);
		waitFor("the title", () -> storageState() == 8, 3000);
	}
}
