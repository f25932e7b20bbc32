package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text in the fonts of GameCanvas.fonts, chosen by their index. Text is drawn
 * in white, whatever colour the Graphics holds.
 */
public final class TextRenderer
{
	/** Line height of each font. */
	public static final int[] lineHeights = new int[GameCanvas.fonts.length];
	public static final int[] baselines = new int[GameCanvas.fonts.length];
	/** Width of the underline cursor, one character cell of each font. */
	public static final int[] underlineWidths = new int[GameCanvas.fonts.length];

	private static char[] text = new char[0];

	private static int textWidth;

	static
	{
		int[] digitChars = new int[] { 50, 51, 52, 53, 54, 55, 56, 57 };
		for (int i = 0; i < GameCanvas.fonts.length; i++)
		{
			lineHeights[i] = GameCanvas.fonts[i].getHeight();
			baselines[i] = GameCanvas.fonts[i].getBaselinePosition();
			underlineWidths[i] = GameCanvas.fonts[i].charWidth('_');
		}
	}

	public static void drawText(Graphics g, int x, int y)
	{
		// The text is trimmed, so leading and trailing spaces do not shift the measured underline
		// position.
		String s = new String(text);
		String str = s.trim();

		// horizontal offset of the underline
		int offset = measure(1, str, 0, textWidth);

		// set color to white
		g.setColor(16777215);

		// draw the string
		drawString(1, g, str, x, y, 20);

		// set color to red
		g.setColor(16711680);

		// draw a line under the string
		g.fillRect(offset + x, y + baselines[1], underlineWidths[1], 2);
	}

	public static void drawString(int font, Graphics g, String s, int x, int y, int anchor)
	{
		g.setFont(GameCanvas.fonts[font]);
		g.setColor(0xffffff);
		g.drawString(s, x, y, anchor);
	}

	/** Width of the first length characters of s from start. */
	public static int measure(int font, String s, int start, int length)
	{
		return GameCanvas.fonts[font].substringWidth(s, start, length);
	}
}
