/*
 * Starts the game: the first startApp loads saved progress, shows a new Clock canvas and runs it
 * on its own thread, while later calls only reshow it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts.
 */
public final class BubbleShooterMIDlet extends MIDlet
{
	private Clock clock;

	public final void startApp()
	{
		if (clock != null)
		{
			// Back from pauseApp
			Display.getDisplay(this).setCurrent(clock);
			return;
		}
		GameUtil.loadSettings();
		clock = new Clock(this);
		Display.getDisplay(this).setCurrent(clock);
		new Thread(clock).start();
	}

	public final void pauseApp()
	{
		GameUtil.interrupted = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		if (clock != null)
		{
			// Ends the Clock thread's loop after its current frame.
			clock.running = false;
		}
	}
}
