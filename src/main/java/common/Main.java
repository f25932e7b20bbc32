/*
 * MIDlet entry point that builds the game engine on construction, flags a pause and notifies the
 * engine when paused, and clears the engine's running flag on destroy.
 */
package common;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCore;

public class Main extends MIDlet 
{
	public static Main instance;
	private GameCore engine;

	public Main() 
	{	
		instance = this;
		engine = new GameCore(this);
    }

    public void startApp() 
    { 
    	System.out.println("startapp");
    }

    public void pauseApp() 
    {
    	if (engine != null)
	    {    
	    	GameCore.pauseDetected = true;
	    	engine.onHide();
    	}
    	System.out.println("pause app");
    }

    public void destroyApp(boolean unconditional) 
    { 
    	GameCore.running = false;
    }
}
