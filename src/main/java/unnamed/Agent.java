/*
 * Drives a computer-controlled fighter by picking its next state at random, weighted per state.
 * The weights are built once from the state table, then shifted on every decision by distance,
 * position and both fighters' states. A phase value in updateAI sequences the work: choose, wait
 * out the chosen action, then return to choosing, with separate holds for hit and block reactions.
 * The adjusted weights persist until the wait ends, when they are restored from the base copy. A
 * quality of zero skips all of this and only idles.
 */
package unnamed;

import java.util.Random;

public final class Agent extends Fighter
{

	private int cCPUQuality = 100;

	private int cCpuAttackType = 5;

	private int cCpuStateNo = 5;

	private int cCpuAirAttackTargetStateNo = 5;

	private int cCpuAirAttackXDiff = 5;

	private int cCpuAttackDownLowTiming;

	private int cCpuAttackDownLowTimingLongDistanceAttack;

	private int cCpuAttackDownLowTimingLongDistanceAttackMarginTiming;

	private int cCpuAttackPriorityAddClainjaSpecialB;

	// lowest weight an attack can be reduced to
	private int cCpuAttackDownAirLowTiming;

	private int[] cCpuAttackPriority;

	private int[] cCpuAttackPriorityBase;

	private int cCpuAttackPriorityTotal;

	private int cCpuAttackPriorityTotalBase;

	private Random cRand;

	private int cRndVal;

	private long cCpuAttackWaitTime;

	private long cStateStartTime;

	private int cStateTimingTime;

	private int cCpuAttackID;

	private int cCpuAttackDamage;

	private int cCpuStateTmpShort;

	private int cFirstAttackIndex;

	private int cSelectPhase;

	public Agent(int playerIndex, String label, int facing, int quality)
	{
		super(playerIndex, label, facing);
		cCPUQuality = quality;
		InitClainjaFirstAction();
	}

	private void InitClainjaFirstAction()
	{
		cSelectPhase = 0;
		if (cCPUQuality > 0)
		{
			// With quality 100 this gives a weight floor of 0 and delays of 230, 50, 160 and 1000
			// ms. With quality 0 these fields keep their previous values.
			cCpuAttackDownAirLowTiming = 50 / cCPUQuality;
			cCpuAttackDownLowTiming = 23000 / cCPUQuality;
			cCpuAttackDownLowTimingLongDistanceAttack = 5000 / cCPUQuality;
			cCpuAttackDownLowTimingLongDistanceAttackMarginTiming = 16000
					/ cCPUQuality;
			cCpuAttackPriorityAddClainjaSpecialB = 100000 / cCPUQuality;
		}
		cCpuAttackID = standState;
		cFirstAttackIndex = walkBackwardState + 1;
		cCpuAttackPriority = new int[Fighter.getStateCount()];
		for (int i = 0; i < cCpuAttackPriority.length; i++)
		{
			// Only states with a positive property 2 and a low nibble of property 0 other than 0
			// or 1 get a weight, at ten times property 2. For example, property 2 of 3 gives 30.
			if (getStateProp(i, 2) > 0 && (getStateProp(i, 0) & 0xf) != 0
					&& (getStateProp(i, 0) & 0xf) != 1)
			{
				cCpuAttackPriority[i] = getStateProp(i, 2) * 10;
			}
		}
		cCpuAttackPriorityTotal = 0;
		for (int i = 0; i < cCpuAttackPriority.length; i++)
		{
			cCpuAttackPriorityTotal += cCpuAttackPriority[i];
		}
		// Phase 5 copies this base back over the working weights.
		cCpuAttackPriorityBase = new int[Fighter.getStateCount()];
		System.arraycopy(cCpuAttackPriority, 0, cCpuAttackPriorityBase, 0,
				cCpuAttackPriority.length);
		cCpuAttackPriorityTotalBase = cCpuAttackPriorityTotal;
		cRand = new Random();
	}

	public final void initPlayer(int playerIndex, String label, int facing, int quality)
	{
		// These four values feed the movement weights in aISelect and are reset before
		// re-initialising.
		cCpuAttackType = 5;
		cCpuStateNo = 5;
		cCpuAirAttackTargetStateNo = 5;
		cCpuAirAttackXDiff = 5;
		cCPUQuality = quality;
		super.initPlayer(playerIndex, label, facing);
		InitClainjaFirstAction();
	}

	public final boolean isLocalPlayer()
	{
		return false;
	}

	public final void update(int input)
	{
		if (cCPUQuality > 0)
		{
			updateAI(currentState, opponent.currentState);
			return;
		}
		passiveUpdate();
	}

	private void passiveUpdate()
	{
		if (currentState == downState)
		{
			super.update(4);
			return;
		}
		super.tickIdle();
	}

	private void updateAI(int myState, int opponentState)
	{
		long cSystemTime = System.currentTimeMillis();
		int action = 0;
		// Phase 0 chooses; phases 3 and 4 wait out hit and block reactions; phase 5 waits for the
		// chosen action.
		switch (cSelectPhase)
		{
		case 3:
			// Clearing the start time lets phase 0, which runs in this same call, choose at once.
			if (isAtPathEnd() || myState != super.hitReactionState)
			{
				cStateStartTime = cSystemTime;
				cSelectPhase = 0;
			}
			action = 4;
			break;
		case 4:
			if (!isAtPathEnd() && myState == super.blockReactionState)
			{
				break;
			}
			cStateStartTime = cSystemTime;
			cSelectPhase = 0;
			break;
		case 5:
			if (myState == downState)
			{
				super.update(6);
				return;
			}
			// Until the wait ends this falls through with action 0.
			if (cSystemTime >= cCpuAttackWaitTime)
			{
				// attack finished: restore the base weights
				System.arraycopy(cCpuAttackPriorityBase, 0,
						cCpuAttackPriority, 0, cCpuAttackPriorityBase.length);
				cCpuAttackPriorityTotal = cCpuAttackPriorityTotalBase;
				// If the fighter cannot act yet, phase 5 is kept and retried on the next tick.
				if (cCpuAttackDamage > 15 && !canAct())
				{
					super.tickIdle();
					return;
				}
				super.update(cCpuAttackDamage);
				cSelectPhase = 0;
				return;
			}
			break;
		default:
			break;
		}
		if (cSelectPhase == 0)
		{
			// react sooner when the opponent starts a new attack
			if (cSystemTime < cStateStartTime
					&& opponentState != cCpuStateTmpShort
					&& opponent.getStateProp(opponentState, 2) > 0)
			{
				cStateStartTime = cSystemTime
						+ cCpuAttackDownLowTimingLongDistanceAttack;
			}
			// The state is remembered so the early reaction fires only when the opponent's state
			// changes.
			cCpuStateTmpShort = opponentState;
			if (myState == super.hitReactionState)
			{
				cSelectPhase = 3;
			}
			if (myState == super.blockReactionState)
			{
				cSelectPhase = 4;
			}
			// A choice made here overrides the reaction phase set just above.
			if (cSystemTime >= cStateStartTime)
			{
				try
				{
					aISelect(myState, opponentState);
				}
				catch (Exception e)
				{
					// On failure, such as a zero weight total, the previous cCpuAttackID is kept.
					e.printStackTrace();
				}
				// The wait grows with the number of hex digits in property 0, minus one:
				// margin×n(n+1)/2. For example, 0x123 gives n=2 and, with a 160 ms margin, a 480
				// ms wait. A value of 0 gives n=-1 and no wait.
				cCpuAttackDamage = getStateProp(cCpuAttackID, 0);
				int steps = cCpuAttackDamage;
				int count = 0;
				while (steps != 0)
				{
					steps >>= 4;
					count++;
				}
				count--;
				cStateTimingTime = count
						* (cCpuAttackDownLowTimingLongDistanceAttackMarginTiming + count
								* cCpuAttackDownLowTimingLongDistanceAttackMarginTiming) >>> 1;
				cCpuAttackWaitTime = cSystemTime + cStateTimingTime;
				// After guarding, walking or a ring out, the next decision is immediate; stand
				// waits longest and other states wait the base delay.
				if (cCpuAttackID != guardState && cCpuAttackID != walkForwardState
						&& cCpuAttackID != walkBackwardState
						&& cCpuAttackID != ringOutState)
				{
					if (cCpuAttackID == standState)
					{
						cStateStartTime = cSystemTime
								+ cCpuAttackPriorityAddClainjaSpecialB;
					}
					else
					{
						cStateStartTime = cSystemTime + cCpuAttackDownLowTiming;
					}
				}
				else
				{
					cStateStartTime = cSystemTime;
				}
				cSelectPhase = 5;
				// The recursion runs phase 5 this tick, so an action with no wait is applied
				// immediately.
				updateAI(myState, opponentState);
				return;
			}
			// While waiting to choose again, a small property 0 from the last choice is re-sent as
			// input on every tick.
			if (cCpuAttackDamage <= 15)
			{
				action = cCpuAttackDamage;
			}
		}
		super.update(action);
	}

	private void aISelect(int playerState, int opponentState)
	{
		// The random value is drawn before the weights change, and only its use in the pick
		// depends on them.
		cRndVal = cRand.nextInt();
		if (opponentState != downState)
		{
			// Each term below goes through addWeight, so no weight drops under the floor. With the
			// default tuning of 5, standState gains distance/32 here.
			int distance = getOpponentDistance() >>> 4;
			addWeight(standState, -160 + (cCpuAirAttackXDiff << 5)
					+ (distance >>> 5));
			addWeight(guardState, (cCpuAttackType << 5) - (distance >>> 2));
			addWeight(walkForwardState, -160 + (cCpuStateNo << 5)
					+ (distance >>> 2));
			addWeight(walkBackwardState, (cCpuAirAttackTargetStateNo << 5)
					- (distance >>> 1));
			if (playerState == walkForwardState)
			{
				// The direction opposite to the current walk is cut to a sixteenth of its weight.
				adjustTo(walkBackwardState, weightOf(walkBackwardState) >> 4);
			}
			else if (playerState == walkBackwardState)
			{
				adjustTo(walkForwardState, weightOf(walkForwardState) >> 4);
			}
			int speed;
			// The magnitude of posX/128 favours walking forward and penalises walking back by the
			// same amount.
			if ((speed = posX >> 7) < 0)
			{
				speed = -speed;
			}
			addWeight(walkForwardState, speed);
			addWeight(walkBackwardState, -speed);
			if (opponentState == guardState)
			{
				// Adding twice the weight triples it.
				addWeight(walkForwardState, weightOf(walkForwardState) << 1);
			}
			for (int state = cFirstAttackIndex; state < cCpuAttackPriority.length; state++)
			{
				if (cCpuAttackPriority[state] != 0)
				{
					// out of reach: lower the weight
					if (getOpponentDistance() > getStateProp(state, 3)
							&& weightOf(state) > 0)
					{
						// The weight is lowered by the scaled distance minus reach/16. For
						// example, reach 320 and distance 40 give -20.
						addWeight(state, (getStateProp(state, 3) >>> 4)
								- distance);
					}
					if (opponentState == guardState
							&& getStateProp(state, 12) != 0)
					{
						// An attack with property 12 set becomes six times as likely against a
						// guarding opponent.
						adjustTo(state, weightOf(state) * 6);
					}
					if (playerState == guardState && getStateProp(state, 0) > 15)
					{
						// While this fighter guards, states with property 0 above 15 drop to an
						// eighth.
						adjustTo(state, weightOf(state) >> 3);
					}
				}
			}
			new StringBuffer().append("State: ").append(cSelectPhase)
					.append("  Opponent: ").append(opponentState).toString();
			// opponent's attack is active and in range: prefer guarding
			if (opponent.getStateProp(opponentState, 2) > 0
					&& opponent.getStateProp(opponentState, 1)
							- opponent.frameIndex >= 0
					&& getOpponentDistance() <= opponent.getStateProp(
							opponentState, 3)
							+ opponent.getStateProp(opponentState, 5))
			{
				addWeight(guardState, 256 * cCPUQuality);
			}
		}
		else
		{
			addWeight(standState, 256 * cCPUQuality);
		}
		// weighted random pick
		int sum = 0;
		// The sign bit is masked so the modulo is never negative. For example, with weights 0, 30
		// and 70 and a pick of 45, the running sums reach 30 and then 100, so state 2 is chosen.
		int pick = (cRndVal & 0x7fffffff) % cCpuAttackPriorityTotal;
		for (int state = 0; state < cCpuAttackPriority.length; state++)
		{
			sum += cCpuAttackPriority[state];
			if (pick < sum)
			{
				cCpuAttackID = state;
				break;
			}
		}
		// While this fighter lies down, the weighted pick is replaced by the state for action 6.
		if (playerState == downState)
		{
			cCpuAttackID = findStateIndex(6);
		}
	}

	private final int weightOf(int index)
	{
		return cCpuAttackPriority[index];
	}

	/**
	 * Going through addWeight keeps the total in step and still applies the floor.
	 */
	private final void adjustTo(int state, int targetWeight)
	{
		addWeight(state, targetWeight - weightOf(state));
	}

	private final void addWeight(int state, int delta)
	{
		// Any state passed here ends at or above the floor, even one that started at zero.
		if (cCpuAttackPriority[state] + delta < cCpuAttackDownAirLowTiming)
			delta = cCpuAttackDownAirLowTiming - cCpuAttackPriority[state];
		cCpuAttackPriority[state] += delta;
		cCpuAttackPriorityTotal += delta;
	}
}
