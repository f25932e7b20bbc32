/*
 * Supplies canvas behavior shared with GameCore: a fixed 176 by 208 size, one lazily created
 * instance used for key translation, sound commands routed through performAction, and getKeyMask,
 * which turns key codes into bit flags. Hiding the canvas raises the pause flags that GameCore's
 * loop acts on.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
{
	private static Canvas cachedInstance = null;
	public static boolean inputLocked;
	public static final Font[] fonts = {
			/*0*/Font.getFont(0, 0, 8),
			/*1*/Font.getFont(0, 0, 0),
			/*2*/Font.getFont(0, 0, 16)
	};
	public static final int[] keyCodeMap =
	{
	     -1, 0, -1, -1, -1, -2
	};
	public static int[] stateMasks =
	{
		1, 1, 1, 0
	};
	public static final int[] colorTable = {
			/*0*/2
			,/*1*/0xffffff
			,/*2*/1
			,/*3*/0xffffff
			,/*4*/0
			,/*5*/-1
			,/*6*/0
			,/*7*/-1
	};

	static {
		String[] digitKeys = {"2", "8", "4", "6", "1", "3", "7", "9"};
	}

	/**
	 * Creates one plain GameCanvas on first use and returns that same object afterwards;
	 * Game.advanceKeyRead uses it for getGameAction.
	 */
	public static final Canvas getInstance()
	{
		if (cachedInstance == null)
		{
			cachedInstance = new GameCanvas();
		}
		return cachedInstance;
	}

    /**
     * Action 0 loads clips, 1 stops sound, 2 replays and returns 1 on success, and 3 plays
     * clip. Any other action does nothing and returns 0.
     */
    public static int performAction(int action, int clip)
    {
        int result;

        switch(action)
        {
        case 1:  // Pause
        	SoundPlayer.stop();
            result = 0;
            break;
        case 2:  // Resume
            result = SoundPlayer.replay() ? 1 : 0;
            break;
        case 0:  // Initialize
            SoundPlayer.loadClips();
            result = 0;
            break;
        case 3:  // Play
        	SoundPlayer.play(clip);
            result = 0;
            break;
        default:
            result = 0;
            break;
        }
        return result;
    }


    public static int performAction(int action)
    {
        return performAction(action, 0);
    }

    /**
     * The flags make GameCore.run skip updates and call handlePause on its next pass; onHide stops
     * sound.
     */
    public void hideNotify()
    {
        GameCore.pauseDetected = true;
        GameCore.hidden = true;
        GameCore.instance.onHide();
    }

    public void showNotify()
    {
        // Only visibility is restored; pauseDetected stays set until handlePause clears it.
        GameCore.hidden = false;
    }


    /**
     * Each key gets its own bit: 2, 8, 4, 6 and 5 give 1, 2, 4, 8 and 16, the soft keys 64 and 128
     * (swapped when swapSoftKeys is set), 1, 3, 7 and 9 give 256 to 2048, * gives 4096 and #
     * 16384. Other codes fall back to the game action with the same direction and fire bits, and
     * anything unmapped gives 8192.
     */
    public final int getKeyMask(int keyCode)
    {
        if(keyCode == 53)
        {
            return 16;
        }
        if(keyCode == -6)
        {
            if(GameCore.swapSoftKeys)
            {
                return 128;
            } else
            {
                return 64;
            }
        }
        if(keyCode == -7)
        {
            if(GameCore.swapSoftKeys)
            {
                return 64;
            } else
            {
                return 128;
            }
        }
        if(keyCode == 50)
        {
            return 1;
        }
        if(keyCode == 56)
        {
            return 2;
        }
        if(keyCode == 52)
        {
            return 4;
        }
        if(keyCode == 54)
        {
            return 8;
        }
        if(keyCode == 49)
        {
            return 256;
        }
        if(keyCode == 51)
        {
            return 512;
        }
        if(keyCode == 55)
        {
            return 1024;
        }
        if(keyCode == 57)
        {
            return 2048;
        }
        if(keyCode == 42)
        {
            return 4096;
        }
        if(keyCode == 35)
        {
            return 16384;
        }

        switch(getGameAction(keyCode))
        {
        default:
            break;

        case UP:
            return 1;

        case LEFT:
            return 4;

        case DOWN:
            return 2;

        case RIGHT:
            return 8;

        case FIRE:
            return 16;
        }

        return 8192;
    }

	/**
	 * Matches the 176 by 208 clip resets used in Game.
	 */
	public int getWidth() {
		return 176;
	}
	public int getHeight() {
		return 208;
	}
	public void paint(Graphics g) {
	}
}
