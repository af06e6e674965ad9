/*
 * Runs the game as a MIDlet: the constructor records the instance and its Display, startApp builds
 * the GameScreen once, shows it and starts its thread, and destroyApp sets the screen's quit flag
 * before a 100 ms timer clears the display and calls notifyDestroyed.
 */
package galdevia;

import game.GameScreen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * GALDEVIA
 * 
 */
public class KFSMIDlet extends MIDlet {
	/**
	 * Set by the constructor so the static exitApp can reach the running MIDlet.
	 */
	private static KFSMIDlet instance;

	Display display;
	private GameScreen gameScreen; 

	public KFSMIDlet()
	{
		instance = this; 
		display = Display.getDisplay(this);
	}
	
	public void startApp() 
	{
		// Called again on every resume: the screen and its thread already run.
		if (gameScreen != null)
			return;
		gameScreen = GameScreen.initInstance(Display.getDisplay(this), this); 
		display.setCurrent(gameScreen);
		gameScreen.startThread();
	}
	
	public void pauseApp() 
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
		gameScreen.quitRequested = true;
		Timer timer = new Timer();
      timer.schedule(new TimerTask() {
				public void run() 
				{
						display.setCurrent(null);
						KFSMIDlet.this.notifyDestroyed();
				} 
      }, 100);
	} 
	
	public static void exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
