package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.device.DeviceFactory;

/**
 * Runs common.Main in MicroEmulator's headless mode inside the test's JVM and plays it through
 * the keys of GameCore.instance. Each test class gets a JVM, and so a fresh game, of its own.
 */
final class GameDriver
{
	/**
	 * MIDP key codes: keypad keys send their ASCII codes, the soft keys negative codes.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, PUNCH = 49, KICK = 55,
			STAR = 42, POUND = 35, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	static synchronized void boot()
	{
		// The emulator starts once per JVM; later calls only wait, so they pass only while the
		// language list shows.
		if (!started)
		{
			started = true;
			// In-memory records and a 176 x 208 screen, the size screen() and count() assume.
			Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
					"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "176", "208", "common.Main", "--propertiesjad", "target/game.jad" }));
			// A daemon thread, so the emulator does not keep the JVM alive after the tests.
			emulator.setDaemon(true);
			emulator.start();
		}
		waitFor("the language list", () -> GameCore.state == 10 && storageState() == 1, 20000);
	}

	static void press(int key)
	{
		// 60 ms down, then 200 ms for the game to act before the next key.
		hold(key, 60);
		sleep(200);
	}

	static void hold(int key, long millis)
	{
		GameCore.instance.keyPressed(key);
		sleep(millis);
		GameCore.instance.keyReleased(key);
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition, long millis)
	{
		if (!within(millis, condition))
			fail("timed out waiting for " + what);
	}

	/** True once the condition holds, false when the time given passes first. */
	static boolean within(long millis, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			// Polls every 20 ms.
			sleep(20);
		}
		return true;
	}

	static Object get(Object target, String name)
	{
		try
		{
			// A Class target reads a static field, any other an instance field.
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Field field;
			try
			{
				field = type.getDeclaredField(name);
			}
			catch (NoSuchFieldException e)
			{
				// Looks one level up only, in the direct superclass.
				field = type.getSuperclass().getDeclaredField(name);
			}
			field.setAccessible(true);
			return field.get(target instanceof Class ? null : target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			// Only fields declared in the object's own class are found; inherited ones throw.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static int storageState()
	{
		Storage screen = Game.getMenuScreen();
		return screen == null ? -1 : (Integer) get(screen, "state");
	}

	static OptionMenu menu()
	{
		return Game.getMenu();
	}

	static byte[] record(int id) throws Exception
	{
		// Opens the existing store without creating it, and closes it even when the read throws.
		RecordStore store = RecordStore.openRecordStore("", false);
		try
		{
			return store.getRecord(id);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	/** The phone's screen as the game last painted it, as 0xRRGGBB pixels. */
	static int[] screen()
	{
		Image image = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] pixels = new int[176 * 208];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
		// getRGB includes alpha in the top byte; it is cleared so pixels compare as 0xRRGGBB.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] &= 0xffffff;
		return pixels;
	}

	static int count(int[] pixels, int rgb)
	{
		return count(pixels, rgb, 0, 0, 176, 208);
	}

	/** Pixels of the colour given in the rectangle from (x0, y0) to (x1, y1), exclusive. */
	static int count(int[] pixels, int rgb, int x0, int y0, int x1, int y1)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (pixels[y * 176 + x] == rgb)
					n++;
		return n;
	}

	/** Picks English, answers the sound prompt with the key given, skips the intro and opens the main menu. */
	static void toMainMenu(int answer)
	{
		boot();
		// Fire takes the language list's first row.
		press(FIRE);
		waitFor("the sound prompt", () -> storageState() == 2, 2000);
		press(answer);
		waitFor("the intro", () -> storageState() == 3, 2000);
		// Fire skips each intro screen until the menu background (7) or title (8) shows; one more
		// opens the menu.
		while (storageState() != 7 && storageState() != 8)
			press(FIRE);
		press(FIRE);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 3000);
	}

	/** Moves the menu's selection to the row given, then chooses it. */
	static void choose(int row)
	{
		// At most eight steps; if the row isn't reached, fire picks whatever is selected.
		for (int i = 0; i < 8 && menu().selectedIndex != row; i++)
			press(menu().selectedIndex < row ? DOWN : UP);
		press(FIRE);
	}

	/** From the main menu: sets the game options' rounds, time and difficulty rows to the choices given. */
	static void gameOptions(int... choices)
	{
		// Options, then its first row: game options, menu 5.
		choose(2);
		choose(0);
		for (int row = 0; row < choices.length; row++)
		{
			while (menu().selectedIndex != row)
				press(DOWN);
			// Right cycles a row's value, so each choice must be one the row offers.
			while (menu().getOptionValue(5, row) != choices[row])
				press(RIGHT);
		}
		// Two backs: out of game options to Options, then to the main menu.
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
	}

	/** Lets the main menu's idle time run out, which shows the title, then opens the menu anew. */
	static void idleToTitleAndBack()
	{
		set(Game.getMenuScreen(), "nextActionTime", 0L);
		// A next action time of 0 has passed, so the idle wait ends at its next check.
		waitFor("the title", () -> storageState() == 8, 2000);
		press(FIRE);
		waitFor("the main menu", () -> storageState() == 10 && menu().currentMenu == 1, 3000);
	}

	/** The clip the sound chip holds while it plays, or null. */
	static byte[] playing()
	{
		Object sound = get(SoundPlayer.class, "player");
		// player is null while nothing plays.
		return sound == null ? null : (byte[]) get(sound, "data");
	}

	static byte[] clip(int n)
	{
		return ((byte[][]) get(SoundPlayer.class, "clips"))[n];
	}

	/** From the main menu: Play, the mode, the character at the cursor, then the fight's first frame. */
	static BattleScene startFight(int mode)
	{
		choose(0);
		choose(mode);
		waitFor("character select", () -> storageState() == 11, 2000);
		press(FIRE);
		// State 4 and on: the round intro, with both fighters loaded.
		waitFor("the fight", () -> Game.getBattleScene() != null && BattleScene.getState() >= 4, 10000);
		return Game.getBattleScene();
	}

	static void waitForBattle(String what, int state, long millis)
	{
		waitFor(what, () -> Game.getBattleScene() != null && BattleScene.getState() == state, millis);
	}

	/** Waits for the round to start and the fighters to be free to move. */
	static void waitForFight()
	{
		waitForBattle("the fight to start", 10, 10000);
	}

	/** Walks off the stage edge behind the player. */
	static void ringOut()
	{
		// Left stays down until state 5, the ring out.
		GameCore.instance.keyPressed(LEFT);
		waitForBattle("the ring out", 5, 15000);
		GameCore.instance.keyReleased(LEFT);
	}

	static String message()
	{
		return (String) get(Game.getBattleScene(), "statusMessage");
	}

	static Fighter player()
	{
		return (Fighter) get(Game.getBattleScene(), "carA");
	}

	static Fighter opponent()
	{
		return (Fighter) get(Game.getBattleScene(), "carB");
	}

	/** Pixel distance between the fighters. */
	static int distance()
	{
		// Positions count 256 to a pixel; >> 8 gives whole pixels.
		return Math.abs(opponent().posX - player().posX) >> 8;
	}

	/** In guard, or taking a hit on it. */
	static boolean guarding(Fighter fighter)
	{
		return fighter.currentState == fighter.guardState || fighter.currentState == fighter.blockReactionState;
	}

	/**
	 * Walks in and punches until the round ends, or fails after the time given. The opponent is
	 * left one point, so the first punch that lands wins the round before the agent can take it.
	 */
	static void knockOut(long millis)
	{
		opponent().hitPoints = 1;
		int wins = player().roundsWon;
		long end = System.currentTimeMillis() + millis;
		// States 10 and 11 are the round in play; any other ends the loop.
		while (BattleScene.getState() == 10 || BattleScene.getState() == 11)
		{
			if (System.currentTimeMillis() > end)
				fail("no knock-out");
			// 34 pixels is taken as punch reach.
			if (distance() > 34)
				hold(RIGHT, 120);
			else
				press(PUNCH);
		}
		// The round ended without a win for the player, so the opponent took it.
		if (player().roundsWon == wins)
			fail("the opponent won the round");
	}
}
