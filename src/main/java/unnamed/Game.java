/*
 * Holds the program's shared static state and helpers: fonts, one shared option menu, soft-key and
 * progress drawing, the character order and a ten-slot ring buffer of key codes. Key events enter
 * through pushKey and releaseKey, and frame code drains them one at a time with advanceKeyRead or
 * updateInput, which turn each raw code into inputCode. tryAcquire gates key repeat, and each
 * pushKey restarts its count. switchScreen creates and drops menuScreen and battleScene as the
 * active screen changes.
 */
package unnamed;

import common.Main;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static state: fonts, the shared menu, the key ring buffer, key repeat timing and the
 * active screen objects.
 */
public final class Game
{

    /**
     * pushKey and releaseKey rewrite this code to 53, so it is read back exactly like the 5 key,
     * as inputCode 8.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static boolean fixedLayout;
    public static boolean multiLanguage;
    public static GameCore engine;
    public static Main midlet;
    private static int mode;
    private static int stage;
    /**
     * Index 0 is the player's pick and indexes 1 to 8 a fixed sequence; initCharacterOrder must
     * run before getPlayerCharacter or getCharacterOrder is used.
     */
    private static int[] characterOrder;
    private static OptionMenu menu;
    private static int activeScreen;
    public static Font largeProportionalFont;
    public static Font boldProportionalFont;
    public static Font plainProportionalFont;
    public static Font smallBoldProportionalFont;
    public static Font largeBoldFont;
    public static Font mediumBoldFont;
    public static Font smallBoldFont;
    public static Font largeBoldItalicFont;
    public static Fighter activeFighter;

    /**
     * One horizontal strip of 12 by 12 pixel icons; drawSoftKeys picks icon n at x offset n * 12.
     */
    private static Image softkeysImage;
    /**
     * keyWriteIndex is the slot of the newest entry and keyReadIndex the slot last consumed; equal
     * indexes mean nothing is unread.
     */
    public static int[] keyBuffer = new int[10];
    public static int keyReadIndex;
    public static int keyWriteIndex;
    public static int currentKey;
    /**
     * Set by advanceKeyRead: fixed small codes for 2, 4, 5, 6 and 8, the raw code for 1, 3, 7, 9,
     * * and #, 12345 for the right soft key, 0 for a release entry, otherwise the canvas game
     * action.
     */
    public static int inputCode;
    public static int inputFlag;
    public static int playerSlot;
    public static int[] counters;
    /** 42 or 35 once per press of * or #, until the fight takes it. */
    public static int commandCode;
    private static int rateLimitCount;
    private static long rateLimitTime;
    private static Storage menuScreen;
    private static BattleScene battleScene;

    public static void initResources()
    {
        String s = "0";
        fixedLayout = s.equals("1");

        String s1 = GameCore.app.getAppProperty("ms-multiLang");
        multiLanguage = (s1 != null) && (s1.equals("1"));
        multiLanguage = true;

        softkeysImage = Image.createImage(ResourceLoader.readResource("/vfm_softkeys.png"), 0, ResourceLoader.readResource("/vfm_softkeys.png").length);

        // MIDP font constants: face 64 is proportional and 0 system, style 1 bold and 3 bold
        // italic, size 16 large, 0 medium and 8 small.
        largeProportionalFont = Font.getFont(64, 0, 16);
        boldProportionalFont = Font.getFont(64, 1, 0);
        plainProportionalFont = Font.getFont(64, 0, 0);
        smallBoldProportionalFont = Font.getFont(64, 1, 8);

        largeBoldFont = Font.getFont(0, 1, 16);
        mediumBoldFont = Font.getFont(0, 1, 0);
        smallBoldFont = Font.getFont(0, 1, 8);
        largeBoldItalicFont = Font.getFont(0, 3, 16);

        new Random();

        menu = new OptionMenu();
        menu.wrapSelection = true;
        menu.wrapScroll = false;

        menu.titleColor = 0xffffff;

        menu.itemColor = 12632256;
        menu.selectedColor = 0xffff00;
        menu.disabledColor = 0x303030;
        menu.setPadding(8, 0);
    }

    public static void playSound(int clip)
    {
    	SoundPlayer.play(clip);
    }

    public static void replaySound()
    {
    	SoundPlayer.replay();
    }

    public static void stopSound() {
    	SoundPlayer.stop();
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        Game.mode = mode;
    }

    public static int getStage() {
        return stage;
    }

    public static void setStage(int stage) {
        Game.stage = stage;
    }

    public static int getPlayerCharacter() {
        return characterOrder[0];
    }

    public static int[] getCharacterOrder() {
        return characterOrder;
    }

    public static void initCharacterOrder(int playerCharacter) {
        characterOrder = new int[9];
        characterOrder[0] = playerCharacter;

        characterOrder[1] = 6;
        characterOrder[2] = 1;
        characterOrder[3] = 7;
        characterOrder[4] = 2;
        characterOrder[5] = 3;
        characterOrder[6] = 5;
        characterOrder[7] = 4;
        characterOrder[8] = 0;
    }

    public static OptionMenu getMenu() {
        return menu;
    }

    public static void drawSoftKeys(Graphics g, int left, int right) {
        // -1 leaves that side blank. Icons sit at y 196, touching the bottom of the 208 pixel
        // screen; the left at x 4 and the right at x 160, 4 pixels from the 176 pixel edge.
        if (left != -1) {
    		drawSpriteFrame(g, softkeysImage, left*12, 0, 12, 12, 4, 196, Graphics.TOP | Graphics.LEFT);
        }
        if (right != -1) {
        	drawSpriteFrame(g, softkeysImage, right*12, 0, 12, 12, 160, 196, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawProgress(Graphics g, int progress, boolean showTitle)
    {
        if(showTitle)
        {
            g.setColor(13182);
            g.fillRect(0, 0, 176, 208);
            g.setFont(largeBoldItalicFont);
            OptionMenu.drawText(g, GameCore.getText(146), 88, 30, 65, 16777215, 0);
        }
        g.setColor(16777215);
        g.drawRect(8, 93, 159, 21);
        g.setColor(16777215);
        // progress runs from 0 to 256 and is scaled to the 156 pixel inner width: 128 gives 128 *
        // 156 >> 8 = 78 pixels, 256 gives the full 156.
        g.fillRect(10, 95, progress * 156 >> 8, 18);
    }

    /**
     * Consumes at most one queued key. The index moves before the slot is read, matching pushKey,
     * which advances before writing; with nothing queued, currentKey and inputCode keep their
     * values.
     */
    public static void advanceKeyRead() {
        if (keyReadIndex != keyWriteIndex) {
            keyReadIndex = keyReadIndex == keyBuffer.length - 1 ? 0 : keyReadIndex + 1;
            currentKey = keyBuffer[keyReadIndex];

            if ((currentKey == rightSoftKey) || (currentKey == -11)) {
                inputCode = 12345;
                return;
            }
            if(currentKey == -7)
            {
                inputCode = 12345;
                return;
            }
            if(currentKey == 0)
            {
                inputCode = 0;
                return;
            }
            if(currentKey == 50)
            {
                GameCanvas.getInstance();
                inputCode = 1;
                return;
            }
            if(currentKey == 52)
            {
                GameCanvas.getInstance();
                inputCode = 2;
                return;
            }
            if(currentKey == 53)
            {
                GameCanvas.getInstance();
                inputCode = 8;
                return;
            }
            if(currentKey == 54)
            {
                GameCanvas.getInstance();
                inputCode = 5;
                return;
            }
            if(currentKey == 56)
            {
                GameCanvas.getInstance();
                inputCode = 6;
                return;
            }
            if(currentKey == 49 || currentKey == 51 || currentKey == 55 || currentKey == 57 || currentKey == 35 || currentKey == 42)
            {
                inputCode = currentKey;
                return;
            }
            inputCode = GameCanvas.getInstance().getGameAction(currentKey);
        }
    }

    /**
     * Reads the next key as advanceKeyRead does; a newly read * or # also becomes commandCode.
     */
    public static void updateInput() {
        int readIndex = keyReadIndex;
        advanceKeyRead();
        // Comparing the saved index tells whether a key was actually read, so a * or # left in
        // currentKey from an earlier frame is not reported again.
        if (readIndex != keyReadIndex && (currentKey == 42 || currentKey == 35)) {
            commandCode = currentKey;
        }
    }

    /**
     * Empties the key queue and forgets the current key.
     */
    public static void clearInput() {
        inputCode = 0;
        currentKey = 0;
        keyWriteIndex = 0;
        keyReadIndex = 0;
        // Zeroing the slots matters because releaseKey compares against the slot at keyWriteIndex.
        for (int i = 0; i < keyBuffer.length; i++) {
            keyBuffer[i] = 0;
        }
    }

    public static void pushKey(int key) {
        // With 10 slots, index 9 wraps to 0.
        if (++keyWriteIndex == keyBuffer.length) {
            keyWriteIndex = 0;
        }

        if(key == leftSoftKey){
        	key = 53;
        }
        keyBuffer[keyWriteIndex] = key;
        resetRateLimit();
    }

    /**
     * Only a release of the newest entry counts: a 0 entry is appended after it, which
     * advanceKeyRead reads as inputCode 0. Releases of older keys are ignored.
     */
    public static void releaseKey(int key) {
        if(key == leftSoftKey){
        	key = 53;
        }
        if (key == keyBuffer[keyWriteIndex]) {
            if (++keyWriteIndex == keyBuffer.length) {
                keyWriteIndex = 0;
            }
            keyBuffer[keyWriteIndex] = 0;
        }
    }

    /**
     * Passes the first call after a key press, then refuses calls within delay ms of the last
     * accepted one, and passes later calls only once more than maxCount have been accepted.
     * Example with delay 100 and maxCount 3: the first call passes (count 1), calls at 100 and 200
     * ms fail (counts 2 and 3), and from 300 ms each call 100 ms apart passes.
     */
    public static boolean tryAcquire(int delay, int maxCount)
    {
        long currentTime = System.currentTimeMillis();

        if (currentTime < rateLimitTime && rateLimitCount != 0) {
            return false;
        }
        rateLimitTime = currentTime + delay;
        rateLimitCount++;
        if((rateLimitCount == 1) || (rateLimitCount > maxCount)){
        	return true;
        }
        return false;
    }

    private static void resetRateLimit() {
        rateLimitCount = 0;
    }

    /**
     * Shows the w by h part of img starting at (x, y) inside it by drawing the whole image at (px,
     * py) under a clip, assuming a top-left anchor, then resets the clip to the full screen.
     */
    public static void drawClippedImage(Graphics g, Image img, int x, int y, int w, int h, int px, int py, int a)
    {
    	g.setClip(px + x, py + y, w, h);
        g.drawImage(img, px, py, a);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Shifts the image left and up by the region offset under a destination clip. Example: regionX
     * 24 and width 12 draw the image at posX - 24 and show its columns 24 to 35.
     */
    public static void drawSpriteFrame(Graphics g, Image img, int regionX, int regionY, int width, int height, int posX, int posY, int anchor) {
    	g.setClip(posX, posY, width, height);
    	g.drawImage(img, posX - regionX, posY - regionY, anchor);
    	g.setClip(0, 0, 176, 208);
    }

    public static Storage getMenuScreen() {
        return menuScreen;
    }

    public static BattleScene getBattleScene() {
        return battleScene;
    }

    private static int getActiveScreen() {
        return activeScreen;
    }

    /**
     * Screens 0 to 4 drive the menu Storage object; 4 also sets mode 2 and loads the character
     * list. Screen 10 drops the menu and starts a new battle.
     */
    public static void switchScreen(int screen)
    {
        activeScreen = screen;

        // Screens below 10 share one Storage-backed screen, created on demand
        if (getActiveScreen() < 10 && menuScreen == null)
        {
            menuScreen = new Storage();
        }

        switch(activeScreen)
        {
            case 0:
                menuScreen.resume();
                break;
            case 1:
            	menuScreen.loadIntro();
                break;
            case 2:
            	menuScreen.enterMenu();
                break;
            case 3:
                menuScreen.showMainMenu();
                break;
            case 4:
            	setMode(2);
                menuScreen.showMainMenu();
                menuScreen.loadCharacters();
                break;
            case 10:
            	menuScreen = null;
                battleScene = new BattleScene();
                battleScene.startNewGame();
                break;
        }

        // Clean up based on state
        if (getActiveScreen() < 10 && battleScene != null) {
            battleScene = null;
        }

        // Resetting the frame time keeps GameCore.update from counting the time spent loading a
        // screen as a gap of more than 3 seconds, which would trigger a pause.
        GameCore.instance.lastFrameTime = System.currentTimeMillis();
    }

    public static void loadOptions()
    {
    	// Entries 4 and 5 of the stored table hold the sound and vibration switches; any nonzero
    	// value means on.
    	int[] options = Storage.buildTable();
        Settings.soundEnabled = options[4] != 0;
        Settings.vibrationEnabled = options[5] != 0;
    }

}
