/*
 * Opens the mode list from the main menu and enters character select in mode 1, where the arrow
 * keys move a cursor over eight characters. It then backs out to the mode list and starts a mode 0
 * fight with the third character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class CharacterSelectTest
{
	@Test
	public void fourModesEightCharactersBackAndSelect()
	{
		toMainMenu(FIRE);
		choose(0);
		assertEquals(2, menu().currentMenu);
		assertEquals(4, menu().itemCount);
		choose(1);
		assertEquals(11, storageState());
		assertEquals(1, Game.getMode());
		Storage screen = Game.getMenuScreen();
		// Cursor after each key: RIGHT 0→1, DOWN adds 4 (1→5), LEFT 5→4, UP 4→0, LEFT from 0 wraps
		// to 7, UP 7→3, so the grid is four wide and two high.
		int[] keys = { RIGHT, DOWN, LEFT, UP, LEFT, UP };
		int[] cursor = { 1, 5, 4, 0, 7, 3 };
		for (int i = 0; i < keys.length; i++)
		{
			press(keys[i]);
			assertEquals(cursor[i], get(screen, "selection"));
		}
		press(RIGHT_SOFT);
		assertEquals(10, storageState());
		assertEquals(2, menu().currentMenu);
		choose(0);
		// Two steps right from cursor 0 pick character 2.
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitFor("the fight", () -> Game.getBattleScene() != null, 5000);
		assertEquals(0, BattleScene.gameMode);
		assertEquals(2, Game.getPlayerCharacter());
	}
}
