/*
 * Runs the game's front end on a 176 by 208 screen: intro logo slides, a language list, a sound
 * on/off prompt, a blinking title screen, the option menus, character select and a 20-place
 * high-score list. Each call to run() replays every tick that is due, at a fixed 1000/24 ms step,
 * and hands each tick to the update method for the current state. paint() draws that same state,
 * so both switch on the integer set through setScreen. Menu navigation goes through one shared
 * static OptionMenu, whose entry numbers and option values tie the screens to the record store.
 * Settings, the language choice and the ranking are kept in numbered records that the record
 * helpers open and close on each call; readRecord opens without creating, so initStore has to run
 * first.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class Storage implements CommandListener {

    /**
     * Set to true by run() and tested by its tick loop.
     */
    private boolean running;
    /**
     * Handle that each record helper reopens and closes before returning, so between calls it
     * refers to a closed store.
     */
    private static RecordStore recordStore;
    /**
     * Deadline in ms shared by several screens. During intro slides, -1 means a slide is still
     * revealing, and any other value is the time the next slide may start. In menus it is the idle
     * deadline after which updateMenu returns to the title screen.
     */
    private long nextActionTime;

    /**
     * The screen currently being displayed.
     * Use {@link #setScreen(int)} to change this value.
     */
    private int state;

    /**
     * Whether to repaint the screen on the next frame.
     */
    private static boolean needsRedraw;

    /**
     * Time in ms after which the title caption blinking toggles.
     */
    private long blinkTime;

    /**
     * First value: the next time in ms that the tick() method must be called.
     * Second value: the tick interval in ms.
     */
    private long nextTickTime;
    private int tickInterval;
    /**
     * One menu object shared by every screen and static helper; its currentMenu and selectedIndex
     * decide what FIRE and the back code do.
     */
    private static OptionMenu menu;

    /**
     * Set to null by startFight, then reloaded by enterMenu when null and by showMainMenu each
     * time.
     */
    private Image background;
    private Image splashText;

    /**
     * Menu background with the splash text drawn on it.
     */
    private Image backBuffer;

    /**
     * Portrait grid loaded by loadCharacters; the highlight in drawCharacterSelect assumes cells
     * 28 px wide and 25 px tall, four per row.
     */
    private Image characterSheet;
    /**
     * Character index from 0 to 7: 0 to 3 form the top row and 4 to 7 the bottom row. It indexes
     * characterNames and is passed to Game.initCharacterOrder.
     */
    private int selection;

    /**
     * When true, FIRE on main menu entry 1 jumps to entry 11 instead of the normal action, and the
     * flag is cleared.
     */
    private static boolean confirmPending;
    /**
     * Image that drawSlide last animated; comparing by reference against it detects a new slide
     * and restarts the counters.
     */
    private Image cachedImage;
    /**
     * Image revealed by drawSlide for intro states 3, 5, 6 and 7; in state 7 it is the composed
     * backBuffer.
     */
    private Image transitionImage;

    /**
     * Flips every 750 ms on the title screen; the prompt text is drawn only in the on phase.
     */
    private boolean blinkOn;
    /**
     * Incremented once per tick by intro states 3, 5, 6 and 7; drawSlide treats it as the current
     * animation frame.
     */
    private int frameCounter;
    /**
     * Frame up to which drawSlide has already drawn, so each paint adds only the strip columns
     * revealed since the last one.
     */
    private int animPosition;
    /**
     * Makes the next paint fill the screen white and return before drawing the state; needsRedraw
     * is left set, so the following paint draws the screen in full.
     */
    private boolean clearPending;
	/**
	 * Per option slot of records 1, 2 and 3, the value each choice stands for: rounds, seconds
	 * (-1 no limit) and difficulty pace, then the on/off flags.
	 */
	private static int[][] lookupTable = {
		{ 1, 2, 3, 4, 5 },
		{ 10, 20, 30, 40, 50, 60, -1 },
		{ 4, 6, 8, 11 },
		{ 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 },
		{ 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }
	};
	private TextField nameField;
	/**
	 * Created in showNameForm; commandAction tells the two commands apart by reference.
	 */
	private Command okCommand;
	private Command cancelCommand;

	/**
	 * Indexed by selection in drawCharacterSelect, so it needs eight entries to match selection
	 * values 0 to 7.
	 */
	public static String[] characterNames;

    /**
     * Constructor.
     */
    public Storage() {
        initialize();
    }

    /**
     * Initializes the application to a state where it can
     * be run and shut down.
     */
    private void initialize() {
        // Resets the key write and read positions together, so no leftover key is read on the
        // first tick.
        Game.keyWriteIndex = 0;
        Game.keyReadIndex  = 0;
        // State 0 has no update step in run(), so nothing moves until resume() or loadIntro()
        // changes the state.
        setScreen(0);

        // The instance is discarded.
        new Random();

        Game.initResources();

        // Swap the soft keys
        if (Game.fixedLayout) {
            int temp = Game.leftSoftKey;
            Game.leftSoftKey = Game.rightSoftKey;
            Game.rightSoftKey = temp;
        }

        // The language list is added before any texts are loaded so that state 1 has a menu to
        // show; its order must match the cases in loadLanguage.
        menu = Game.getMenu();
		String languages[] = {"English", "Français", "Italiano", "Deutsch", "Español", "Português"};
		menu.addEntry(null, languages);

        // Make sure that some paint() method gets called.
        markDirty();

        // Integer division gives 41 ms, about 24.4 ticks per second.
        tickInterval = 1000 / 24;
    }

    private void initMenus() {
        // Rebuilds every entry from the texts loaded at the time of the call, so it must run after
        // loadLanguage for labels to be in the chosen language.
        menu.clearEntries();

        GameCore.getText(0).equals("1");
        characterNames = new String[] { "AKIRA", "JEFFRY", "KAGE", "", "", "WOLF", "JACKY", "SARAH" };

        String characterProfiles[][] = {
            { "", GameCore.getText(91), "25", GameCore.getText(89), GameCore.getText(92), GameCore.getText(85), GameCore.getText(93) },
            { "Jeffry McWild", GameCore.getText(94), "36", GameCore.getText(89), GameCore.getText(95), GameCore.getText(86), GameCore.getText(96) },
            { "Kage Maru", GameCore.getText(91), "21", GameCore.getText(89), GameCore.getText(97), GameCore.getText(87), GameCore.getText(98) },
            { "", GameCore.getText(99), "18", GameCore.getText(90), GameCore.getText(100), GameCore.getText(85), GameCore.getText(101) },
            { "",GameCore.getText(102), "53", GameCore.getText(89), GameCore.getText(103), GameCore.getText(87), GameCore.getText(104) },
            { "Wolf Hawkfield", GameCore.getText(105), "27", GameCore.getText(89), GameCore.getText(106), GameCore.getText(85), GameCore.getText(107) },
            { "Jacky Bryant", GameCore.getText(108), "22", GameCore.getText(89), GameCore.getText(109), GameCore.getText(86), GameCore.getText(110) },
            { "Sarah Bryant", GameCore.getText(108), "20", GameCore.getText(90), GameCore.getText(111), GameCore.getText(88), GameCore.getText(112) }
        };

        String languages[] = {"English", "Français", "Italiano", "Deutsch", "Español", "Português"};
        String mainMenuItems[] = { GameCore.getText(24), GameCore.getText(25), GameCore.getText(26), GameCore.getText(27), GameCore.getText(28), GameCore.getText(29) };
        String modeItems[] = { GameCore.getText(30), GameCore.getText(31), GameCore.getText(32), GameCore.getText(33) };
        String rankingText[] = { GameCore.getText(115) };
        String optionsItems[] = { GameCore.getText(38), GameCore.getText(39) };
        // Three rows: count, time and pace. The option index chosen in each row is what record 1
        // stores, and lookupTable turns it into a value. For example, the last time option (text
        // 43) is index 6, which maps to -1.
        String gameOptionRows[][] = { 
            {
                GameCore.getText(40), "1", "2", "3", "4", "5",
            },
            {
                GameCore.getText(41), "10" + GameCore.getText(42), "20" + GameCore.getText(42), "30" + GameCore.getText(42), "40" + GameCore.getText(42), "50" + GameCore.getText(42), "60" + GameCore.getText(42), GameCore.getText(43)
            },
            {
                GameCore.getText(44), GameCore.getText(45), GameCore.getText(46), GameCore.getText(47), GameCore.getText(48)
            }
        };

        String soundRows[][] = {
            {
                GameCore.getText(80), GameCore.getText(52), GameCore.getText(51)
            }
        };

        String infoItems[] = {
            GameCore.getText(54), GameCore.getText(56), GameCore.getText(55)
        };

        String version = Game.midlet.getAppProperty("MIDlet-Version");
        String howTo = GameCore.getText(60);
        String movesText = GameCore.getText(61);
        String controlsText = GameCore.getText(63);
        String versionText = GameCore.getText(64) + version + GameCore.getText(65);

        // The same two-item list serves entries 9, 10 and 18.
        String choices[] = {
            GameCore.getText(2), GameCore.getText(3)
        };
        String pauseItems[] = { GameCore.getText(67), GameCore.getText(39), GameCore.getText(68) };

        // Entry numbers used elsewhere follow the order of these calls, counting from 0: 1 is the
        // main menu, 2 the mode list, 4 the options list, 5 the game option rows, 6 the sound row,
        // 7 the info list and 17 the pause list.
        menu.addEntry(GameCore.getText(113), languages);
        menu.addEntry(GameCore.getText(70), mainMenuItems);
        menu.addEntry(GameCore.getText(24), modeItems);
        menu.addEntry(GameCore.getText(25), rankingText);
        menu.addEntry(GameCore.getText(26), optionsItems);
        menu.addEntry(GameCore.getText(38), gameOptionRows);
        menu.addEntryWithFlag(GameCore.getText(39), soundRows, true);
        menu.addEntry(GameCore.getText(27), infoItems);
        menu.addEntry(GameCore.getText(28), versionText);
        menu.addEntry(GameCore.getText(71), choices);
        menu.addEntry(GameCore.getText(72), choices);
        menu.addEntry(GameCore.getText(53), GameCore.getText(59));
        menu.addEntry(GameCore.getText(57), GameCore.getText(58));

        menu.addEntry(null, "");
        menu.addEntry(GameCore.getText(25), "");
        menu.addEntry("", "");
        menu.addEntry("", "");
        menu.addEntry(GameCore.getText(73), pauseItems);
        menu.addEntry(GameCore.getText(74), choices);
        menu.addEntry("", "");
        menu.addEntry(GameCore.getText(54), howTo);
        menu.addEntry(GameCore.getText(56), movesText);
        menu.addEntry(GameCore.getText(55), controlsText);
        // Each transition is (menu, selected index, target entry). FIRE looks these up with
        // findTransition, and only when none matches does defaultAction or dispatch handle the
        // item. For example, (1, 2, 4) makes main menu item 2 open the options list.
        menu.addTransition(1, 2, 4);
        menu.addTransition(1, 3, 7);
        menu.addTransition(1, 4, 8);
        menu.addTransition(1, 5, 9);
        menu.addTransition(4, 0, 5);
        menu.addTransition(4, 1, 6);
        menu.addTransition(4, 2, -2);
        menu.addTransition(2, 4, -2);
        menu.addTransition(17, 3, 10);
        menu.addTransition(3, 2, -2);
        menu.addTransition(17, 1, 6);
        menu.addTransition(17, 2, 10);
        menu.addTransition(7, 0, 20);
        menu.addTransition(7, 1, 21);
        menu.addTransition(7, 2, 22);
        menu.addTransition(7, 3, -2);
    }

    /**
     * Index is the position in the language list, and each case loads the text file with the
     * matching suffix. An index outside 0 to 5 loads nothing.
     */
    private static void loadLanguage(int index) {
        if (Game.multiLanguage) {
            switch (index) {
                case 0:
                    GameCore.loadTexts("/texts_en.dat");
                    break;
                case 1:
                	GameCore.loadTexts("/texts_fr.dat");
                	break;
                case 2:
                	GameCore.loadTexts("/texts_it.dat");
                    break;
                case 3:
                	GameCore.loadTexts("/texts_de.dat");
                    break;
                case 4:
                	GameCore.loadTexts("/texts_es.dat");
                    break;
                case 5:
                	GameCore.loadTexts("/texts_pt.dat");
                    break;
            }
        } else  {
            switch (index) {
                case 0:
                    GameCore.loadTexts("");
                    break;
                case 1:
                    GameCore.loadTexts("");
                    break;
                case 2:
                    GameCore.loadTexts("");
                    break;
                case 3:
                    GameCore.loadTexts("");
                    break;
                case 4:
                    GameCore.loadTexts("");
                    break;
                case 5:
                    GameCore.loadTexts("");
                    break;
            }
        }

    }

    /**
     * With several languages it opens the language list in state 1; otherwise it loads texts
     * directly and jumps to the sound prompt in state 2.
     */
    public final void resume() {
        if (Game.multiLanguage) {
            menu.goToEntry(0);
            setScreen(1);
        } else {
        	GameCore.loadTexts("");
			setScreen(2);
        }
    }

    /*
     * CONSTRUCTION
     */

    public final void loadIntro() {
        // Blanks the screen white on the first paint, before any slide strips are drawn.
        clearPending = true;

        // A deadline of 0 has always passed, so the startTransition below fires at once. It moves
        // to state 3 with its image and sets the deadline to -1 so the slide starts revealing.
        nextActionTime = 0;

        loadRecords();

        startTransition(3, "/vfm_sega.png");

        {
            final byte[] readResource2 = ResourceLoader.readResource("/vfm_menubg.png");
            background = Image.createImage(readResource2, 0, readResource2.length);
        }
        {
            final byte[] readResource3 = ResourceLoader.readResource("/splash_text.png");
            splashText = Image.createImage(readResource3, 0, readResource3.length);
        }
        // Composed once here and slid in by state 7 as the final intro screen. Anchor 20 is
        // TOP|LEFT; anchor 36 is BOTTOM|LEFT at y 208, so the splash sits on the bottom edge.
        backBuffer = Image.createImage(background.getWidth(), background.getHeight());
		final Graphics graphics = backBuffer.getGraphics();
		graphics.drawImage(background, 0, 0, 20);
		graphics.drawImage(splashText, 0, 208, 36);
    }

    public final void enterMenu() {
        loadRecords();

        Game.loadOptions();
        Game.playSound(0);

        // Ask for a name on a new high score
        if (Game.getMode() == 1
        		&& isNewRecord(Game.getStage())) {
        	showNameForm();
        } else if (Game.getMode() == 0 && Game.getStage() >= 8) {
        	showMainMenu();
        	menu.goToEntry(12);
        } else {
            if (background == null) {
                final byte[] readResource2 = ResourceLoader.readResource("/vfm_menubg.png");
                background = Image.createImage(readResource2, 0, readResource2.length);
            }
            if (splashText == null) {
                final byte[] readResource3 = ResourceLoader.readResource("/splash_text.png");
                splashText = Image.createImage(readResource3, 0, readResource3.length);
            }
            setScreen(8);
        }
        // Drops both slide images; a later drawSlide call sees a new image and restarts its
        // counters.
        cachedImage = null;
        transitionImage = null;
        // Resets the mode to -1 so that a later enterMenu, such as the idle timeout, takes the
        // title branch instead of repeating the score or stage check.
        Game.setMode(-1);
        blinkTime = System.currentTimeMillis();

        // 20s timeout
        nextActionTime = System.currentTimeMillis() + 20000;
    }

    public final void showMainMenu() {
        backBuffer = null;
        // Switches to the menu state before the slow loading below; setScreen also clears input
        // and resets the tick clock.
        setScreen(10);

        GameCore.showLoadingScreen();

        initMenus();
        // Runs after initMenus, which cleared and rebuilt the entries, so the saved option values
        // land on the new entries.
        loadRecords();

        Game.loadOptions();

        Game.playSound(0);

        {
            final byte[] readResource2 = ResourceLoader.readResource("/vfm_menubg.png");
            background = Image.createImage(readResource2, 0, readResource2.length);
        }
        {
            final byte[] readResource3 = ResourceLoader.readResource("/splash_text.png");
            splashText = Image.createImage(readResource3, 0, readResource3.length);
        }
        {
            final byte[] readResource4 = ResourceLoader.readResource("/vfm_tbup.png");
            menu.upArrowImage = Image.createImage(readResource4, 0, readResource4.length);
        }
        {
            final byte[] readResource5 = ResourceLoader.readResource("/vfm_tbdown.png");
            menu.downArrowImage = Image.createImage(readResource5, 0, readResource5.length);
        }
        menu.setAutoHeight(true);
        // The panel is 168 by 120 px on the 176 px wide screen; paint centres it horizontally.
        menu.setSize(168, 120);
        menu.goToEntry(1);

        // 45s timeout
        nextActionTime = System.currentTimeMillis() + 45000;
        // Clears the key codes so that the key which opened the menu is not handled again by
        // updateMenu on the next tick.
        Game.inputCode = 0;
        Game.currentKey = 0;
        GameCore.instance.lastFrameTime = System.currentTimeMillis();
    }

    public final void loadCharacters() {
        setScreen(11);
        {
            final byte[] readResource6 = ResourceLoader.readResource("/vfm_characters.png");
            characterSheet = Image.createImage(readResource6, 0, readResource6.length);
        }
        menu.showEntry(13, false);
    }

    private void startFight() {
        // State 0 stops this class's per-tick updates while the fight runs.
        setScreen(0);
        GameCore.state = 100;
        Game.initCharacterOrder(selection);
        // Drops the menu images before the fight screen loads; enterMenu reloads background and
        // splashText when they are null.
        background = null;
        characterSheet = null;
        Game.switchScreen(10);
    }
    
    /*
     * CONTROLS
     */

    private void updateMenu() {
        // A pressed key is handled only when Game.tryAcquire(120, 2) returns true; otherwise the
        // whole tick is skipped, including the idle check.
        if (Game.inputCode != 0) {
            if (!(Game.tryAcquire(120, 2))) {
                return;
            }
        }

        final int currentMenu = menu.currentMenu;

        // Any key pushes the idle deadline 45 s ahead. Only on entries 1, 2 and 4 does reaching it
        // send the player back to the title screen.
        if (Game.inputCode != 0) {
            nextActionTime = System.currentTimeMillis() + 45000;
        } else if (System.currentTimeMillis() >= nextActionTime && (currentMenu == 1 || currentMenu == 2 || currentMenu == 4)) {
            // If no key was pressed, force back to title screen
            enterMenu();
        }

        switch (Game.inputCode) {
            case 1: // UP
                menu.scrollUp();
                break;
            case 2: // LEFT
                previousOption();
                break;
            case 5: // RIGHT
                nextOption();
                break;
            case 6: // DOWN
                menu.scrollDown();
                break;
            case 8: // FIRE
            case 53: // KEY_NUM5
                Game.inputCode = 0;

                // Steps the option first, so FIRE on a row of choices advances it the same way
                // RIGHT does.
                nextOption();

                // The transition is looked up after nextOption, but defaultAction gets the menu
                // number captured before the key was handled.
                if (menu.findTransition(menu.currentMenu, menu.selectedIndex) == -1) {
                    defaultAction(currentMenu);
                    break;
                }
                menu.activateSelected();
                break;
            // Before leaving, code 12345 saves game options (entry 5) to record 1 or sound options
            // (entry 6) to record 2, so changes are kept. It then goes back, except on the main
            // menu, where it opens entry 9.
            case 12345:
                Game.inputCode = 0;
                switch (currentMenu) {
                case 5: {
                    // The buffer is sized from the stored record, so one option value per existing
                    // byte is written; each value is cast to a byte.
                    final byte[] array = new byte[getRecordSize(1)];
                    for (int i = 0; i < array.length; ++i) {
                        array[i] = (byte)menu.getOptionValue(5, i);
                    }
                    writeRecord(1, array);
                    break;
                }
                case 6: {
                    final byte[] array = new byte[getRecordSize(2)];
                    for (int i = 0; i < array.length; ++i) {
                        array[i] = (byte)menu.getOptionValue(6, i);
                    }
                    writeRecord(2, array);
                    break;
                }
                }
                if (menu.currentMenu != 1) {
                    menu.pointerMode = false;
                    goBack();
                    break;
                }
                menu.goToEntry(9);
                break;
        }
    }

    private void defaultAction(int currentMenu) {
        switch (currentMenu) {
        case 0:
            // On entry 0 only item 6 acts; it goes back.
            if (menu.selectedIndex == 6) {
                goBack();
            }
            break;
        case 1:
            if (confirmPending) {
                menu.goToEntry(11);
                confirmPending = false;
                break;
            }
            if (menu.selectedIndex == 1) {
                showRanking();
                break;
            }
            menu.goToEntry(2);
            break;
        case 2:
            // The selected row 0 to 3 becomes the game mode with the same number.
            switch (menu.selectedIndex) {
            case 0:
                Game.setMode(0);
                break;
            case 1:
                Game.setMode(1);
                break;
            case 2:
                Game.setMode(2);
                break;
            case 3:
                Game.setMode(3);
                break;
            }
            loadCharacters();
            GameCore.instance.lastFrameTime = System.currentTimeMillis();
            break;
        case 3:
            if (menu.selectedIndex == 0) {
                showRanking();
            }
            if (menu.selectedIndex == 1) {
                goBack();
            }
            break;
        case 5:
            // Row 3 comes after the three option rows; choosing it saves them to record 1 and goes
            // back, while other rows do nothing here.
            if (menu.selectedIndex == 3) {
                final byte[] array = new byte[getRecordSize(1)];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = (byte)menu.getOptionValue(5, i);
                }
                writeRecord(1, array);
                goBack();
                break;
            }
            break;
        case 6:
            saveSoundOptions();
            break;
        case 9:
            // Item 0 of entry 9 stops the game core; any other item goes back.
            if (menu.selectedIndex == 0) {
                GameCore.stop();
                break;
            }
            goBack();
            break;
        case 11:
            // Entry 11 shows the mode list with item 2 selected.
            menu.showEntry(2, false);
            menu.setSelectedIndex(2);
            break;
        case 12:
            enterMenu();
            break;
        case 19:
            // Item 4 of entry 19 saves that entry's option values to record 3 and goes back.
            if (menu.selectedIndex == 4) {
                final byte[] array = new byte[getRecordSize(3)];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = (byte)menu.getOptionValue(19, i);
                }
                writeRecord(3, array);
                goBack();
                break;
            }
            break;
        }
    }


    private void updateSelect() {
        if (Game.inputCode != 0) {
            if (!(Game.tryAcquire(120, 2))) {
                return;
            }
        }

        if (Game.inputCode != 0) {
            needsRedraw = true;
        }

        switch (Game.inputCode) {
            case 1:
                // UP and DOWN both switch rows by adding or subtracting 4; for example, 6 becomes
                // 2 and 2 becomes 6.
                selection = (selection < 4 ? selection + 4 : selection - 4);
                break;
            case 2:
                // Rotate through characters
                if (selection > -1) {
                    // LEFT and RIGHT wrap across all eight cells, so LEFT from 0 gives 7 and RIGHT
                    // from 7 gives 0.
                    selection = (selection == 0 ? 7 : selection - 1);
                }
                break;
            case 5:
                // Rotate through characters
                if (selection > -1) {
                    selection = (selection == 7 ? 0 : selection + 1);
                }
                break;
            case 6:
                selection = (selection > 3 ? selection - 4 : selection + 4);
                break;
            case 8: // FIRE
            case 53: // KEY_NUM5
                Game.inputCode = 0;
                menu.setAutoHeight(true);
                startFight();
                break;
            // Code 12345 returns to the mode list: the menu history is reset to just the main
            // menu, the menu state is restored, the idle deadline is set 45 s ahead and the
            // selection starts at 0 again.
            case 12345:
                Game.inputCode = 0;
                menu.setSize(168, 120);
                menu.setAutoHeight(true);
                menu.clearHistory();
                menu.pushHistory(1);
                menu.showEntry(2, false);
                setScreen(10);
                nextActionTime = System.currentTimeMillis() + 45000;
                selection = 0;
        }
    }

    /**
     * Per-tick logic for the states that run() does not give their own method: 1 language list, 2
     * sound prompt, 3, 5, 6 and 7 intro slides, 8 title screen.
     */
    private void updateScreen() {
        switch (state) {
        case 1:
            if (Game.inputCode != 0) {
                if (Game.tryAcquire(120, 2) == false) {
                    return;
                }
            }
            if (Game.inputCode == 1) {
                menu.scrollUp();
                break;
            }
            if (Game.inputCode == 6) {
                menu.scrollDown();
                break;
            }
            if (Game.inputCode != 8 && Game.inputCode != 53) {
                break;
            }
            // Record 7 keeps the chosen language index, and the texts for it load before the sound
            // prompt appears.
            writeRecord(7, new byte[] { (byte)menu.selectedIndex });
            loadLanguage(menu.selectedIndex);
            setScreen(2);
            break;
        case 2:
            // Only FIRE or key 5 (sound on) and code 12345 (sound off) leave the prompt; any other
            // key keeps waiting.
            if (Game.inputCode != 8 && Game.inputCode != 53) {
                if (Game.inputCode != 12345) {
                    break;
                }
                final byte[] record = readRecord(2);
                final byte[] soundOptions = menu.getOptionValues(6);
                lookupTable[4][soundOptions[1]] = 0;
                // Byte 0 of record 2 is the first sound slot: 0 means off and 1 means on.
                record[0] = 0;
                soundOptions[1] = 0;
                writeRecord(2, record);
            }
            else {
                final byte[] array = readRecord(2);
                array[0] = 1;
                final byte[] soundOptions = menu.getOptionValues(6);
                lookupTable[4][soundOptions[1]] = 1;
                soundOptions[1] = 1;
                writeRecord(2, array);
            }
            // Either answer starts the intro slides.
            loadIntro();
            break;
        case 3:
            // Each intro tick advances the slide frame. startTransition moves on once the slide
            // has finished and its extra second has passed, or at once on FIRE.
            ++frameCounter;
            startTransition(5, "/vfm_logo.png");
            break;
        case 5:
            ++frameCounter;
            startTransition(6, "/vfm_southend.png");
            break;
        case 6:
            ++frameCounter;
            startTransition(7, "/vfm_menubg.png");
            break;
        case 7:
            ++frameCounter;
            // While the last slide reveals, the deadline is -1 and cannot fire. Once it is done,
            // one second later the title screen opens; any key before that opens the main menu
            // directly.
            if (nextActionTime != -1 && System.currentTimeMillis() >= nextActionTime) {
                enterMenu();
            } else if (Game.inputCode != 0) {
                showMainMenu();
            }
            break;
        case 8: // Wait for any input
            // This checks currentKey rather than inputCode, so any held key leaves the title
            // screen.
            if (Game.currentKey != 0) {
                showMainMenu();
            }
            break;
        }
    }

    /*
     * GRAPHICS
     */

    public final void paint(final Graphics g) {
        if (clearPending) {
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 208);
            clearPending = false;
            return;
        }
        switch (state) {
        case 1:
            if (menu.getPendingRedraw() != 0) {
                g.setColor(12634064);
                g.fillRect(0, 0, 176, 208);
                menu.itemFont = Game.mediumBoldFont;
                menu.selectedFont = Game.mediumBoldFont;
                // Height is 17 px plus one font height and 2 px per item; with a 14 px font and 6
                // items that gives 17 + 16 * 6 = 113.
                menu.setSize(menu.width, 17 + (Game.mediumBoldFont.getHeight() + 2) * menu.itemCount);
                // Centres the menu on the screen centre (88, 104) and lifts it 3 px.
                menu.setOrigin(88 - (menu.width >> 1), 104 - (menu.getBottomY() >> 1) - 3);
                menu.paint(g);
                Game.drawSoftKeys(g, 0, -1);
                break;
            }
            break;
        case 2: {
            if (needsRedraw) {
                g.setColor(12634064);
                g.fillRect(0, 0, 176, 208);

                g.setColor(10528688);
                // Font.getFont(0, 1, 0) is the system face, bold style, medium size; the baseline
                // is pushed down by a fifth of the font height to sit near the vertical centre.
                g.setFont(Font.getFont(0, 1, 0));
                OptionMenu.drawText(g, GameCore.getText(78), 88, 104 + g.getFont().getHeight() / 5, Graphics.HCENTER | Graphics.BASELINE, 0xFFFFFF, 0x000000);

                String leftLabel = GameCore.getText(2);
                String rightLabel = GameCore.getText(3);
                if (Game.fixedLayout) {
                    String temp = leftLabel;
                    leftLabel = rightLabel;
                    rightLabel = temp;
                }
                // Labels sit in the bottom corners on a baseline at y 202, 4 px in from each side.
                OptionMenu.drawText(g, leftLabel, 4, 202, Graphics.LEFT | Graphics.BASELINE, 0xFFFFFF, 0x000000);
                OptionMenu.drawText(g, rightLabel, 172, 202, Graphics.RIGHT | Graphics.BASELINE, 0xFFFFFF, 0x000000);
            }
            break;
        }
        case 3: {
            // Slides are centred on the screen; states 3 and 6 reveal with direction 1 and states
            // 5 and 7 with direction 0, a strip 20 px wide and a 3-frame delay.
            drawSlide(g, transitionImage, 88 - (transitionImage.getWidth() >> 1), 104 - (transitionImage.getHeight() >> 1), 1, 20, 3);
            break;
        }
        case 5:
            drawSlide(g, transitionImage, 88 - (transitionImage.getWidth() >> 1), 104 - (transitionImage.getHeight() >> 1), 0, 20, 3);
            break;
        case 6:
            drawSlide(g, transitionImage, 88 - (transitionImage.getWidth() >> 1), 104 - (transitionImage.getHeight() >> 1), 1, 20, 3);
            break;
        case 7:
            // The final slide is the full-screen composed backBuffer, so it is drawn from the
            // corner.
            drawSlide(g, transitionImage, 0, 0, 0, 20, 3);
            break;
        case 8: {
            if (backBuffer != null) {
                backBuffer = null;
            }
            // A full redraw paints the title at once; otherwise the screen is repainted only when
            // the 750 ms blink time comes due.
            if (needsRedraw) {
                g.drawImage(background, 0, 0, 20);
                g.drawImage(splashText, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
            } else if (System.currentTimeMillis() >= blinkTime) {
                blinkOn = !blinkOn;
                blinkTime = System.currentTimeMillis() + 750;

                if (blinkOn) {
                    drawBackground(g);
                    g.drawImage(splashText, 0, 208, Graphics.LEFT | Graphics.BOTTOM);

                    g.setFont(Game.boldProportionalFont);
                    OptionMenu.drawText(g, GameCore.getText(147), 88, 156, Graphics.HCENTER | Graphics.BASELINE, 0xFFFF00, 0x000000);
                } else {
                    drawBackground(g);
                    g.drawImage(splashText, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            break;
        }
        case 10: {
            // The background and soft keys are redrawn only when the screen is dirty or the menu
            // reports -1; the menu itself paints every frame.
            if (needsRedraw || menu.getPendingRedraw() == -1) {
                drawBackground(g);

                menu.needsLayout = true;
                // Centres the panel horizontally and puts its bottom 20 px above the screen
                // bottom, leaving room for the soft keys.
                menu.setOrigin(88 - (menu.width >> 1), 208 - menu.getBottomY() - 20);
                // The version, ranking and three text page entries draw the soft keys with -1 as
                // the left label argument.
                if (menu.currentMenu == 8
                	|| menu.currentMenu == 14
                	|| menu.currentMenu == 20
                	|| menu.currentMenu == 21
                	|| menu.currentMenu == 22) {
                    Game.drawSoftKeys(g, -1, 1);
                } else {
                    Game.drawSoftKeys(g, 0, 1);
                }
            }
            menu.paint(g);
            break;
        }        
        case 11: { // Handle the character select menu.
            drawCharacterSelect(g);
            if (needsRedraw) {
                Game.drawSoftKeys(g, 0, 1);
            }
            break;
        }
        }
        // Cleared after each paint that reaches the state switch; the clearPending path returns
        // before this, so the next paint still draws in full.
        needsRedraw = false;
    }

    /**
     * Get an entry from a string whose entries are each terminated by a '\0' character.
     * The entries are reached by iteration, so direct access to an index isn't possible.
     * @param n Index of the entry.
     * @param str String to fetch from.
     * @return String entry.
     */
    private static String getEntry(final int n, final String str) {
        // Walks the separators n times. For "A\0B\0" with n = 1: index starts at 1, start becomes
        // 2, index becomes 3, and the result is "B". There must be at least n + 1 terminated
        // entries, or indexOf returns -1 and substring throws.
        int start = 0;
        int index = str.indexOf(0);
        for (int i = 0; i < n; ++i) {
            start = index + 1;
            index = str.indexOf(0, start);
        }
        return str.substring(start, index);
    }

    private static boolean isNewRecord(final int score) {
        // The ranking record is 20 name and score pairs, so entry 39 is the score in last place; a
        // score counts only if it beats that one.
        final String ranking = new String(readRecord(5));
        if (score > Integer.parseInt(getEntry(39, ranking))) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the whole ranking string with the new pair inserted before the first lower score.
     * With the default scores 19 down to 0, a score of 5 first beats 4 at pair 15 and goes there.
     */
    private static void saveScore(final String name, final int score) {
        final String ranking = new String(readRecord(5));
        if (score <= Integer.parseInt(getEntry(39, ranking))) {
            return;
        }
        String s = "";
        int n = 0;
        for (int i = 0; i < 20; ++i) {
            // n turns to 1 after the insertion, so the name is inserted at most once.
            if (n == 0 && score > Integer.parseInt(getEntry((i << 1) + 1, ranking))) {
                s = s + name + '\0' + String.valueOf(score) + '\0';
                n = 1;
                // An insertion at the last pair ends the loop before the old last pair is copied,
                // which drops it.
                if (i == 19) {
                    break;
                }
                // Record 6 is set to 1 when the new score takes first place.
                if (i == 0) {
                    writeRecord(6, new byte[] { 1 });
                }
            }
            // Each old pair is copied after any insertion, so pairs after the new one move down
            // one place.
            s = s + getEntry(i << 1, ranking) + '\0' + getEntry((i << 1) + 1, ranking) + '\0';
        }
        writeRecord(5, s.getBytes());
    }

    private static void showRanking() {
        final byte[] readRecord = readRecord(5);
        final String string = new String(readRecord);
        final String[][] array = new String[20][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new String[2];
            // Ranks 1 to 9 get a leading space so they line up with 10 to 20.
            if (i < 9) {
                array[i][0] = " " + (i + 1) + "." + " " + getEntry(i << 1, string);
            }
            else {
                array[i][0] = "" + (i + 1) + "." + " " + getEntry(i << 1, string);
            }
            array[i][1] = getEntry((i << 1) + 1, string);
            // A score of exactly 1 gets text 22 appended; every other score gets text 23.
            if (Integer.parseInt(array[i][1]) == 1) {
            	array[i][1] += GameCore.getText(22);
            }
            else {
            	array[i][1] += GameCore.getText(23);
            }
        }
        // The ranking opens in entry 14 with pointer mode on, and the 20 rows are given to it as
        // options.
        menu.goToEntry(14);
        menu.pointerMode = true;
        menu.setOptions(array);
    }

    private static void goBack() {
        menu.goBack();
    }

    private static void previousOption() {
        // The sound handler runs only when the menu reports that the option changed.
        if (menu.previousOption()) {
            handleSoundOption();
        }
    }

    private static void nextOption() {
        if (menu.nextOption()) {
            handleSoundOption();
        }
    }

    /**
     * Handle the sound options menu.
     *
     * @return False if the sound options menu handled the item, true otherwise.
     */
    private static boolean handleSoundOption() {
        // Returns false when row 0 or a missing selection (-1) on entry 6 was handled, and true
        // otherwise; row 1 mirrors its choice and still returns true.
        if (menu.currentMenu == 6) {
            if (menu.selectedIndex == 1) {
                final byte[] optionValues = menu.getOptionValues(6);
                // Row 1 copies its choice into sound slot 1: any nonzero option stores 1 and
                // option 0 stores 0.
                if (menu.getSelectedOption() != 0) {
                    optionValues[1] = 1;
                } else {
                    optionValues[1] = 0;
                }
            }
            if (menu.selectedIndex == -1) {
                return false;
            }
            if (menu.selectedIndex == 0) {
                // Row 0 turns sound on only for option 1. Turning it on reloads the game options
                // and replays the sound; any other option stops it.
                Settings.soundOn = (menu.getSelectedOption() == 1);
                final byte[] gameOptions = menu.getOptionValues(5);
                final byte[] soundOptions = menu.getOptionValues(6);

                if (menu.getSelectedOption() != 0) {
                    lookupTable[gameOptions.length + 1][soundOptions[1]] = 1;
                    Game.loadOptions();
                    Game.replaySound();
                }
                else {
                    lookupTable[gameOptions.length + 1][soundOptions[1]] = 0;
                    Game.stopSound();
                }
                return false;
            }
        }
        return true;
    }

    private static void saveSoundOptions() {
        // Runs the sound handler first so the sound values are current, then saves them to record
        // 2 and goes back only when item 2 is selected.
        handleSoundOption();
        if (menu.selectedIndex != 2) {
            return;
        }
        final byte[] array = new byte[getRecordSize(2)];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte)menu.getOptionValue(6, i);
        }
        writeRecord(2, array);
        goBack();
    }

    private void drawBackground(final Graphics graphics) {
        // When no background image is loaded, the screen is filled with a solid colour instead.
        if (background != null) {
            graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setColor(5935822);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    public static void markDirty() {
        // paint reads this flag and clears it at the end of each paint that draws a state.
        needsRedraw = true;
    }

    private void drawCharacterSelect(final Graphics g) {
        // The screen is composed in full only when dirty; key handling in updateSelect marks it
        // dirty on each accepted key.
        if (needsRedraw == false) {
            return;
        }
        // Background is set to null only for this call, so drawBackground uses the plain fill, and
        // then restored for the screens that follow.
        Image tempImage = background;
        background = null;
        drawBackground(g);

        background = tempImage;

        menu.setAutoHeight(true);
        // First panel: a title bar 3 px from the top showing the selected name, drawn in pointer
        // mode.
        menu.setOrigin(88 - (menu.width >> 1), 3);
        menu.setSize(168, Game.boldProportionalFont.getHeight() + 4);
        menu.title = characterNames[selection];
        menu.needsLayout = true;
        menu.pointerMode = true;
        menu.paint(g);
        menu.pointerMode = false;
        // Second panel: the title is cleared and the text emptied, and the panel is sized to the
        // portrait sheet plus 4 px, with its bottom 20 px above the screen bottom.
        menu.setAutoHeight(false);
        menu.title = null;
        menu.setText("");
        menu.setSize(168, characterSheet.getHeight() + 4);
        menu.setOrigin(88 - (menu.width >> 1), 208 - menu.getBottomY() - 20);
        menu.needsLayout = true;
        menu.paint(g);

        // The sheet is centred in the second panel, 2 px below its midpoint.
        g.drawImage(characterSheet, 88, menu.originY + (menu.getBottomY() >> 1) + 2, Graphics.HCENTER | Graphics.VCENTER);

        // For example, selection 6 gives row 1 and column 2, so the frame sits 2 * 28 + 1 px right
        // of the sheet's left edge and 25 px lower than row 0.
        final int row = selection >> 2;
        final int column = selection - (row << 2);
        final int frameX = 88 - (characterSheet.getWidth() >> 1) + column * 28 + 1;
        final int frameY = 15 + menu.originY + row * 25 + (menu.getBottomY() >> 1) - 37;
        // Two nested rectangles: a grey 25 by 22 outline with a white 23 by 20 one inside it.
        g.setColor(10066329);
        g.drawRect(frameX, frameY, 25, 22);
        g.setColor(16777215);
        g.drawRect(frameX + 1, frameY + 1, 23, 20);
    }

    /**
     * Switch to the next intro screen once the wait time has passed
     * or FIRE was pressed.
     */
    private void startTransition(final int nextScreen, final String imagePath) {
        // FIRE also sets clearPending, so the partly revealed slide is wiped white before the next
        // one starts revealing.
        if ((nextActionTime != -1 && System.currentTimeMillis() >= nextActionTime) || Game.inputCode == 8) {
            if (Game.inputCode == 8) {
                clearPending = true;
            }
            setScreen(nextScreen);
            // The last intro screen uses the backBuffer composed in loadIntro, and imagePath is
            // ignored there.
            if (state == 7) {
                transitionImage = backBuffer;
            } else {
                transitionImage = loadImage(imagePath);
            }
            // Setting the deadline to -1 lets drawSlide animate the new image.
            nextActionTime = -1;
        }
    }

    /**
     * Reveals the image in vertical strips stripWidth px wide, each starting stripDelay frames
     * after the one before. Each call clips to and draws only the columns that became visible
     * between animPosition and frameCounter.
     */
    private void drawSlide(final Graphics g, final Image cachedImage, final int x, final int y, final int direction, final int stripWidth, final int stripDelay) {
        if (nextActionTime != -1) {
            return;
        }
        if (cachedImage != this.cachedImage) {
            // A new image restarts the animation with animPosition at 0 and frameCounter at 1, so
            // the first column of strip 0 shows at once.
            frameCounter = (animPosition = 0);
            ++frameCounter;
            this.cachedImage = cachedImage;
        }
        if (animPosition < frameCounter) {
            final int width = cachedImage.getWidth();
            for (int i = width / stripWidth; i >= 0; --i) {
                final int stripX = i * stripWidth;
                // Strip i starts i * stripDelay frames late, and this call covers frameCounter -
                // animPosition new columns. For example, at frame 10 after 9, strip 2 reveals
                // columns 4 to 5 with a delay of 3.
                int revealFrom = animPosition - i * stripDelay;
                int revealTo = revealFrom + frameCounter - animPosition;
                if (revealFrom < 0) {
                    revealFrom = 0;
                }
                if (revealTo > stripWidth) {
                    revealTo = stripWidth;
                }
                // The last strip can be narrower: with a width of 176 and strips of 20, strip 8
                // starts at 160 and is cut to 16 px.
                if (stripX + revealTo > width) {
                    revealTo = width - stripX;
                }
                if (revealTo <= revealFrom) {
                    continue;
                }
                if (direction == 0) {
                    // Direction 0 reveals left to right; direction 1 mirrors each strip's position
                    // from the image's right edge, so the reveal runs right to left.
                    g.setClip(x + stripX + revealFrom, 0, revealTo - revealFrom, 208);
                    g.drawImage(cachedImage, x, y, Graphics.LEFT | Graphics.TOP);
                }
                else {
                    g.setClip(x + cachedImage.getWidth() - (stripX + revealTo), 0, revealTo - revealFrom, 208);
                    g.drawImage(cachedImage, x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
            // The last strip finishes after stripWidth + stripDelay * (width / stripWidth) frames.
            // For a 176 px image that is 20 + 3 * 8 = 44. The next slide may then start one second
            // later.
            if (frameCounter > stripWidth + stripDelay * (width / stripWidth)) {
                nextActionTime = System.currentTimeMillis() + 1000;
            }
        }
        animPosition = frameCounter;
    }

    private static Image loadImage(final String s) {
        // Returns null for a null path or when the image cannot be created; the warning is only
        // printed.
        if (s != null) {
            try {
                return Image.createImage(s);
            } catch (Exception ex) {
                System.out.println("Warning: Image not found '" + s + "'");
            }
        }
        return null;
    }

	public static void loadRecords() {
		// Records 1, 2 and 3 fill the option values of entries 5, 6 and 19; buildTable's result is
		// not kept here.
		menu.setOptionValues(5, readRecord(1));
		menu.setOptionValues(6, readRecord(2));
		menu.setOptionValues(19, readRecord(3));
		buildTable();
	}

	/**
	 * Flattens the three option lists into one array, with each slot mapped through the
	 * lookupTable row at its flat position. The default game options {1, 2, 0} give 2, 30 and 4.
	 * Returns null if any list is missing.
	 */
	public static int[] buildTable() {
        final byte[] gameOptions = menu.getOptionValues(5);
        final byte[] soundOptions = menu.getOptionValues(6);
        final byte[] extraOptions = menu.getOptionValues(19);
        if (gameOptions == null || soundOptions == null || extraOptions == null) {
            return null;
        }
        final int[] array = new int[gameOptions.length + soundOptions.length + extraOptions.length];
        for (int i = 0; i < gameOptions.length; ++i) {
            array[i] = lookupTable[i][gameOptions[i]];
        }
        for (int j = 0; j < soundOptions.length; ++j) {
            array[j + gameOptions.length] = lookupTable[j + gameOptions.length][soundOptions[j]];
        }
        for (int k = 0; k < extraOptions.length; ++k) {
            array[k + gameOptions.length + soundOptions.length] = lookupTable[k + gameOptions.length + soundOptions.length][extraOptions[k]];
        }
        return array;
	}

	/**
	 * Key handler returning a value to its caller: -1 when nothing needs doing or the key was
	 * rejected by tryAcquire, 3 for item 0 of entry 10, the selected index on entries 17 and 18,
	 * and 0 for code 12345 on entry 17.
	 */
	public static int dispatch(final int n) {
        if (n != 0) {
            if (!(Game.tryAcquire(120, 2))) {
                return -1;
            }
        }
        final int currentMenu = menu.currentMenu;
        switch (n) {
            case 1: // UP
                menu.scrollUp();
                break;
            case 2: // LEFT
            	previousOption();
                break;
            case 5: // RIGHT
            	nextOption();
                break;
            case 6: // DOWN
                menu.scrollDown();
                break;
            case 8: // FIRE
            case 53: // KEY_NUM5
            	// As in updateMenu, FIRE first steps the option, then falls back to the per-entry
            	// handling below when no transition matches.
            	nextOption();
                if (menu.findTransition(menu.currentMenu, menu.selectedIndex) == -1) {
                    int n2 = -1;
                    switch (currentMenu) {
                        case 1:
                        case 2: {
                            goBack();
                            break;
                        }
                        case 6: {
                            saveSoundOptions();
                            break;
                        }
                        case 10: {
                            if (menu.selectedIndex == 0) {
                                n2 = 3;
                                break;
                            }
                            goBack();
                            break;
                        }
                        case 17: {
                            if (menu.selectedIndex == 0) {
                                // Choosing item 0 on entry 17 clears the menu history before the
                                // index is returned.
                                menu.clearHistory();
                            }
                            return menu.selectedIndex;
                        }
                        case 18: {
                            return menu.selectedIndex;
                        }
                        case 19: {
                            if (menu.selectedIndex == 4) {
                                final byte[] array = new byte[getRecordSize(3)];
                                for (int i = 0; i < array.length; ++i) {
                                    array[i] = (byte)menu.getOptionValue(19, i);
                                }
                                writeRecord(3, array);
                                goBack();
                                break;
                            }
                            break;
                        }
                    }
                    return n2;
                }
                menu.activateSelected();
                break;
            case 12345:
                // Code 12345 does nothing on entry 18, clears history and returns 0 on entry 17,
                // and goes back anywhere else.
                if (menu.currentMenu != 18) {
                    if (menu.currentMenu == 17) {
                        menu.clearHistory();
                        return 0;
                    }
                    goBack();
                    break;
                }
                break;
        }
        return -1;
    }
    
    /**
     * Set the current screen, clear the pending input
     * and restart the tick timer.
     *
     * @param state The new screen to use
     */
    private final void setScreen(final int state) {
        this.state = state;

        needsRedraw = true;

        Game.clearInput();

        // Restarting the tick clock at the current time makes run()'s loop end after the tick that
        // switched state, instead of replaying ticks that were missed before the switch.
        nextTickTime = System.currentTimeMillis();
    }

    /**
     * Main application loop.
     * Runs the ticks that are due and calls the update
     * method of the currently active screen.
     */
    public final void run() {
        long currentTime;
        running = true;
        currentTime = System.currentTimeMillis();

        // Catch-up loop: if 100 ms have passed since nextTickTime, ticks run for offsets 0, 41 and
        // 82 ms, so three updates are handled in one call.
        while (running && nextTickTime <= currentTime) {
            tick();
            switch (state) {
            case 11:
                updateSelect();
                break;
            case 10:
                updateMenu();
                break;
            // State 0 gets only the key-read advance from tick().
            case 0:
                break;
            default:
                updateScreen();
                break;
            }
            nextTickTime += tickInterval;
        }
    }

    /**
     * Perform operations that should run every tick.
     */
    private static void tick() {
        // Advances the key read position once per tick, before the state's update reads the input.
        Game.advanceKeyRead();
    }

    /**
     * Returns false only when the store was empty and has just been filled with the defaults; it
     * returns true when records already exist and also when opening or writing fails.
     */
    public static boolean initStore() {
        try {
            recordStore = RecordStore.openRecordStore("", true);

            if (recordStore.getNumRecords() == 0) {
                final byte[][] initialRecords = defaultRecords();
                int n = 0;
                while (n < initialRecords.length) {
                    // A new store gives its first added record ID 1, so these seven defaults
                    // become records 1 to 7 in this order.
                    recordStore.addRecord(initialRecords[n], 0, initialRecords[n].length);
                    ++n;
                }
                recordStore.closeRecordStore();
                return false;
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
        return true;
    }

    private static byte[] readRecord(final int n) {
        try {
            // Returns null on any failure, such as a store that is missing or a record ID that
            // does not exist.
            recordStore = RecordStore.openRecordStore("", false);
            final byte[] record = recordStore.getRecord(n);
            recordStore.closeRecordStore();
            return record;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static void writeRecord(final int n, final byte[] array) {
        try {
            recordStore = RecordStore.openRecordStore("", false);
            // Failures are ignored, so a write that fails leaves the old record as it was, with no
            // signal to the caller.
            recordStore.setRecord(n, array, 0, array.length);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    private static int getRecordSize(final int n) {
        try {
            int recordSize = 0;
            recordStore = RecordStore.openRecordStore("", false);
            recordSize = recordStore.getRecordSize(n);
            recordStore.closeRecordStore();
            return recordSize;
        }
        catch (Exception ex) {
            // -1 signals failure to open the store or read the size.
            return -1;
        }
    }

    private static byte[][] defaultRecords() {
        final byte[][] array = new byte[7][];
        int i = 0;
        array[0] = new byte[3];
        // Record 1 holds game option indexes {1, 2, 0}; through lookupTable these mean 2, 30 and
        // 4.
        array[0][0] = 1;
        array[0][1] = 2;
        array[0][2] = 0;
        // i counts slots already used, so indexes such as 3 - i resolve to 0 to 3 while the
        // written numbers give each slot's position in the 11-slot flat table from buildTable.
        i += array[0].length;
        array[1] = new byte[4];
        array[1][3 - i] = 0;
        array[1][4 - i] = 0;
        array[1][5 - i] = 1;
        array[1][6 - i] = 1;
        i += array[1].length;
        array[2] = new byte[4];
        array[2][7 - i] = 0;
        array[2][8 - i] = 0;
        array[2][9 - i] = 0;
        array[2][10 - i] = 0;
        // Record 4 starts with no bytes.
        array[3] = new byte[0];
        String ranking = "";
        // Twenty "CPU" pairs with scores 19 down to 0, already in the descending order that
        // saveScore and isNewRecord expect.
        for (int score = 19; score >= 0; score--) {
            ranking = ranking + "CPU" + '\0' + score + '\0';
        }
        array[4] = ranking.getBytes();
        // Record 6 is the one-byte flag set when a score takes first place; record 7 holds the
        // language index, starting at 0.
        array[5] = new byte[1];
        array[5][0] = 0;
        array[6] = new byte[1];
        array[6][0] = 0;
        return array;
    }

    /**
     * Create and show the name entry form.
     */
    private void showNameForm() {
    	// State 0 stops per-tick updates while the form is shown.
    	setScreen(0);
    	okCommand = new Command(GameCore.getText(36), Command.ITEM, 0);
    	cancelCommand = new Command(GameCore.getText(37), Command.ITEM, 0);
    	Form form = new Form(GameCore.getText(35));
    	// The name is limited to 4 characters of any kind.
    	nameField = new TextField(GameCore.getText(35), "", 4, TextField.ANY);
    	form.append(nameField);
    	form.addCommand(okCommand);
    	form.addCommand(cancelCommand);
    	Display.getDisplay(Game.midlet).setCurrent(form);
    	form.setCommandListener(this);
    }

    /**
     * The name entry screen commands handler.
     * Stores the name and moves user to the ranking screen.
     */
	public final void commandAction(Command cmd, Displayable arg1) {
		// OK with an empty name does nothing, so the form stays up.
		if (cmd == okCommand) {
			if (!nameField.getString().equals("")) {
				saveScore(nameField.getString(), Game.getStage());
				// The main menu is rebuilt first, because showRanking moves within it; then the
				// display returns to the game engine.
				showMainMenu();
				showRanking();
				Display.getDisplay(Game.midlet).setCurrent(Game.engine);
			}
		} else if (cmd == cancelCommand) {
			showMainMenu();
			showRanking();
			Display.getDisplay(Game.midlet).setCurrent(Game.engine);
		}
	}
}
