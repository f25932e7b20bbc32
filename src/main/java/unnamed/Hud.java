/*
 * Draws the fight HUD: a two-digit timer taken from a digit strip image, two health bars and two
 * rows of point dots. setMaxValues seeds the state, and update, called each tick, moves the bars
 * toward scaled hit points and records changed parts as bits in dirty. paint then draws the
 * flagged parts and clears dirty. In game mode 3, update also refills the second bar and can
 * restore the active fighter's hit points.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud
{
	public static Image numbersImage;
	
	public static int[] barFill = {0, 0};
	public static int[] digits = {0, 0};
	public static int[] dots = {0, 0};
	
	private static int hit = 0;
	/**
	 * Bit set of parts to redraw: 1 timer, 2 first bar, 4 second bar, 8 first dots, 0x10 second
	 * dots, 0x20 frame; -1 sets every bit.
	 */
	private static int dirty = 0x0;
	
	private static int maxDots = 0;
	
	 static 
	{ 
        try 
        {
            numbersImage = Image.createImage("/vf_numbers.png");
        } 
        catch (Exception e) 
        {
        	System.out.println("Failed loading: " + "/vf_numbers.png");
        }
    }
	
	public static void markDirty()
	{
		dirty = -1;
	}
	
	public static void setMaxValues(int hp0, int hp1, int dots_, int p0, int p1)
	{
		// Hit points are scaled from 0..68 to a 0..48 pixel bar, e.g. 34 becomes 24.
		barFill[0] = (hp0*48)/68;
		barFill[1] = (hp1*48)/68;
		
		maxDots = dots_;
		
		dots[0] = p0;
		dots[1] = p1;
		
		dirty = -1;
	}
	
	public static void update(int d0, int d1, int hp0, int hp1, int p0, int p1)
	{
		hp0 = (hp0*48)/68;
		hp1 = (hp1*48)/68;
		
		if (d0 != digits[0] || d1 != digits[1])
		{
			digits[0] = d0;
			digits[1] = d1;
			dirty |= 1;
		}
		
		// Bars drop 2 pixels per update, so a hit animates down over several frames instead of
		// jumping.
		if (barFill[0] > hp0 && barFill[0] > 0)
		{
			barFill[0] -= 2;
			dirty |= 2;
		}
		
		if (barFill[1] > hp1 && barFill[1] > 0)
		{
			barFill[1] -= 2;
			
			// Clamps so a 2-pixel step never goes below the target.
			if (barFill[1] < hp1)
				barFill[1] = hp1;
		}
		
		/*
		 * counter green as hp restores 
		 */
		if (BattleScene.gameMode == 3)
		{
			if (barFill[1] < hp1)
			{
				// Refills 3 pixels per update, capped at the 48-pixel bar width.
				barFill[1] += 3;
				
				if (barFill[1] > 48)
					barFill[1] = 48;
			}
			
			// In mode 3, once the p1 bar has matched its target for 12 straight updates and the
			// fighter is not ringed out, its hit points are set to 68 and the count restarts.
			if (barFill[1] == hp1)
			{
				hit++;
				
				if (hit > 11)
				{
					if (Game.activeFighter.currentState != Game.activeFighter.ringOutState)
					{
						Game.activeFighter.setHitPoints(68);
						hit=0;
					}
				}
			}
			else
			{
				hit = 0;
			}
			
		}
		
		if (dots[0] != p0)
		{
			dirty |= 0x8;
			dots[0] = p0;
		}
		
		if (dots[1] != p1)
		{
			dirty |= 0x10;
			dots[1] = p1;
		}
	}
	
	public static void paint(Graphics g, int color_, boolean right)
	{
		if (g == null)
			return;

		g.getClipWidth();
		dirty = -1;		
		if ((dirty & 0x20) != 0)
		{
			if (!right)
			{
				
			
			g.setColor(color_);
			g.fillRect(0, 0, 176, 32);
			
			g.setColor(0x333333);
			g.fillRect(77, 4, 21, 16);//timer frame
			
			g.setColor(0xDDDDDD);
			g.fillRect(78, 5, 21, 16);//timer frame
			
			g.setColor(0x333333);
			g.fillRect(25, 4, 49, 9);//p0 hp frame
			
			g.setColor(0xDDDDDD);
			g.fillRect(26, 5, 49, 9);//p0 hp frame
			
			g.setColor(0x333333);
			g.fillRect(101, 4, 49, 9);//p1 hp frame
			
			g.setColor(0xDDDDDD);
			g.fillRect(102, 5, 49, 9);//p1 hp frame
			}
			else
			{
			g.setColor(0x333333);
			g.fillRect(121, 4, 49, 9);//p1 hp frame
			
			g.setColor(0xDDDDDD);
			g.fillRect(122, 5, 49, 9);//p1 hp frame
			}
		}
		
		if ((dirty & 0x1) != 0 && !right)
		{
			g.setColor(0x818DB0);
			g.fillRect(78, 5, 20, 15);
			
			if (digits[0] > 9)
			{
				g.setClip(80, 5, 8, 14); 
				g.drawImage(numbersImage, 8, 5, 20);
				
				g.setClip(88, 5, 8, 14); 
		    	g.drawImage(numbersImage, 16, 5, 20);
			}
			else
			{
				g.setClip(80, 5, 8, 14); 
				// Each digit is 8 pixels wide in the strip, so shifting the image left by digit*8
				// under an 8-pixel clip shows only that digit; e.g. digit 3 draws the image at x
				// 56.
				g.drawImage(numbersImage, 80 - (digits[0]*8), 5, 20);
				
				g.setClip(88, 5, 8, 14); 
		    	g.drawImage(numbersImage, 88 - (digits[1]*8), 5, 20);
			}
	    	
	    	// Restores the full-screen clip so later fills are not cut to the digit cell.
	    	g.setClip(0, 0, 176, 208);
		}
		
		if ((dirty & 0x2) != 0 && !right)//p0 hp
		{
			int h = 8;
			
			g.setColor(0x00FF00);
			// The first bar's green part is right-aligned to end at x 74, and red fills the lost
			// width starting from x 26.
			g.fillRect((74-barFill[0]), 5, barFill[0], h);	
			
			g.setColor(0x007F00);
			g.fillRect((74-barFill[0]), 5, barFill[0], h/4);
			
			
			g.setColor(0xFF0000);
			g.fillRect(26, 5, 48 - barFill[0], h);
			
			g.setColor(0x7F0000);
			g.fillRect(26, 5, 48 - barFill[0], 3);
		}
		
		if ((dirty & 0x4) != 0 && !right)//p1 hp
		{
			int h = 8;
			
			g.setColor(0x00FF00);
			// The second bar grows rightward from x 102, and red fills what remains of the 48
			// pixels.
			g.fillRect(102, 5, barFill[1], h);
			
			g.setColor(0x007F00);
			g.fillRect(102, 5, barFill[1], h/4);
			
			
			g.setColor(0xFF0000);
			g.fillRect(102+(barFill[1]), 5, 48 - barFill[1], h);
			
			g.setColor(0x7F0000);
			g.fillRect(102+(barFill[1]), 5, 48 - barFill[1], 3);
		}else if ((dirty & 0x4) != 0 && right){
			// With right set, the second bar is drawn at x 122 to line up with the frame drawn
			// there.
			int h = 8;
			
			g.setColor(0x00FF00);
			g.fillRect(122, 5, barFill[1], h);
			
			g.setColor(0x007F00);
			g.fillRect(122, 5, barFill[1], h/4);
			
			
			g.setColor(0xFF0000);
			g.fillRect(122+(barFill[1]), 5, 48 - barFill[1], h);
			
			g.setColor(0x7F0000);
			g.fillRect(122+(barFill[1]), 5, 48 - barFill[1], 3);
		}
		
		if ((dirty & 0x8) != 0 && !right)
		{	
			// Earned points get filled dots and the rest, up to maxDots, get empty ones; this
			// first row steps left from x 69 by 10 pixels.
			for (int i = 0; i < maxDots; i++)
			{
				if (i < dots[0])
				{
					g.setColor(0x7F0000);
					g.fillRect(69-i*10, 16, 6, 6);
					
					g.setColor(0xFFA0A0);
					g.fillRect(69-i*10+1, 17, 5, 5);
					
					
					g.setColor(0xFF0000);
					g.fillRect(69-i*10+1, 17, 4, 4);
				}
				else
				{
					g.setColor(0x333333);
					g.fillRect(69-i*10, 16, 5, 5);
					
					g.setColor(0xDDDDDD);
					g.fillRect(69-i*10+1, 17, 5, 5);
					
					g.setColor(0x818DB0);
					g.fillRect(69-i*10+1, 17, 4, 4);
				}
			}
		}
		
		if ((dirty & 0x10) != 0 && !right)
		{	
			// Mirrors the first row, stepping right from x 101.
			for (int i = 0; i < maxDots; i++)
			{
				if (i < dots[1])
				{
					g.setColor(0x7F0000);
					g.fillRect(101+i*10, 16, 6, 6);
					
					g.setColor(0xFFA0A0);
					g.fillRect(101+i*10+1, 17, 5, 5);
					
					
					g.setColor(0xFF0000);
					g.fillRect(101+i*10+1, 17, 4, 4);
				}
				else
				{
					g.setColor(0x333333);
					g.fillRect(101+i*10, 16, 5, 5);
					
					g.setColor(0xDDDDDD);
					g.fillRect(101+i*10+1, 17, 5, 5);
					
					g.setColor(0x818DB0);
					g.fillRect(101+i*10+1, 17, 4, 4);
				}
			}
		}
		
		// Clears the pending bits once drawing is done.
		dirty = 0x0;
		
		
		
		
		
	}
	
}
