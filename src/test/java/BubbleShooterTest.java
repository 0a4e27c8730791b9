/*
 * Drives the MIDlet inside MicroEmulator's headless host and checks the game's rules on boards
 * built by hand. Each test first relaunches the MIDlet through restart, which polls until a new
 * Clock is shown and returns its game. The play tests press keys through the display as the phone
 * window would. Because the game changes on the Clock thread, they then poll its public fields
 * with waitFor. The rule tests edit a BubbleShooter's grid directly with clear and put, which keep
 * colorCounts in step with the grid, and call its methods on the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, presses keys as the phone window does and
 * reads the game's fields.
 */
public class BubbleShooterTest
{
	/**
	 * Key codes handed to the display as the phone window sends them; STAR is the character code
	 * of '*', the debug skip key.
	 */
	static final int FIRE = -5, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

	/**
	 * Static because JUnit makes a new test object for each test, while the emulator is booted
	 * once and only restarted afterwards.
	 */
	static boolean started;

	BubbleShooter game;

	@Before
	public void startGame() throws Exception
	{
		// Reset before each test because several tests switch it on and it is a static that the
		// next test would see.
		Layout.debugKeys = false;
		game = restart();
	}

	/**
	 * Starts the MIDlet anew, as the launcher's Start command does, and returns its game.
	 */
	static BubbleShooter restart() throws Exception
	{
		// Taken before relaunching, so the wait below accepts only a Clock made by this launch and
		// not the one left showing from the last test.
		final Displayable before = current();
		// The first call boots the headless emulator with the MIDlet on the system class loader;
		// later calls reinitialise the MIDlet inside that running emulator.
		if (started)
		{
			((CommonInterface)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		else
		{
			Headless.main(new String[] {"--appclassloader", "system", "BubbleShooterMIDlet"});
			started = true;
		}
		waitFor("the game", () -> current() instanceof Clock && current() != before);
		return ((Clock)current()).game;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * The screen shown, null while a MIDlet is starting.
	 */
	static Displayable current()
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// Either link can be null while a MIDlet is starting, so the check keeps waitFor from
		// throwing while it polls.
		return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
	}

	static void press(int key)
	{
		// A tap, pressed and released at once, unlike the held keys in the launcher test, which
		// call keyPressed and keyReleased separately.
		display().keyPressed(key);
		display().keyReleased(key);
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		// Polls every 5 ms for up to 30 s; once the deadline passes, the assertion fails the test
		// with the name of what it waited for.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	void waitState(int state) throws InterruptedException
	{
		waitFor("state " + state, () -> game.state == state);
	}

	/**
	 * Waits for the "Level N" screen of a board that resetLevel has finished.
	 */
	void waitLevelScreen() throws InterruptedException
	{
		waitFor("the level screen", () -> game.state == 0 && game.shotState == 2);
	}

	void play() throws InterruptedException
	{
		press(FIRE);
		// FIRE on the level screen starts play; state 2 with shot state 2 is the aiming phase the
		// shooting helpers expect.
		waitFor("aiming", () -> game.state == 2 && game.shotState == 2);
	}

	/**
	 * Fires the current bubble and waits until the frame in which it landed has ended (shot state
	 * 1 turns 2 on the next frame).
	 */
	void shoot() throws InterruptedException
	{
		press(FIRE);
		waitFor("the ball in flight", () -> game.shotState == 3);
		waitFor("the ball to land", () -> game.shotState != 3 && game.shotState != 1);
	}

	/**
	 * Lets the frames of at least ms of play pass.
	 */
	void frames(int ms) throws InterruptedException
	{
		// Counted on the game's lastFrameTime, not the test's clock, so the wait covers frames the
		// game has actually run.
		long from = game.lastFrameTime;
		waitFor("frames", () -> game.lastFrameTime > from + ms);
	}

	static BubbleShooter clear(BubbleShooter b)
	{
		for (int row = 0; row < BubbleShooter.rowCount; row++)
		{
			// Every row is cleared across 11 columns, past the end of narrower rows too; 80 is the
			// value bubbles counts as an empty cell.
			for (int col = 0; col < 11; col++)
			{
				b.grid[col][row] = 80;
				b.visitMarks[col][row] = 0;
			}
		}
		// Fresh counts, so an emptied board has every colour at zero, as randomColor and
		// advanceShotColor read them.
		b.colorCounts = new int[4];
		return b;
	}

	static void put(BubbleShooter b, int col, int row, int color)
	{
		b.grid[col][row] = (byte)color;
		// Each bubble placed must be counted here, since the colour tests read colorCounts, not
		// the grid.
		b.colorCounts[color]++;
	}

	static int bubbles(BubbleShooter b)
	{
		int n = 0;
		for (int row = 0; row < BubbleShooter.rowCount; row++)
		{
			// Only cells inside each row's width count, so the columns clear blanks beyond a
			// narrow row are never seen.
			for (int col = 0; col < b.rowWidths[row]; col++)
			{
				n += b.grid[col][row] == 80 ? 0 : 1;
			}
		}
		return n;
	}

	static void assertFreshBoard(BubbleShooter b)
	{
		for (int row = 0; row < BubbleShooter.rowCount; row++)
		{
			for (int col = 0; col < b.rowWidths[row]; col++)
			{
				// Rows above startRows must be filled across their width, and every row from there
				// down must be empty.
				assertEquals(row < b.startRows(), b.grid[col][row] != 80);
			}
		}
	}

	@Test
	public void startShowsTheLevelOverItsFirstRows() throws Exception
	{
		assertEquals(0, game.state);
		assertEquals(GameUtil.level, game.level);
		assertFreshBoard(game);
		play();
	}

	@Test
	public void leftAndRightTurnTheLauncherWithinItsCap() throws Exception
	{
		play();
		long start = game.aimAngle;
		display().keyPressed(LEFT);
		// While LEFT is held, the angle climbs to 2936012 and stays there for another 100 ms.
		waitFor("the left cap", () -> game.aimAngle == 2936012);
		frames(100);
		assertEquals(2936012, game.aimAngle);
		display().keyReleased(LEFT);
		display().keyPressed(RIGHT);
		waitFor("turning right", () -> game.aimAngle < start);
		display().keyReleased(RIGHT);
		// Waits until the game has seen the release, then lets a frame pass before sampling, so
		// the next 100 ms must show the launcher standing still.
		waitFor("the release", () -> !game.rightHeld);
		frames(50);
		long held = game.aimAngle;
		frames(100);
		assertEquals(held, game.aimAngle);
	}

	@Test
	public void aShotLandsBesideABubbleAndTheNextOneComesUp() throws Exception
	{
		clear(game);
		put(game, 5, 0, 1);
		// Colour 0 differs from the target's colour 1, so nothing pops and the shot stays where it
		// lands.
		game.currentColor = 0;
		game.nextColor = 2;
		play();
		shoot();
		// Straight up from the centre, the ball meets (5,0) and stays below it.
		assertEquals(1, game.hitRow);
		assertTrue(game.hitCol == 4 || game.hitCol == 5);
		assertEquals(0, game.grid[game.hitCol][1]);
		// Once the shot lands, the next colour moves up to the launcher; the 2 bubbles are the
		// target plus the landed shot.
		assertEquals(2, game.currentColor);
		assertEquals(2, bubbles(game));
	}

	@Test
	public void threeOfAColourPopWithWhatHangsFromThem() throws Exception
	{
		clear(game);
		put(game, 0, 0, 1);
		put(game, 4, 0, 0);
		put(game, 5, 0, 0);
		put(game, 3, 1, 2); // hangs from (4,0) only
		game.currentColor = 0;
		play();
		// The colour-0 shot joins (4,0) and (5,0) in a group of three, which pops; (3,1) falls
		// with them, leaving the colour-1 bubble at (0,0).
		shoot();
		// Shot state 4 lasts while the pop effects run, and aiming returns only once
		// Effects.current is empty.
		assertEquals(4, game.shotState);
		assertTrue(Effects.current != null);
		waitFor("the pops to end", () -> Effects.current == null && game.shotState == 2);
		assertEquals(1, bubbles(game));
		assertEquals(1, game.grid[0][0]);
		assertEquals(2, game.state);
		// Four bubbles leave the board, three popped and one dropped, and the score is four times
		// 104857.
		assertEquals(4 * 104857, game.score);
	}

	@Test
	public void shotsThatPopNothingPushInANewRow() throws Exception
	{
		clear(game);
		put(game, 0, 0, 1);
		game.currentColor = 0;
		// With one shot left before a new row, the first miss only counts down and the second
		// pushes a row in.
		game.rowCountdown = 1;
		play();
		shoot();
		assertEquals(0, game.rowCountdown);
		assertEquals(2, bubbles(game));
		shoot();
		assertEquals(game.shotsPerRow(), game.rowCountdown);
		// The 2 bubbles before, the second shot and a full new top row, for example 3 + 10 when
		// that row is 10 wide; the old top bubble now sits at (0,1).
		assertEquals(3 + game.rowWidths[0], bubbles(game));
		assertEquals(1, game.grid[0][1]);
	}

	@Test
	public void aBubbleInTheLastRowEndsTheGameAndFireRestartsTheLevel() throws Exception
	{
		int level = game.level;
		clear(game);
		// A shot landing while a bubble sits in the bottom row ends the game in state 8, and FIRE
		// then rebuilds the same level.
		put(game, 0, BubbleShooter.rowCount - 1, 1);
		game.currentColor = 0;
		play();
		shoot();
		waitState(8);
		press(FIRE);
		waitLevelScreen();
		assertEquals(level, game.level);
		assertFreshBoard(game);
	}

	@Test
	public void anEmptiedBoardWinsAndFireLoadsTheNextLevel() throws Exception
	{
		int level = game.level;
		clear(game);
		put(game, 4, 0, 0);
		put(game, 5, 0, 0);
		game.currentColor = 0;
		play();
		shoot();
		waitState(4);
		// The level is raised as soon as the board is won, before the player presses FIRE.
		assertEquals(level + 1, GameUtil.level);
		press(FIRE);
		waitState(5);
		press(FIRE);
		waitLevelScreen();
		assertEquals(level + 1, game.level);
		assertFreshBoard(game);
	}

	@Test
	public void softKeysPauseResumeAndQuit() throws Exception
	{
		play();
		press(LEFT_SOFT);
		// Pausing also slows the clock to one frame per 200 ms; resuming restores the 5 ms delay.
		waitFor("the pause screen", () -> game.state == 3 && Clock.getDelay() == 200);
		press(LEFT_SOFT);
		waitState(2);
		assertEquals(5, Clock.getDelay());

		// On the level-won screens the soft keys are ignored, so FIRE still leads on.
		Layout.debugKeys = true;
		press(STAR);
		waitState(4);
		// Neither soft key may leave state 4 here, so FIRE still moves on to state 5.
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		press(FIRE);
		waitState(5);
		press(RIGHT_SOFT);
		press(FIRE);
		waitLevelScreen();

		// Kept before quitting, since quitting replaces the shown screen.
		Clock clock = (Clock)current();
		press(RIGHT_SOFT);
		waitState(3);
		press(RIGHT_SOFT);
		// Quitting from the pause screen stops the Clock loop and destroys the MIDlet, so the
		// emulator shows its launcher instead.
		waitFor("the launcher", () -> !clock.running && current() != null && current() != clock);
	}

	@Test
	public void theLevelReachedIsReadBackAtTheNextStart() throws Exception
	{
		Layout.debugKeys = true;
		press(STAR);
		waitState(4);
		int saved = GameUtil.level;
		GameUtil.level = 1; // as on a fresh start of the phone
		// The new launch must read the level back from the record store, since the static was
		// reset.
		game = restart();
		assertEquals(saved, game.level);
	}

	@Test
	public void starSkipsALevelOnlyWithDebugKeys() throws Exception
	{
		int level = game.level;
		// Without debugKeys the star is ignored, and the level screen still takes FIRE to start
		// play.
		press(STAR);
		play();
		assertEquals(level, game.level);
		Layout.debugKeys = true;
		press(STAR);
		waitState(4);
		assertEquals(level + 1, game.level);
	}

	// The rules, on boards of their own

	static BubbleShooter board()
	{
		// These boards are never shown; the tests call their rule methods directly.
		return clear(new BubbleShooter());
	}

	@Test
	public void twoDoNotPopThreeDoAndWhatHoldsToTheTopStays()
	{
		BubbleShooter b = board();
		put(b, 0, 0, 1);
		put(b, 0, 1, 2); // held by (0,0)
		put(b, 4, 0, 0);
		put(b, 5, 0, 0);
		put(b, 5, 1, 3); // held by (5,0) only
		// Two of colour 0 at the top do not pop. Adding (4,1) makes three, which pop with (5,1)
		// hanging only from them, while (0,1) stays held by (0,0).
		assertFalse(b.popGroup(5, 0));
		assertEquals(5, bubbles(b));
		put(b, 4, 1, 0);
		assertTrue(b.popGroup(4, 1));
		assertEquals(2, bubbles(b));
		assertEquals(2, b.grid[0][1]);
		assertEquals(0, b.colorCounts[0] + b.colorCounts[3]);
		// The pops went into the shared static list; clearing it keeps them out of the next test.
		Effects.clear();
	}

	static int group(BubbleShooter b, int col, int row, int col2, int row2)
	{
		clear(b);
		put(b, col, row, 0);
		put(b, col2, row2, 0);
		// Counts the colour-0 group reached from the first cell: 2 when the second cell touches
		// it, 1 when not.
		return b.floodFill(false, 0, col, row, 0);
	}

	@Test
	public void neighboursBelowDependOnTheRowWidth()
	{
		BubbleShooter b = board();
		// Row 0 is 11 wide and row 1 is 10 wide, so (5,0) touches (4,1) and (5,1) below, (5,1)
		// touches (5,2) and (6,2), and (9,1) reaches up to (10,0).
		assertEquals(11, b.rowWidths[0]);
		assertEquals(2, group(b, 5, 0, 4, 1));
		assertEquals(2, group(b, 5, 0, 5, 1));
		assertEquals(1, group(b, 5, 0, 6, 1));
		assertEquals(2, group(b, 5, 1, 5, 2));
		assertEquals(2, group(b, 5, 1, 6, 2));
		assertEquals(1, group(b, 5, 1, 4, 2));
		assertEquals(2, group(b, 9, 1, 10, 0));
	}

	@Test
	public void theBallBouncesOffBothWalls()
	{
		BubbleShooter b = board();
		b.ballYFixed = 100L << 20;
		b.ballVelY = 0;
		// Starting at x 9 in 20-bit fixed point and moving fast toward the wall, one move must
		// reverse ballVelX and leave ballX no nearer the wall than 8.
		b.ballXFixed = 9L << 20;
		b.ballVelX = -39L << 20;
		b.moveBall(104857);
		assertTrue(b.ballVelX > 0);
		assertTrue(b.ballX >= 8);
		b.ballXFixed = (BubbleShooter.screenWidth - 9L) << 20;
		b.moveBall(104857);
		assertTrue(b.ballVelX < 0);
		assertTrue(b.ballX <= BubbleShooter.screenWidth - 8);
	}

	@Test
	public void addRowFlipsTheWidthsAndKeepsNeighbours()
	{
		BubbleShooter b = board();
		put(b, 5, 0, 0);
		put(b, 4, 1, 1);
		// addRow swaps the widths to 10, 11, 10, moves each bubble down a row and fills a 10-wide
		// top row, giving 2 + 10 bubbles and 12 counted colours; the two diagonal neighbours keep
		// their x offset of 8.
		b.addRow();
		assertEquals(10, b.rowWidths[0]);
		assertEquals(11, b.rowWidths[1]);
		assertEquals(10, b.rowWidths[2]);
		assertEquals(0, b.grid[5][1]);
		assertEquals(1, b.grid[4][2]);
		assertEquals(8, b.cellX[5][1] - b.cellX[4][2]);
		assertEquals(2 + 10, bubbles(b));
		assertEquals(12, b.colorCounts[0] + b.colorCounts[1]);
	}

	@Test
	public void startRowsAndShotsPerRowFollowTheLevel()
	{
		BubbleShooter b = board();
		// Level and expected value, checked at these points: start rows grow up to 4 at level 3,
		// hold at 4 through level 10, then grow again up to rowCount - 3.
		int[][] rows = {{1, 2}, {2, 3}, {3, 4}, {10, 4}, {11, 5}, {12, 6}, {99, BubbleShooter.rowCount - 3}};
		for (int[] r : rows)
		{
			b.level = r[0];
			assertEquals("level " + r[0], r[1], b.startRows());
		}
		// Shots per row fall from 9 at level 1 to 1 at level 9, and are 0 from level 10.
		int[][] shots = {{1, 9}, {9, 1}, {10, 0}, {20, 0}};
		for (int[] s : shots)
		{
			b.level = s[0];
			assertEquals("level " + s[0], s[1], b.shotsPerRow());
		}
	}

	@Test
	public void theSineTableCoversFourQuadrants()
	{
		// A full turn is 1 << 20: a quarter turn gives the peak 99, half a turn 0 and three
		// quarters -99.
		assertEquals(0, BubbleShooter.sinFixed(0));
		assertEquals(99, BubbleShooter.sinFixed(1 << 18));
		assertEquals(0, BubbleShooter.sinFixed(1 << 19));
		assertEquals(-99, BubbleShooter.sinFixed(3 << 18));
		// Each of the 64 table entries is mirrored into the other quadrants and repeats after a
		// full turn; the cosine is the sine 64 steps of 1 << 12 further on.
		for (int i = 0; i < 64; i++)
		{
			int s = BubbleShooter.sinTable[i];
			assertEquals(s, BubbleShooter.sinFixed(i << 12));
			assertEquals(s, BubbleShooter.sinFixed((127 - i) << 12));
			assertEquals(-s, BubbleShooter.sinFixed((128 + i) << 12));
			assertEquals(-s, BubbleShooter.sinFixed((255 - i) << 12));
			assertEquals(s, BubbleShooter.sinFixed((256 + i) << 12));
			assertEquals(BubbleShooter.sinFixed((64 + i) << 12), BubbleShooter.cosFixed(i << 12));
		}
	}

	@Test
	public void newColoursComeOnlyFromColoursOnTheBoard()
	{
		BubbleShooter b = board();
		put(b, 0, 0, 2);
		for (int i = 0; i < 50; i++)
		{
			// With only colour 2 on the board, every draw must give 2; false leaves colorCounts
			// alone, while true adds the drawn colour.
			assertEquals(2, b.randomColor(false));
		}
		assertEquals(1, b.colorCounts[2]);
		b.randomColor(true);
		assertEquals(2, b.colorCounts[2]);

		// On an empty board advanceShotColor returns true and still moves the next colour up.
		clear(b);
		b.nextColor = 3;
		assertTrue(b.advanceShotColor());
		assertEquals(3, b.currentColor);
	}

	static int[] drawn(Sprite s)
	{
		// A blue background, so a transparent sprite pixel reads back as 0x0000FF; the method
		// returns the corner pixel and the centre pixel (8,8) without alpha.
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 16, 16);
		s.draw(g, 0, 0, 0);
		int[] rgb = new int[256];
		image.getRGB(rgb, 0, 16, 0, 0, 16, 16);
		return new int[] {rgb[0] & 0xFFFFFF, rgb[8 * 16 + 8] & 0xFFFFFF};
	}

	@Test
	public void aTintTurnsTheHueLowersTheBrightnessAndKeepsTransparency()
	{
		Sprite.tintHue = 0;
		Sprite.tintLevel = 0;
		int[] plain = drawn(Sprite.load("/k20.hex"));
		// Red has hue 0, and tintHue 64 adds 6 * 64 = 384, so case 1 applies. tintLevel 128 halves
		// max to 127, and f = 128 gives rise 63 and fall 64: r 64, g 127, b 0.
		Sprite.tintHue = 64;
		Sprite.tintLevel = 128;
		int[] tinted = drawn(Sprite.load("/k20.hex"));
		Sprite.tintLevel = 0;
		assertEquals(0xFF0000, plain[1]);
		assertEquals(0x407F00, tinted[1]); // red a quarter turn on is yellow-green, at half brightness
		// The corner shows the blue fill in both images, so the tint kept that pixel's alpha.
		assertEquals(0x0000FF, plain[0]);
		assertEquals(0x0000FF, tinted[0]);
	}

	@Test
	public void drawStringMeasuresAndCentres()
	{
		int w = BubbleShooter.screenWidth;
		// A null Graphics only measures: two glyphs, each fontHeight wide, make 20 pixels.
		int width = GameUtil.drawString(null, "WW", 0, 0);
		assertEquals(2 * Layout.fontHeight, width);
		Image image = Image.createImage(w, Layout.fontHeight);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, Layout.fontHeight);
		// x 10000 centres the text, so its lit pixels must lie within the centred 20-pixel span
		// and straddle the middle column.
		GameUtil.drawString(g, "WW", 10000, 0);
		int[] rgb = new int[w * Layout.fontHeight];
		image.getRGB(rgb, 0, w, 0, 0, w, Layout.fontHeight);
		int left = w, right = -1;
		for (int i = 0; i < rgb.length; i++)
		{
			if ((rgb[i] & 0xFFFFFF) != 0)
			{
				left = Math.min(left, i % w);
				right = Math.max(right, i % w);
			}
		}
		assertTrue(left >= (w - width) / 2 && left < w / 2);
		assertTrue(right < (w + width) / 2 && right >= w / 2);
	}
}
