/*
 * Checks which clip the sound player holds at each point: clip 0 on the main menu, clip 2 in a
 * stage-1 fight, and none while the game is hidden. Clip 2 returns on resuming, and none plays
 * after the pause menu's sound option is changed and the fight continues.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class FightSoundTest
{
	@Test
	public void theMenuAndFightTracksStopOnPauseAndResume()
	{
		toMainMenu(FIRE);
		assertArrayEquals(clip(0), playing());
		startFight(0);
		// Stage 1: track 1 + 1 % 3.
		assertArrayEquals(clip(2), playing());
		waitForFight();

		GameCore.instance.hideNotify();
		sleep(200);
		assertNull(playing());
		GameCore.instance.showNotify();
		waitFor("the pause screen", () -> GameCore.state == 4, 2000);
		press(FIRE);
		waitFor("the fight again", () -> GameCore.state == 100, 1000);
		assertArrayEquals(clip(2), playing());

		press(RIGHT_SOFT);
		waitForBattle("the pause menu", 2, 2000);
		choose(1);
		// RIGHT changes the sound row's value, which stops the fight track at once.
		press(RIGHT);
		assertNull(playing());
		press(RIGHT_SOFT);
		choose(0);
		waitFor("the fight again", () -> BattleScene.getState() >= 10, 2000);
		assertNull(playing());
	}
}
