package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The hit rules of Fighter over the shipped move table, ticked as BattleScene ticks them: both
 * fighters update, then the attacker's active frame asks the defender to react.
 */
public class FighterRulesTest
{
	/**
	 * Keypad codes as in GameDriver: 54 is towards for the attacker on the left, 53 is the guard.
	 */
	private static final int TOWARDS = 54, GUARD = 53, PUNCH = 49, KICK = 55;

	private Fighter attacker, defender;

	@Before
	public void standFacingEachOther()
	{
		attacker = new PlayerVehicle(0, null, 1);
		defender = new PlayerVehicle(1, null, -1);
		attacker.opponent = defender;
		defender.opponent = attacker;
		for (Fighter fighter : new Fighter[] { attacker, defender })
		{
			fighter.resetToStand();
			// 68 is full health, the value FreeTrainingTest waits to see again.
			fighter.setHitPoints(68);
		}
		// At 256 to a pixel the fighters stand 12 pixels either side of 0, 24 apart, within reach
		// of a punch.
		attacker.setPosition(-3072, 0);
		defender.setPosition(3072, 0);
	}

	/** Ticks both fighters; true when the attacker's move connects on one of the ticks. */
	private boolean ticks(int count, int attackerKey, int defenderKey)
	{
		boolean landed = false;
		for (int tick = 0; tick < count; tick++)
		{
			// The key reaches the attacker on the first tick only, as a single press.
			attacker.update(tick == 0 ? attackerKey : 0);
			defender.update(defenderKey);
			// |= keeps a hit from any tick while every tick still runs.
			landed |= attacker.tryLandAttack();
		}
		return landed;
	}

	/** Presses the key, then ticks until the move connects. */
	private void strike(int key)
	{
		attacker.update(key);
		for (int tick = 0; !attacker.tryLandAttack(); tick++)
		{
			assertTrue("the move never connected", tick < 16);
			attacker.update(0);
			defender.update(0);
		}
	}

	@Test
	public void aGuardTakesPunchAndKickAsBlockedHitsAndNoGuardTakesThem()
	{
		ticks(4, 0, GUARD);
		assertEquals(defender.guardState, defender.currentState);
		assertFalse(ticks(16, PUNCH, GUARD));
		// Idle ticks between moves let each one finish before the next key.
		ticks(12, 0, GUARD);
		assertFalse(ticks(16, KICK, GUARD));
		assertEquals(defender.guardState, defender.currentState);

		ticks(12, 0, 0);
		strike(PUNCH);
		assertEquals(defender.hitReactionState, defender.currentState);
	}

	@Test
	public void aLowAttackOfTheAttackersOwnGoesUnderTheGuard()
	{
		int punch = attacker.findStateIndex(0x500);
		((int[][]) GameDriver.get(Fighter.class, "stateInfo"))[punch][7] = 1;
		((byte[]) GameDriver.get(Fighter.class, "stateFlags"))[punch] = (byte) (1 << attacker.playerIndex);
		// stateInfo and stateFlags are static and shared, so releaseStateData runs in finally,
		// even when an assertion fails.
		try
		{
			ticks(4, 0, GUARD);
			assertTrue(ticks(16, PUNCH, GUARD));
		}
		finally
		{
			Fighter.releaseStateData();
		}
	}

	@Test
	public void theKnockDownPunchFellsAndOnlyTheFloorAttackHitsTheFallen() throws Exception
	{
		attacker.update(TOWARDS);
		strike(PUNCH);
		assertEquals(attacker.findStateIndex(0x25), attacker.currentState);
		assertEquals(defender.collapseState, defender.currentState);
		ticks(12, 0, 0);
		assertEquals(defender.downState, defender.currentState);

		// A punch at a fallen fighter becomes the floor attack, which lands.
		strike(PUNCH);
		assertEquals(attacker.downAttackState, attacker.currentState);
		assertEquals(defender.downHitState, defender.currentState);
		ticks(12, 0, 0);
		assertEquals(defender.downState, defender.currentState);

		// Getting up is timed by the wall clock, not by ticks: after over a second down, one tick
		// starts it.
		Thread.sleep(1100);
		ticks(1, 0, 0);
		assertEquals(defender.getUpState, defender.currentState);
		ticks(12, 0, 0);
		assertEquals(defender.standState, defender.currentState);
	}

	@Test
	public void noHealthLeftFells()
	{
		// Zero health with no hit fells on the next tick.
		defender.setHitPoints(0);
		ticks(1, 0, 0);
		assertEquals(defender.collapseState, defender.currentState);
	}
}
