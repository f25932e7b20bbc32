/*
 * Holds an image with an anchor offset; draw places it top-left so that (x, y) lands on that
 * anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite  
{
	private Image image;
	private int offsetX;
	private int offsetY;
	public short priority;
	
	public final void draw(Graphics g, int x, int y) 
	{
		g.drawImage(image, x - offsetX, y - offsetY, 20);
	}
}
