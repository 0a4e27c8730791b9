import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of square frames side by side, or a background picture as one frame.
 */
public final class Sprite
{
	/**
	 * Hue turn (256 is a full turn) and brightness loss (256 is black) applied when a sprite is
	 * built.
	 */
	public static int tintHue, tintLevel;

	/**
	 * Height of a frame
	 */
	public int height;

	private int width;

	private Image image;

	/**
	 * The int is a buffer size for a streaming loader; Image.createImage needs none.
	 */
	public Sprite(int size, String name)
	{
		image = tint(name);
		height = image.getHeight();
		width = height;
	}

	/**
	 * Background picture 1 to Clock.backgroundCount.
	 */
	public Sprite(int size, int background)
	{
		image = tint("/k" + background + ".hex");
		height = image.getHeight();
		width = image.getWidth();
	}

	public static final Sprite load(String name)
	{
		return new Sprite(0, name);
	}

	public static final Sprite loadFrames(String name, int size)
	{
		return new Sprite(size, name);
	}

	public static final Sprite loadBackground(int background, int size)
	{
		return new Sprite(size, background);
	}

	/**
	 * Loads the image and turns each pixel's hue by tintHue, lowers its brightness by tintLevel
	 * and keeps its alpha.
	 */
	private static Image tint(String name)
	{
		Image source;
		try
		{
			source = Image.createImage(name);
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException(name);
		}
		int w = source.getWidth();
		int h = source.getHeight();
		int[] rgb = new int[w * h];
		source.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++)
		{
			int p = rgb[i];
			int r = (p >> 16) & 255;
			int g = (p >> 8) & 255;
			int b = p & 255;
			int max = Math.max(r, Math.max(g, b));
			int chroma = max - Math.min(r, Math.min(g, b));
			// Hue runs from 0 to 1536, 256 for each sixth of a turn.
			int hue = 0;
			if (chroma != 0)
			{
				if (max == r)
				{
					hue = 256 * (g - b) / chroma;
				}
				else if (max == g)
				{
					hue = 512 + 256 * (b - r) / chroma;
				}
				else
				{
					hue = 1024 + 256 * (r - g) / chroma;
				}
			}
			hue = (hue + 6 * tintHue + 1536 * 2) % 1536;
			max = max * (256 - tintLevel) >> 8;
			chroma = chroma * (256 - tintLevel) >> 8;
			int min = max - chroma;
			int f = hue & 255;
			int rise = min + chroma * f / 256;
			int fall = max - chroma * f / 256;
			switch (hue >> 8)
			{
			case 0: r = max; g = rise; b = min; break;
			case 1: r = fall; g = max; b = min; break;
			case 2: r = min; g = max; b = rise; break;
			case 3: r = min; g = fall; b = max; break;
			case 4: r = rise; g = min; b = max; break;
			default: r = max; g = min; b = fall; break;
			}
			rgb[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/**
	 * Draws a frame with its top-left corner at x, y, through the clip of g.
	 */
	public final void draw(Graphics g, int frame, int x, int y)
	{
		g.drawRegion(image, frame * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
