/*
 * Runs the program: the constructor shows the canvas and starts a thread whose loop handles
 * pauses, updates one frame and blocks until that frame is painted. The int state selects what
 * update and paint do: 0 runs startup once, 3 and 40 show a loading text, 4 is the pause screen,
 * and 10 and 100 drive whichever of the menu screen or battle scene Game holds. Key presses become
 * bit masks and, only in states 10 and 100, queued codes in Game. Hiding the canvas or a gap of
 * more than 3 seconds between frames triggers handlePause.
 */
package unnamed;

import common.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCore extends GameCanvas implements Runnable, CommandListener {
    private boolean needsResume;
    public static boolean pauseDetected;
    public static boolean running;
    public static boolean hidden;
    public long lastFrameTime;
    /**
     * Sound clip replayed when leaving the pause screen; -1 means none.
     */
    public static int pendingSound = -1;
    public static boolean enabled = true;
    public static Display display;
    public static Main app;
    public static GameCore instance;
    public static int frameCount;
    public static int state = -1;
    /**
     * State to return to when a key leaves the pause screen.
     */
    public static int savedState;
    /**
     * Set before repaint and cleared at the end of paint; waitForRepaint spins until it clears.
     */
    public static boolean repaintPending;
    public static boolean swapSoftKeys;
    private static int startCount;
    public static String[] texts;
    private static int keyState;
    /**
     * Bits of every key pressed since the last consumeKeyPress or clearKeys, while keyState holds
     * only keys still down.
     */
    public static int pressedKeys;
    public static int frameDelay;
    public static boolean muted;

    static {
        new Random();
    }

    public GameCore(Main midlet) {
        System.out.println("create framework engine");

        // Initialize the engine with access to the MIDlet
        app = midlet;
        instance = this;

        // Initialize Game class with engine and midlet
        Game.engine = this;
        Game.midlet = Main.instance;

        display = Display.getDisplay(midlet);
        display.setCurrent(this);

        // Start game loop thread
        Thread gameThread = new Thread(this);
        // The thread starts last, after instance, display and the Game links are set, since run
        // uses them.
        gameThread.start();
    }

    // Entry point after constructor
    public final void run() {
        running = true;
        // Start game loop
        state = 0;
        lastFrameTime = System.currentTimeMillis();

        // Creates the menu screen before the first frame; startGame then runs on that frame
        // because state is 0.
        Game.switchScreen(0);

        while (running) {
            long currentTime = System.currentTimeMillis();

            if(pauseDetected){
                handlePause();
            }

            // A hidden canvas skips both update and paint, but the loop keeps checking for pauses.
            if (!hidden) {
                try {
                    update();
                } catch (Exception e) {
                	e.printStackTrace();
                }
                waitForRepaint();
            }

            // Small sleep to balance CPU usage
            try {
                Thread.sleep(1);
            } catch (Exception e1) {
        		e1.printStackTrace();
            }
        }

        // Once stop clears running, sound stops and the MIDlet is torn down.
        GameCanvas.performAction(1);
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    private void update() {
        // Game update logic
        long currentTime = System.currentTimeMillis();
        // A gap of more than 3 seconds between frames is treated as an interruption
        if (!pauseDetected && state != 3 && state != 4) {
            pauseDetected = currentTime - lastFrameTime > 3000;
        }
        lastFrameTime = currentTime;
        // After a pause, replay is retried every frame until performAction(2) reports success with
        // 1.
        if (needsResume)
            needsResume = (GameCanvas.performAction(2) == 0);

        switch(state) {
        case 0:
            startGame();
            break;
        case 4:
            // Any key leaves the pause. The saved state returns, and a pending sound is replayed
            // unless pendingSound is -1.
            if(consumeKeyPress())
            {
                state = savedState;
                if (Game.getBattleScene() != null)
                    BattleScene.requestRedraw();
                if (pendingSound != -1)
                    GameCanvas.performAction(3, pendingSound);
            }
            break;
        case 100:
            if (Game.getMenuScreen() != null)
                Game.getMenuScreen().run();
            else if (Game.getBattleScene() != null && state != 4)
            {
                Game.getBattleScene().runFrameLoop();
            }
            break;
        case 10:
            if (Game.getMenuScreen() != null)
                Game.getMenuScreen().run();
            else if (Game.getBattleScene() != null)
                Game.getBattleScene().runFrameLoop();
        }
        frameCount++;
    }

    public final void paint(Graphics g){
        try {
	    switch (state) {
	    	case 4 :
	            fillScreen(g, 0);
	            // Centred at x 88, half of the 176 px width; 0x11 is HCENTER|TOP. y is (208 -
	            // lineHeights[0]) / 2, so a value of 16 gives y 96.
	            TextRenderer.drawString(0, g, texts[147], 88, (208 - TextRenderer.lineHeights[0]) >> 1, 0x11);
	    		break;
	    	case 3:
	    	case 40:
	            fillScreen(g, 0);
	            // texts stays null until loadTexts assigns it, so a fixed placeholder is drawn
	            // instead.
	            TextRenderer.drawString(0, g, texts == null ? "..." : texts[146], 88, (208 - TextRenderer.lineHeights[0]) >> 1, 0x11);
	            break;
	    	case 20:
	            fillScreen(g, 0);
	            TextRenderer.drawText(g, 2, (208 - TextRenderer.lineHeights[1]) >> 1);
	    		break;
	    	case 10:
	    		if (Game.getMenuScreen() != null)
	    			Game.getMenuScreen().paint(g);
	    		else if (Game.getBattleScene() != null)
	    			Game.getBattleScene().paint(g);
	    		break;
	    	case 100:
	    		if (Game.getMenuScreen() != null)
	    			Game.getMenuScreen().paint(g);
	    		else if (Game.getBattleScene() != null)
	    			Game.getBattleScene().paint(g);
	    		break;
	    	}
        } catch (Exception e) {
        }
    	repaintPending = false;
    }

    private void startGame()
    {
        // The loading text is painted before the slower steps below: sound clips, the record store
        // and saved options.
        showLoadingScreen();
        GameCanvas.performAction(0);
        String s;
        if ((s = getTrimmedAppProperty("ms-skPos")) != null) {
            // An ms-skPos value of 1 swaps the two soft keys in keyPressed, keyReleased and
            // getKeyMask.
            swapSoftKeys = s.equals("1");
        }

        loadRecord(0);

        Storage.initStore();
        Storage.loadRecords();
        Game.loadOptions();
        startCount++;
        // Every later frame goes to the menu screen or battle scene held by Game.
        state = 10;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    public static void showLoadingScreen() {
        // Shows the loading text for one paint, then restores the caller's state.
        int oldState = state;
        state = 3;
        waitForRepaint();
        state = oldState;
    }

    public final void commandAction(Command c, Displayable d) {
    }

    private static void loadRecord(int index)
    {
        try
        {
            RecordStore rs;
            // The store is created if absent. Record IDs start at 1, so index 0 reads record 1.
            if((rs = RecordStore.openRecordStore("TEMPLATE", true)).getNumRecords() > index)
            {
                byte recordData[] = rs.getRecord(index + 1);
                ByteArrayInputStream byteStream;
                DataInputStream dataStream = new DataInputStream(byteStream = new ByteArrayInputStream(recordData));

                if(index == 0)
                {
                    // The record starts with the start count and a boolean, which is read and
                    // discarded.
                    startCount = dataStream.readInt();
                    dataStream.readBoolean();
                }

                dataStream.close();
                byteStream.close();
            }
            rs.closeRecordStore();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    public static void loadTexts(String path) {
        try {
            InputStream in = instance.getClass().getResourceAsStream(path);
            DataInputStream din = new DataInputStream(in);

            // Format: an int count followed by that many UTF strings, indexed as getText uses
            // them.
            int count = din.readInt();
            texts = new String[count];

            for (int i = 0; i < texts.length; i++) {
                texts[i] = din.readUTF();
            }

            in.close();
            System.gc();

        } catch (Exception ex) {
        }
    }

    /**
     * Indexes past the end give a visible placeholder; texts must already be loaded and the index
     * non-negative.
     */
    public static String getText(int index) {
        if (index < texts.length) {
            return texts[index];
        } else {
            return "No text: " + index;
        }
    }

    private static String getTrimmedAppProperty(String key) {
        String value = app.getAppProperty(key);
        return value != null ? value.trim() : null;
    }

    private static boolean consumeKeyPress() {
        if (pressedKeys != 0) {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    private static void clearKeys() {
        pressedKeys = 0;
    }

    private static void resetKeys() {
        keyState = 0;
        try {
            // Releasing the newest queued key appends a 0 entry, so the reader next sees inputCode
            // 0 rather than the last pressed key.
            Game.releaseKey(Game.keyBuffer[Game.keyWriteIndex]);
        } catch (Exception e) {
        }
    }

    public synchronized final void keyPressed(int keyCode)
    {
        try
        {
            // Masks use the raw code; getKeyMask applies the soft-key swap itself.
            keyState |= getKeyMask(keyCode);
            pressedKeys |= getKeyMask(keyCode);
        }
        catch(Exception e) { }

        if (swapSoftKeys) {
            if (keyCode == -6) {
                keyCode = -7;
            } else if (keyCode == -7) {
                keyCode = -6;
            }
        }

        // Keys are queued only while a menu or battle runs, states 10 and 100.
        if (state == 10) {
            Game.pushKey(keyCode);
        }
        if (state == 100){
            Game.pushKey(keyCode);
        }
    }

    public synchronized final void keyReleased(int keyCode) {
        try {
            keyState &= ~getKeyMask(keyCode);
        } catch (Exception e) {
        }
        if (swapSoftKeys) {
            if (keyCode == -6) {
                keyCode = -7;
            } else if (keyCode == -7) {
                keyCode = -6;
            }
        }

        if (state == 10) {
            Game.releaseKey(keyCode);
        }
        if (state == 100){
            Game.releaseKey(keyCode);
        }
    }

    public static void waitForRepaint() {
    	repaintPending = true;
        instance.repaint();
        while (repaintPending)
        {
            // If another Displayable is current, paint will not be called, so waiting would never
            // end.
            if (Display.getDisplay(Main.instance).getCurrent() != instance)
                return;
            Thread.yield();
        }
    }

    public static void stop()
    {
        running = false;
    }

    public final void handlePause(){
        pauseDetected = false;
        clearKeys();
        resetKeys();
        // An existing pause is left in place; only key input is cleared.
        if(state == 4){
            return;
        }
        else{
            System.out.println("pause");
            GameCanvas.performAction(1);
            needsResume = true;
            // Only a battle in BattleScene states 10 or 2 switches to the pause screen; other
            // states just stop sound and wait for the resume retry.
            if (state == 100 && (BattleScene.getState() == 10 || BattleScene.getState() == 2)) {
                savedState = state;
                state = 4;
                Game.getBattleScene().requestTimerReset();
            }
            else if (Game.getMenuScreen() != null){
                // On a menu screen the pause only marks storage dirty.
                Storage.markDirty();
            }
        }
    }

    /**
     * Called from hideNotify; the replay happens in update once the canvas shows again.
     */
    public final void onHide(){
        GameCanvas.performAction(1);
        needsResume = true;
    }
}
