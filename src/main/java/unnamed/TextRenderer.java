package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

	private static char[] text = new char[0];

	private static int textWidth;

	static
	{
		int[] digitChars = new int[] { 50, 51, 52, 53, 54, 55, 56, 57 };
	}

	public static void drawText(Graphics g, int x, int y)
	{
		// The text is trimmed, so leading and trailing spaces do not shift the measured underline
		// position.
		String s = new String(text);
		String str = s.trim();

		// horizontal offset of the underline
		int offset = TextRenderer2.measure(1, str, 0, textWidth);

		// set color to white
		g.setColor(16777215);

		// draw the string
		TextRenderer2.drawString(1, g, str, x, y, 20);

		// set color to red
		g.setColor(16711680);

		// draw a line under the string
		g.fillRect(offset + x, y + TextRenderer2.baselines[1], TextRenderer2.underlineWidths[1], 2);
	}
}
