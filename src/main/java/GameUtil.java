import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Screen size, random numbers, texts, the bitmap font and the saved progress.
 */
public final class GameUtil
{
	/**
	 * Set when the phone hides or pauses the game.
	 */
	public static boolean interrupted;

	/**
	 * The level to play and the best score, kept in the record store.
	 */
	public static int level = 1;
	public static int hiScore;

	/**
	 * The game canvas, set by Clock before the game is made.
	 */
	public static Canvas canvas;

	/**
	 * Monospace glyphs, frame = character code - 32.
	 */
	public static Sprite font = Sprite.load("/k24.hex");

	private static final Random random = new Random();

	private static final String[] strings =
	{
		"Resume", "", "", "", "", "Level", "Press FIRE", "Level complete!",
		"Game over", "Loading...", "", "", "", "", "Quit",
	};

	public static final int getScreenWidth()
	{
		return canvas.getWidth();
	}

	public static final int getScreenHeight()
	{
		return canvas.getHeight();
	}

	public static final int random(int n)
	{
		return random.nextInt(n);
	}

	public static final String getString(int id)
	{
		return strings[id];
	}

	/**
	 * Draws s at x, y (x 10000 centres it) and returns its width. A null g only measures.
	 */
	public static final int drawString(Graphics g, String s, int x, int y)
	{
		int width = s.length() * font.height;
		if (x == 10000)
		{
			x = (getScreenWidth() - width) >> 1;
		}
		for (int i = 0; g != null && i < s.length(); i++)
		{
			font.draw(g, s.charAt(i) - 32, x + i * font.height, y);
		}
		return width;
	}

	public static final void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(level);
			out.writeInt(hiScore);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("BubbleShooter", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// Progress is not kept when the phone refuses the record store.
		}
	}

	public static final void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("BubbleShooter", true);
			if (store.getNumRecords() != 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				level = in.readInt();
				hiScore = in.readInt();
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// A first start, or an unreadable store, begins at level 1.
		}
	}
}
