/**
 * Text layout and debug switches.
 */
public final class Layout
{
	/**
	 * Lets the '*' key skip to the next level.
	 */
	public static boolean debugKeys = false;

	/**
	 * Glyph height of GameUtil.font
	 */
	public static final int fontHeight = 10;

	public static final int lineSpacing = 4;
}
