/*
 * Drives command training (mode 2), which shows one command per step, read from Fighter.codeTable
 * at the scene's round field minus one; performing the shown move advances it. Checks the key-icon
 * header and that # and * step forward and back with wraparound, then performs all six commands.
 * After the last one the scene reaches state 5 and returns to character select.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class CommandTrainingTest
{
	private static BattleScene battle;

	private static int command()
	{
		// round counts from 1 here, so round 1 reads codeTable[0].
		return Fighter.codeTable[(Integer) get(battle, "round") - 1];
	}

	private static int step()
	{
		return (Integer) get(battle, "stepCount");
	}

	/** Performs the command shown and waits for the next one. */
	private static void perform(int code, Runnable keys)
	{
		assertEquals(code, command());
		// Past the cooldown of the move before.
		sleep(300);
		keys.run();
		// round > 0 keeps the index above from going to -1 while the scene moves between steps.
		waitFor("the command after " + code, () -> (Integer) get(battle, "round") > 0 && command() != code, 3000);
	}

	@Test
	public void theCommandsShowStepAndEndInCharacterSelect()
	{
		toMainMenu(FIRE);
		battle = startFight(2);
		waitForFight();
		assertEquals(6, get(battle, "totalSteps"));
		assertEquals(1, step());
		assertEquals(2, command());
		// The header: a key icon for each key of the command.
		int top = 2 + Game.smallBoldFont.getHeight();
		// Counts white pixels in a 12-pixel-wide box just below the small bold header line.
		assertTrue("a key icon", count(screen(), 0xFFFFFF, 4, top, 16, top + 12) > 100);

		// Held, # steps once.
		hold(POUND, 500);
		sleep(200);
		assertEquals(3, command());
		assertEquals(2, step());
		// * from step 2 goes back to step 1; pressed again from step 1, it wraps to step 6, the
		// 0x25 command.
		press(STAR);
		assertEquals(2, command());
		assertEquals(1, step());
		press(STAR);
		assertEquals(0x25, command());
		assertEquals(6, step());
		press(POUND);
		assertEquals(1, step());

		perform(2, () -> hold(RIGHT, 300));
		perform(3, () -> hold(LEFT, 300));
		perform(5, () -> press(PUNCH));
		perform(6, () -> press(KICK));
		perform(4, () -> press(FIRE));
		assertEquals(0x25, command());
		// The last command, 0x25, is a short step towards the opponent followed by a punch.
		sleep(300);
		hold(RIGHT, 60);
		sleep(30);
		press(PUNCH);
		waitForBattle("the end of the session", 5, 3000);
		waitFor("character select", () -> storageState() == 11, 10000);
		assertEquals(2, Game.getMode());
	}
}
