package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text in the fonts of GameCanvas.fonts, chosen by their index. Text is drawn
 * in white, whatever colour the Graphics holds.
 */
public final class TextRenderer2
{
	/** Line height of each font. */
	public static final int[] widths = new int[GameCanvas.fonts.length];
	public static final int[] baselines = new int[GameCanvas.fonts.length];
	/** Width of the underline cursor, one character cell of each font. */
	public static final int[] underlineWidths = new int[GameCanvas.fonts.length];

	static
	{
		for (int i = 0; i < GameCanvas.fonts.length; i++)
		{
			widths[i] = GameCanvas.fonts[i].getHeight();
			baselines[i] = GameCanvas.fonts[i].getBaselinePosition();
			underlineWidths[i] = GameCanvas.fonts[i].charWidth('_');
		}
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
