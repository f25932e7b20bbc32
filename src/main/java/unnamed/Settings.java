package unnamed;

/**
 * The options in force: Game.loadOptions and BattleScene.loadSettings fill them from
 * Storage.buildTable, the sound option sets soundOn, and the fight reads them.
 */
public final class Settings
{
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	/** Sound is on until the sound option turns it off. */
	public static boolean soundOn = true;
	public static int roundsToWin;
	/** Seconds a round lasts, or -1 for no limit. */
	public static int timeLimitSeconds;
	/**
	 * How fast the fight runs for the difficulty chosen: the tests read 4 at the easiest and 11 at
	 * the hardest.
	 */
	public static int pace;
	public static boolean bonusEnabled;
	public static boolean p1Locked;
	public static boolean p2Locked;
	public static boolean timerFrozen;
	public static boolean autoAdvance;
}
