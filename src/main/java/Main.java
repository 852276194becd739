import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet{
	/**
	 * Set in the constructor so other classes can reach the MIDlet through it, e.g. for
	 * getAppProperty and platformRequest.
	 */
	public static Main instance = null;
	public static GameCanvas canvas = null;
	public	Main()
	{
		instance = this;
		// Keys are angle strings, so a lookup must use String.valueOf of a multiple of 3 from 0 to
		// 90. Values are sine times 100000, so "30" maps to 50000 for 0.5.
		SineTable.sineTable = new Hashtable();
		SineTable.sineTable.put( String.valueOf( 0 ), new Integer( 0 ) );
		SineTable.sineTable.put( String.valueOf( 3 ), new Integer( 5236 ) );
		SineTable.sineTable.put( String.valueOf( 6 ), new Integer( 10453 ) );
		SineTable.sineTable.put( String.valueOf( 9 ), new Integer( 15643 ) );
		SineTable.sineTable.put( String.valueOf( 12 ), new Integer( 20791 ) );
		SineTable.sineTable.put( String.valueOf( 15 ), new Integer( 25882 ) );
		SineTable.sineTable.put( String.valueOf( 18 ), new Integer( 30902 ) );
		SineTable.sineTable.put( String.valueOf( 21 ), new Integer( 35837 ) );
		SineTable.sineTable.put( String.valueOf( 24 ), new Integer( 40674 ) );
		SineTable.sineTable.put( String.valueOf( 27 ), new Integer( 45400 ) );
		SineTable.sineTable.put( String.valueOf( 30 ), new Integer( 50000 ) );
		SineTable.sineTable.put( String.valueOf( 33 ), new Integer( 54464 ) );
		SineTable.sineTable.put( String.valueOf( 36 ), new Integer( 58779 ) );
		SineTable.sineTable.put( String.valueOf( 39 ), new Integer( 62932 ) );
		SineTable.sineTable.put( String.valueOf( 42 ), new Integer( 66913 ) );
		SineTable.sineTable.put( String.valueOf( 45 ), new Integer( 70711 ) );
		SineTable.sineTable.put( String.valueOf( 48 ), new Integer( 74314 ) );
		SineTable.sineTable.put( String.valueOf( 51 ), new Integer( 77715 ) );
		SineTable.sineTable.put( String.valueOf( 54 ), new Integer( 80902 ) );
		SineTable.sineTable.put( String.valueOf( 57 ), new Integer( 83867 ) );
		SineTable.sineTable.put( String.valueOf( 60 ), new Integer( 86603 ) );
		SineTable.sineTable.put( String.valueOf( 63 ), new Integer( 89101 ) );
		SineTable.sineTable.put( String.valueOf( 66 ), new Integer( 91355 ) );
		SineTable.sineTable.put( String.valueOf( 69 ), new Integer( 93358 ) );
		SineTable.sineTable.put( String.valueOf( 72 ), new Integer( 95106 ) );
		SineTable.sineTable.put( String.valueOf( 75 ), new Integer( 96593 ) );
		SineTable.sineTable.put( String.valueOf( 78 ), new Integer( 97815 ) );
		SineTable.sineTable.put( String.valueOf( 81 ), new Integer( 98769 ) );
		SineTable.sineTable.put( String.valueOf( 84 ), new Integer( 99452 ) );
		SineTable.sineTable.put( String.valueOf( 87 ), new Integer( 99863 ) );
		SineTable.sineTable.put( String.valueOf( 90 ), new Integer( 100000 ) );
	}
	public void	startApp()
	{
		// Cleared on every start, including a resume after pause, so a stale exit request cannot
		// end the new session.
		GameCanvas.exitRequested = false;
		// The canvas and its loop are created only once; later calls just make it current again.
		if(canvas==null)
		{
			canvas =  new GameCanvas();
			canvas.startLoop();
		}
		Display.getDisplay(instance).setCurrent(canvas);
	}

	public static void configureTiming()
	{
		GameCanvas.timingReady = true;
		GameCanvas.timingFrames = 5;
	}
	public	void pauseApp()
	{
		// Only screen state 10 forwards the pause to hideNotify; other states ignore it.
		if(canvas!=null)
			if(GameCanvas.screenState == 10)
			{
				canvas.hideNotify();
			}
	}
	public	void destroyApp(boolean unconditional)
	{
		if(canvas!=null)
		{
			// Flags the loop to finish and drops the canvas, so a later startApp would build a new
			// one.
			GameCanvas.exitRequested = true;
			canvas	= null;
		}
		try
		{
			// Waits a second after raising the exit flag so the loop can see it before
			// notifyDestroyed; an interrupt only cuts the wait short.
			Thread.sleep(1000);
		}
		catch (InterruptedException ex)
		{}
		
		notifyDestroyed();
	}
}
