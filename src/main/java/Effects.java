import javax.microedition.lcdui.Graphics;

/**
 * Pop effects of removed bubbles, a list that starts at current.
 */
public final class Effects
{
	/**
	 * Time each tinted sprite is shown, 0.05 s in 20-bit fixed point.
	 */
	private static final long FLASH = 52428;

	/**
	 * The running effects, null when none runs.
	 */
	public static Effects current;

	private Effects next;

	/**
	 * Time since the pop started, negative while it waits its delay.
	 */
	private long time;

	private int color, x, y;

	public static final void addPop(int delay, int color, int x, int y)
	{
		Effects pop = new Effects();
		pop.time = -delay;
		pop.color = color;
		pop.x = x;
		pop.y = y;
		pop.next = current;
		current = pop;
	}

	/**
	 * Advances every pop by dt and draws it: the bubble as it was (the last sprite) while it
	 * waits, then each other sprite in turn. Finished pops are dropped.
	 */
	public final void draw(Graphics g, long dt, Sprite[] sprites)
	{
		for (Effects pop = this, prev = null; pop != null; pop = pop.next)
		{
			pop.time += dt;
			int step = pop.time < 0 ? sprites.length - 1 : (int)(pop.time / FLASH);
			if (pop.time >= 0 && step >= sprites.length - 1)
			{
				if (prev == null)
				{
					current = pop.next;
				}
				else
				{
					prev.next = pop.next;
				}
			}
			else
			{
				sprites[step].draw(g, pop.color, pop.x, pop.y);
				prev = pop;
			}
		}
	}

	public static final void clear()
	{
		current = null;
	}
}
