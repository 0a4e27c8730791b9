import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The frame clock: the game's full-screen canvas and the thread that repaints it.
 */
public final class Clock extends Canvas implements Runnable
{
	/**
	 * Number of background pictures, /k1.hex to /k4.hex
	 */
	public static final int backgroundCount = 4;

	/**
	 * Sleep between frames, in milliseconds
	 */
	private static int delay = 5;

	public BubbleShooter game;

	public volatile boolean running = true;

	private final BubbleShooterMIDlet midlet;

	public Clock(BubbleShooterMIDlet midlet)
	{
		this.midlet = midlet;
		// BubbleShooter's static fields read the screen size, so full-screen mode comes first.
		setFullScreenMode(true);
		GameUtil.canvas = this;
		game = new BubbleShooter();
	}

	public static final void setDelay(int ms)
	{
		delay = ms;
	}

	public static final int getDelay()
	{
		return delay;
	}

	public final void run()
	{
		while (running)
		{
			repaint();
			serviceRepaints();
			if (game.getExitState() == 3)
			{
				// The player chose quit on the pause screen.
				running = false;
				midlet.notifyDestroyed();
			}
			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public final void paint(Graphics g)
	{
		game.renderFrame(g);
	}

	public final void keyPressed(int keyCode)
	{
		game.onKeyPressed(keyCode, getGameAction(keyCode));
	}

	public final void keyReleased(int keyCode)
	{
		game.onKeyReleased(keyCode, getGameAction(keyCode));
	}

	public final void hideNotify()
	{
		GameUtil.interrupted = true;
	}
}
