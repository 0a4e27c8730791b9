/*
 * Runs one bubble-shooter round on a staggered grid of up to 11 columns by rowCount rows, where
 * the value 80 marks an empty cell. Each frame, renderFrame drives the outer state machine: level
 * prompt, play, pause, win, lose and level reset. In most states it also calls updateFrame, which
 * advances shotState: aiming with held keys, flying the ball through moveBall and findCollision,
 * placing it, popping groups through popGroup and floodFill, and adding rows. Positions,
 * velocities, angles and frame time are fixed-point values with 20 fractional bits. redrawBoard
 * paints the board into the static boardImage after each change, and frames copy that image back,
 * clipped to the moving parts when no full redraw is pending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏的核心类. 包含了游戏逻辑, 气泡移动的模拟, 碰撞检测, 清除气泡集群以及游戏画面的渲染等.
 */
public final class BubbleShooter
{
	/**
	 * 碰撞距离的平方(只在碰撞检测中使用).
	 */
	private static final int COLLISION_DIST_SQ = 256; // in pixels

	/**
	 * 每一步模拟的最大时间片
	 */
	private static final long MAX_STEP = 6291;

	/**
	 * 屏幕的宽度
	 */
	public static final int screenWidth = GameUtil.getScreenWidth();

	/**
	 * 屏幕的宽度(定点数, 左移20位)
	 */
	public static final int screenWidthFixed = screenWidth << 20;

	/**
	 * 屏幕的高度
	 */
	public static final int screenHeight = GameUtil.getScreenHeight();

	/**
	 * 发射气泡的起始Y坐标
	 */
	public static final int startY = screenHeight - 8 - 11;

	/**
	 * 气泡行数
	 */
	public static final int rowCount = (screenHeight - 1 - 13) / 14;

	/**
	 * 发射棒精灵的起始Y坐标
	 */
	public static final int aimStartY = startY + 8 - 1;

	/**
	 * 背景图片的种类数量
	 */
	public static final int backgroundCount = Clock.backgroundCount;

	/**
	 * 四分之一周期的sin表, 值放大了100倍.
	 * 使用查表代替浮点运算.
	 */
	public static final byte sinTable[] =
	{	0,  2,  4,  7,  9, 12, 14, 17, 19, 21,
		24, 26, 29, 31, 33, 35, 38, 40, 42, 44,
		47, 49, 51, 53, 55, 57, 59, 61, 63, 65,
		67, 68, 70, 72, 74, 75, 77, 78, 80, 81,
		83, 84, 85, 87, 88, 89, 90, 91, 92, 93,
		94, 94, 95, 96, 97, 97, 98, 98, 98, 99,
		99, 99, 99, 99,
	};

	/**
	 * 每个格子的屏幕坐标
	 */
	public int[][] cellX, cellY;

	/**
	 * 发射棒精灵的Y坐标
	 */
	public int aimY;

	/**
	 * 气泡球的屏幕坐标
	 */
	public int ballX, ballY;

	/**
	 * 当前气泡(也用来发射的气泡)的颜色选择
	 */
	public byte currentColor;

	/**
	 * 下一个气泡(排在发射棒后面等待补充的气泡)的颜色选择
	 */
	public byte nextColor;

	/**
	 * 棋盘上每种颜色的气泡数量.
	 * 数量为0的颜色不会再被随机选中.
	 */
	public int[] colorCounts;

	/**
	 * 瞄准线动画的相位
	 */
	public long animPhase;

	/**
	 * 发射角度
	 */
	public long aimAngle;

	/**
	 * 气泡速度(定点数)
	 */
	public long ballVelX, ballVelY;

	/**
	 * 左右按键的保持时间.
	 */
	public long leftHoldTime, rightHoldTime;

	/**
	 * 气泡坐标(定点数, 左移20位), 以便快速计算移动.
	 */
	public long ballXFixed, ballYFixed;

	/**
	 * 记录气泡消除检测时的遍历标记
	 */
	public byte[][] visitMarks;

	/**
	 * 发射的状态
	 */
	public int shotState;

	/**
	 * 关卡结束时显示的图像
	 */
	public Sprite levelEndSprite;

	/**
	 * 背景精灵
	 */
	public Sprite boardSprite;

	/**
	 * 气泡精灵
	 */
	public Sprite bubbleSprite;

	/**
	 * 发射棒精灵
	 */
	public Sprite aimSprite;

	/**
	 * 不同色调的气泡精灵
	 */
	public Sprite[] bubbleSprites;

	/**
	 * 下一个气泡
	 */
	public Sprite nextBallSprite;

	/**
	 * 计数器
	 */
	public Sprite countdownSprite;

	/**
	 * 记录左右按键是否按下, 因为需要考虑当一直按住后如何进行加速的问题.
	 */
	public boolean leftHeld;

	/**
	 * 当前关卡
	 */
	public int level = GameUtil.level;

	/**
	 * 每行的气泡个数, 单数和双数行的值是不同的.
	 */
	public int[] rowWidths;

	/**
	 * 剩余的发射次数, 减到0以下时在顶部添加新的一行.
	 */
	public byte rowCountdown;

	/**
	 * 碰撞的格子
	 */
	public int hitCol, hitRow;

	/**
	 * 游戏的状态机
	 */
	public int state;

	/**
	 * 气泡板
	 */
	public byte[][] grid;

	/**
	 * 瞄准点的坐标
	 */
	public int targetX, targetY;

	/**
	 * 提示文字的闪烁开关
	 */
	public boolean blink;

	/**
	 * 暂停前的时钟延迟
	 */
	public int savedDelay;

	/**
	 * 暂停前的状态
	 */
	public int savedState;

	/**
	 * Wall-clock time of the previous playing frame in milliseconds; 0 means there is none, so the
	 * first frame after leaving state 2 gets a zero time step.
	 */
	public long lastFrameTime;

	/**
	 * 需要完整重绘
	 */
	public boolean needsRedraw = true;

	/**
	 * Set by a RIGHT press and cleared on release, like leftHeld; while set, updateFrame turns
	 * aimAngle toward its lower limit.
	 */
	public boolean rightHeld;

	/**
	 * 游戏分数
	 */
	public int score;

	/**
	 * 提示字符串
	 */
	public String leftLabel, loseMessage, messageCache, levelPrefix, startMessage, actionHint, rightLabel, winMessage;

	/**
	 * Becomes 3 when the right soft key is pressed during pause; getExitState hands it to the
	 * caller.
	 */
	public int exitState = 0;

	/**
	 * 棋盘的离屏缓冲
	 */
	public static Graphics boardGraphics;
	/**
	 * Holds the full-screen board picture built by redrawBoard; updateFrame copies it to the
	 * screen every frame.
	 */
	public static Image boardImage;

	/**
	 * 底部区域的离屏缓冲
	 */
	public static Graphics bottomGraphics;
	/**
	 * A screen-wide strip 32 pixels high, filled in resetLevel and pasted at the bottom of the
	 * board by redrawBoard and over the lower-left corner during pause.
	 */
	public static Image bottomImage;

	/**
	 * Grids are indexed [column][row] with 11 columns, the wider of the two alternating row
	 * widths; resetLevel must run last because it fills them.
	 */
	public BubbleShooter()
	{
		bubbleSprites = new Sprite[9];
		// Holds 0 for unvisited, 1 for visited but of another colour, and 2 for part of the
		// current flood.
		visitMarks = new byte[11][rowCount];
		grid = new byte[11][rowCount];
		cellX = new int[11][rowCount];
		cellY = new int[11][rowCount];
		rowWidths = new int[rowCount];
		colorCounts = new int[4];
		resetLevel(true);
	}

	/**
	 * 按交错的行宽计算每个格子的坐标.
	 */
	public final void layoutGrid(int prevWidth)
	{
		// Rows alternate between 11 cells starting at x 0 and 10 cells shifted right by 8 pixels,
		// half a cell, so each cell touches two cells above and two below; rows are 14 pixels
		// apart from y 1. The first row takes the width opposite to prevWidth: layoutGrid(10)
		// gives 11, 10, 11 and so on, and addRow passes the current first width to flip every row.
		int xStart;
		int y = 1;
		for (int row = 0; row < rowCount; row++, y += 14)
		{
			if (prevWidth == 11)
			{
				xStart = 8;
				prevWidth = 10;
			}
			else
			{
				xStart = 0;
				prevWidth = 11;
			}
			rowWidths[row] = prevWidth;
			for (int col = 0, x = 0; col < prevWidth; col++, x += 16)
			{
				cellX[col][row] = x + xStart;
				cellY[col][row] = y;
			}
		}
	}

	/**
	 * Called after a shot lands at (col, row). A same-coloured group of 3 or more is removed, then
	 * every bubble no longer linked to the top row through occupied cells is removed, and each
	 * removal adds to the score. A group of 2 changes nothing and returns false, so the caller
	 * treats the shot as a miss.
	 */
	public final boolean popGroup(int col, int row)
	{
		int points = 0;

		// Marks must start at zero because floodFill stops at any marked cell.
		for (int krow = 0; krow < rowCount; krow++)
		{
			for (int kcol = 0; kcol < 11; kcol++)
			{
				visitMarks[kcol][krow] = 0;
			}
		}

		int groupSize = floodFill(false, grid[col][row], col, row, 0);
		if (groupSize > 2)
		{
			// Clearing the marks in the same pass lets the flood from the top row start fresh;
			// cells marked 1 (other colours) are reset without being removed.
			for (int krow = 0; krow < rowCount; krow++)
			{
				for (int kcol = 0; kcol < 11; kcol++)
				{
					if (visitMarks[kcol][krow] == 2)
					{
						points = removeCell(points, kcol, krow);
					}
					visitMarks[kcol][krow] = 0;
				}
			}

			// 标记所有与顶行相连的气泡
			for (int i = 0; i < 11; i++)
			{
				// Each top-row cell starts an any-colour flood; cells reached by earlier starts
				// are skipped, and i equal to 10 on a 10-wide row fails the bounds test.
				floodFill(true, 0, i, 0, 0);
			}

			// 清除悬空的气泡
			for (int krow = 0; krow < rowCount; krow++)
			{
				for (int kcol = 0; kcol < rowWidths[krow]; kcol++)
				{
					// An occupied cell still marked 0 has no path to the top row and falls.
					if (grid[kcol][krow] != 80 && visitMarks[kcol][krow] == 0)
					{
						points = removeCell(points, kcol, krow);
					}
				}
			}

			score += points;
			return true; // has group
		}
		return false;
	}

	/**
	 * Depth-first recursion over the six neighbours, threading the running count through each call
	 * and returning it; recursion depth can grow with the size of the flood.
	 */
	public final int floodFill(boolean anyColor, int color, int col, int row, int count)
	{
		if (col < 0 || row < 0 || row >= rowCount || col >= rowWidths[row] || grid[col][row] == 80 || visitMarks[col][row] != 0)
		{
			return count;
		}

		// Mark 1 records a visited cell of another colour so it is not tested again. Mark 2 marks
		// a cell of the group. With anyColor set, colour is ignored and every occupied cell reached
		// counts.
		if (!anyColor && grid[col][row] != color)
		{
			visitMarks[col][row] = 1;
			return count;
		}

		visitMarks[col][row] = 2;
		count++;

		count = floodFill(anyColor, color, col - 1, row, count);
		count = floodFill(anyColor, color, col + 1, row, count);

		// Unshifted 11-wide rows meet the rows above and below at columns col-1 and col; shifted
		// 10-wide rows meet them at col and col+1. Example: cell 3 of a 10-wide row spans x 56 to
		// 72 and overlaps cells 3 (48 to 64) and 4 (64 to 80) of the neighbouring 11-wide rows.
		if (rowWidths[row] == 11)
		{
			count = floodFill(anyColor, color, col - 1, row - 1, count);
			count = floodFill(anyColor, color, col, row - 1, count);
			count = floodFill(anyColor, color, col - 1, row + 1, count);
			count = floodFill(anyColor, color, col, row + 1, count);
		}
		else
		{
			count = floodFill(anyColor, color, col, row - 1, count);
			count = floodFill(anyColor, color, col + 1, row - 1, count);
			count = floodFill(anyColor, color, col, row + 1, count);
			count = floodFill(anyColor, color, col + 1, row + 1, count);
		}

		return count;
	}

	/**
	 * 检测气泡附近的格子.
	 * @param findEmpty 为true时寻找空格子, 否则寻找有气泡的格子
	 */
	public final boolean findCollision(boolean findEmpty)
	{
		int ballXSnap = (int)(ballXFixed >> 20);
		int ballYSnap = (int)(ballYFixed >> 20);

		// The window is 3 columns by 4 rows, starting one and a half cells left of the ball centre
		// and half a cell above it; out-of-range cells are skipped. Example: a ball at (88, 40)
		// gives left 64 and top 32, so columns 4 to 6 and rows 2 to 5 are tested.
		int left = ballXSnap - 16 - 8;
		int top = ballYSnap - 8;
		int col = left / 16;
		int row = top / 16;

		boolean collision = false;
		// Larger than any accepted distance squared, so the first hit in range always replaces it.
		int distSq = 10000;
		for (int krow = row; krow < row + 4; krow++)
		{
			for (int kcol = col; kcol < col + 3; kcol++)
			{
				if (kcol < 0 || krow < 0 || krow >= rowCount || kcol >= rowWidths[krow])
				{
					continue;
				}

				int cellXSnap = cellX[kcol][krow] + 8;
				int cellYSnap = cellY[kcol][krow] + 8;

				// The XOR selects empty cells when findEmpty is true and occupied cells when it is
				// false.
				if (findEmpty ^ (grid[kcol][krow] != 80))
				{
					int dx = cellXSnap - ballXSnap;
					int dy = cellYSnap - ballYSnap;

					int dsq = dx * dx + dy * dy;
					// 256 means centres less than 16 pixels apart, one bubble width. The nearest
					// hit is kept in hitCol and hitRow, which stay unchanged if nothing is in
					// range.
					if (dsq < COLLISION_DIST_SQ)
					{
						collision = true;
						if (dsq < distSq)
						{
							distSq = dsq;
							hitCol = kcol;
							hitRow = krow;
						}
					}
				}
			}
		}

		return collision;
	}

	/**
	 * updateFrame treats an occupied bottom row as a loss (shotState 6).
	 */
	public final boolean lastRowHasBubbles()
	{
		for (int kcol = 0; kcol < rowWidths[rowCount - 1]; kcol++)
		{
			if (grid[kcol][rowCount - 1] != 80)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Empties one cell, lowers its colour count and starts a pop effect at the cell's corner,
	 * passing the running total before this cell. Returns points plus 104857, which is (1 << 20) /
	 * 10 rounded down.
	 */
	public final int removeCell(int points, int col, int row)
	{
		byte color = grid[col][row];
		colorCounts[color]--;
		Effects.addPop(points, color, cellX[col][row], cellY[col][row]);
		grid[col][row] = 80;
		return points + 104857;
	}

	/**
	 * 余弦, 值放大了100倍.
	 */
	public static final int cosFixed(long c)
	{
		// 262144 is 64 << 12, a quarter of the 256-step turn that sinFixed uses, so cosine is sine
		// shifted by 90 degrees.
		return sinFixed(c + 262144);
	}

	/**
	 * 游戏结束时调用
	 */
	public final void finishLevel()
	{
		// check scores
		if (score > GameUtil.hiScore)
		{
			GameUtil.hiScore = score;
			GameUtil.saveSettings();
		}
		state = 8; //Show restart state
	}

	/**
	 * 生成随机的气泡颜色.
	 * @param reserve 是否保存, 保存后计数器加一
	 */
	public final byte randomColor(boolean reserve)
	{
		byte color;
		// Picks only colours still on the board. The loop ends only if at least one count is
		// non-zero, which advanceShotColor checks before calling. With reserve false, the colour
		// is not counted until updateFrame adds it on landing.
		do
		{
			color = (byte)GameUtil.random(4);
			if (colorCounts[color] != 0)
			{
				break;
			}
		} while (true);

		if (reserve)
		{
			colorCounts[color]++;
		}
		return color;
	}

	public final int startRows()
	{ // count from top
		// Levels 1 and 2 start with 2 and 3 filled rows. Later levels use level-6, at least 4 and
		// at most rowCount-3, so levels 3 to 10 get 4 and level 12 gets 6 if rowCount allows.
		switch (level)
		{
		case 1:
			return 2;

		case 2:
			return 3;

		default:
			return Math.min(Math.max(level - 6, 4), rowCount - 3);
		}
	}

	public final byte shotsPerRow()
	{
		// Level 1 gives 9, so a new top row arrives on the 10th shot that pops nothing; from level
		// 10 on the value is 0, and every such shot adds a row.
		return (byte)Math.max(10 - level, 0);
	}

	public final void restoreState()
	{
		// Restore state
		Clock.setDelay(savedDelay);
		state = savedState;
		requestRedraw();
	}

	public final boolean moveBall(long dt)
	{
		// dt is seconds with 20 fractional bits, cut into steps of at most MAX_STEP (about 6 ms);
		// any time left is dropped once the ball stops.
		while (dt > 0)
		{
			long modelDt = dt;
			if (modelDt > MAX_STEP)
			{
				modelDt = MAX_STEP;
			}
			dt -= modelDt;

			// Shifting by 18 rather than 20 moves the ball four aim lengths per second; with the
			// 39-pixel upward aim, a full step of 6291 moves 39 * 6291 * 4 / 2^20, about 0.94
			// pixels, so collisions are tested at sub-pixel spacing.
			ballXFixed += (ballVelX * modelDt) >> 18;
			ballYFixed += (ballVelY * modelDt) >> 18;

			// 左右墙壁反弹
			if (ballXFixed < (8 << 20))
			{
				// This mirrors x about 8, the ball radius away from the left wall.
				ballXFixed = (16 << 20) - ballXFixed;
				ballVelX = -ballVelX;
			}

			if ((ballXFixed + (8 << 20)) >= screenWidthFixed)
			{
				// Mirrors x about screenWidth - 8, the rightmost centre position; with width 176,
				// x 170 becomes 166.
				ballXFixed = screenWidthFixed -
					(ballXFixed + (8 << 20) - screenWidthFixed) - (8 << 20);

				ballVelX = -ballVelX;
			}

			ballX = (int)(ballXFixed >> 20);
			ballY = (int)(ballYFixed >> 20);

			// The aim sprite slides down by as much as the ball has risen, which moves it off
			// screen as the ball climbs.
			aimY = aimStartY + (startY - ballY);

			// Touching the ceiling ends the flight like a hit; updateFrame then snaps the ball to
			// the nearest empty cell.
			if (ballY - 8 < 0)
			{
				return true;
			}

			if (findCollision(false))
			{
				return true;
			}
		}
		return false;
	}

	public final void requestExit()
	{
		// Restores the clock delay saved on pause and sets exitState to 3 for getExitState.
		Clock.setDelay(savedDelay);
		exitState = 3;
	}

	/**
	 * 重置关卡与游戏设置
	 */
	public final void resetLevel(boolean inOption)
	{
		// Builds a fresh board for the current level: state 0 shows the level prompt and shotState
		// 1 starts aiming. Colour counts are rebuilt from the randomly filled rows, and the
		// off-screen images are created only once. Level-dependent sprites are dropped and
		// reloaded around System.gc() calls.
		state = 0;

		shotState = 1;

		needsRedraw = true;

		lastFrameTime = 0;

		blink = true;

		// choose an initial shot
		aimAngle = 2 << 20; // 垂直向上
		// These two colours are drawn before the counts are rebuilt, so they may match no bubble
		// on the board; later colours come from randomColor.
		currentColor = (byte)GameUtil.random(4);
		nextColor = (byte)GameUtil.random(4);

		rowCountdown = shotsPerRow();
		levelEndSprite = null;
		System.gc();
		// Tinted bubble sprites are built only on the first reset, with hues 16 + 256*i/10, that
		// is 16, 41, 67 up to 220. The last of the nine is also the main bubble sprite.
		if (bubbleSprite == null)
		{
			for (int i = 0; i < bubbleSprites.length; i++)
			{
				Sprite.tintHue = 16 + 256 * i / 10;
				bubbleSprites[i] = new Sprite(64 * 64, "/k20.hex");
			}
			nextBallSprite = Sprite.load("/k21.hex");
			countdownSprite = Sprite.load("/k22.hex");
			bubbleSprite = bubbleSprites[bubbleSprites.length - 1];
		}
		// setup grid
		layoutGrid(10);
		// Rows from filledRows down are set to 80, the empty marker; only the filled cells are
		// counted.
		int filledRows = startRows();
		for (int i = 0; i < colorCounts.length; i++)
		{
			colorCounts[i] = 0;
		}
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < rowWidths[row]; col++)
			{
				byte color;
				if (row < filledRows)
				{
					color = (byte)GameUtil.random(4);
					colorCounts[color]++;
				}
				else
				{
					color = 80;
				}
				grid[col][row] = color;
			}
		}

		if (boardGraphics == null)
		{
			boardImage = Image.createImage(BubbleShooter.screenWidth, BubbleShooter.screenHeight);
			boardGraphics = boardImage.getGraphics();
		}

		boardSprite = null;
		System.gc();

		if (bottomGraphics == null)
		{
			bottomImage = Image.createImage(BubbleShooter.screenWidth, 4 * 8);
			bottomGraphics = bottomImage.getGraphics();
		}

		// set object states
		Sprite.tintHue = 3 * 8;
		Sprite.tintLevel = 6 * 8;
		boardSprite = new Sprite(5184, 1 + ((level - 1) % backgroundCount));

		if (aimSprite == null)
		{
			aimSprite = Sprite.loadFrames("/k23.hex", 4096);
		}

		// Paints the bottom strip before boardSprite is replaced by the full background loaded
		// next; redrawBoard later pastes this strip.
		boardSprite.draw(bottomGraphics, 0, 0, -(32 + (boardSprite.height - screenHeight)));

		boardSprite = null;
		System.gc();
		Sprite.tintHue = 51;
		Sprite.tintLevel = 0;
		boardSprite = Sprite.loadBackground(1 + ((level - 1) % backgroundCount), 4160);
		redrawBoard();

		if (actionHint == null)
		{
			startMessage = GameUtil.getString(9);
			leftLabel = GameUtil.getString(0);
			rightLabel = GameUtil.getString(14);
			actionHint = GameUtil.getString(6);
		}
		if (messageCache == null)
		{
			levelPrefix = GameUtil.getString(5);
			winMessage = GameUtil.getString(7);
			loseMessage = GameUtil.getString(8);
		}

		// Restores the fast delay; on its first frame, state 0 switches to 200.
		Clock.setDelay(5);
	}

	/**
	 * 在顶部插入新的一行气泡
	 */
	public final void addRow()
	{
		// layoutGrid flips every row's width before the copy, and contents move down one row so
		// each keeps its real width and offset. The old bottom row, which is empty here because a
		// filled one ends the round first, is discarded. The new top row uses only colours still
		// on the board and counts them.
		layoutGrid(rowWidths[0]);
		for (int row = rowCount - 1; row > 0; row--)
		{
			for (int col = 0; col < 11; col++)
			{
				grid[col][row] = grid[col][row - 1];
			}
		}

		for (int col = 0; col < rowWidths[0]; col++)
		{
			grid[col][0] = randomColor(true);
		}
	}

	public final void onKeyPressed(int keyCode, int action)
	{
		// Process soft keys
		if (isLeftSoftKey(keyCode))
		{
			if (state == 4 || state == 5)
			{
				/*don't alter state*/
			}
			else if (state == 3)
			{
				// restore state
				restoreState();
			}
			else
			{
				enterPause(true);
			}
			return;
		}
		else if (isRightSoftKey(keyCode))
		{
			if (state == 4 || state == 5)
			{
				/*don't alter state*/
			}
			else if (state == 3)
			{
				requestExit();
			}
			else
			{
				enterPause(false);
			}
			return;
		}

		switch (keyCode)
		{
		case Canvas.KEY_STAR:
			if (Layout.debugKeys)
			{
				nextLevel();
			}
			return;
		}

		// Process Keys
		switch (action)
		{
		case Canvas.FIRE:
			//fire!
			switch (state)
			{
			case 0:
				state = 1;
				break;

			case 2:
				if (shotState == 2)
				{
					shotState = 3;
					needsRedraw = true;
				}
				break;

			case 4:
				levelEndSprite = null;
				System.gc();
				// Loads the background of the level just finished; nextLevel has already raised
				// level, hence level - 2.
				levelEndSprite = Sprite.loadBackground(1 + ((level - 2) % backgroundCount), 64);
				state = 5;
				break;

			case 5:
				state = 7;
				break;

			case 8:
				state = 9;
				break;
			}
			break;

		case Canvas.LEFT:
			leftHeld = true;
			break;

		case Canvas.RIGHT:
			rightHeld = true;
			break;

		}
	}

	public final boolean isLeftSoftKey(int keyCode)
	{
		return (keyCode == -6);
	}

	public final boolean isRightSoftKey(int keyCode)
	{
		return (keyCode == -7);
	}

	public final void onKeyReleased(int keyCode, int action)
	{
		if (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode))
		{
			// Soft keys act on press only
			return;
		}
		switch (action)
		{
		case Canvas.LEFT:
			leftHeld = false;
			leftHoldTime = 0;
			break;

		case Canvas.RIGHT:
			rightHeld = false;
			rightHoldTime = 0;
			break;
		}
	}

	/**
	 * 把下一个气泡设为当前气泡, 并选出新的下一个气泡.
	 * @return 棋盘上已经没有气泡时返回true
	 */
	public final boolean advanceShotColor()
	{
		// Counts are taken after any pops. When the sum is zero the board is clear, nextColor is
		// left as it is, and true tells the caller the level is won.
		int count = 0;
		for (int i = 0; i < 4; i++)
		{
			count += colorCounts[i];
		}
		currentColor = nextColor;
		if (count > 0)
		{
			nextColor = randomColor(false);
		}
		return count == 0;
	}

	public final void renderFrame(Graphics g)
	{
		// State 7 draws the end picture and start text once and moves to 6, whose next frame calls
		// resetLevel(false) without calling updateFrame. States 0, 3, 4 and 8 set a clock delay of
		// 200 and flip blink every frame so their text flashes, and they request full redraws so
		// the old text is cleared.
		if (state == 7)
		{
			levelEndSprite.draw(g, 0, 0, 0);
			GameUtil.drawString(g, startMessage, 10000, ((BubbleShooter.screenHeight -
				GameUtil.font.height) >> 1) - (Layout.fontHeight >> 1));
			state = 6;
		}
		else
		{
			if (state != 6)
			{
				if (state == 5)
					levelEndSprite.draw(g, 0, 0, 0);
				else
					updateFrame(g);
			}

			// State processing
			switch (state)
			{
			case 0:
				// PREPARE STATE
				{
					Clock.setDelay(200);
					// Show state string
					drawCenteredText(g, levelPrefix + " " + level, null, false);
					blink = !blink;
					requestRedraw(); // redraw required
				}
				break;

			// FIRE in state 0 sets state 1; this frame restores the fast delay, clears any pending
			// interruption and enters play.
			case 1:	Clock.setDelay(5);	GameUtil.interrupted = false;	state = 2;	break;

			case 2:
				{
					// PLAYING
					if (GameUtil.interrupted)
					{
						GameUtil.interrupted = false;
						savedState = state;
						savedDelay = Clock.getDelay();
						state = 3;
						leftHeld = false;
						leftHoldTime = 0;
						rightHeld = false;
						rightHoldTime = 0;
					}
				}
				break;

			case 3:
				// PAUSE
				{
					Clock.setDelay(200);
					if (blink)
					{
						GameUtil.drawString(g, leftLabel, 1, BubbleShooter.screenHeight -
							Layout.fontHeight - 1);
						// drawString with a null Graphics is used only for its return value, taken
						// as the label width to right-align it.
						GameUtil.drawString(g, rightLabel, BubbleShooter.screenWidth -
							GameUtil.drawString(null, rightLabel, 0, 0) - 1, BubbleShooter.screenHeight - Layout.fontHeight - 1);
					}
					blink = !blink;
					requestRedraw();
				}
				break;

			case 4:
				{
					// WIN
					Clock.setDelay(200);
					drawCenteredText(g, winMessage, null, false);
					blink = !blink;
					requestRedraw();
				}
				break;

			case 5:
				{
					drawCenteredText(g, "", null, true);
					blink = !blink;
				}
				break;

			case 6:
				{
					// START LEVEL
					resetLevel(false);
				}
				break;

			case 8:
				{
					Clock.setDelay(200);
					// Show state string
					drawCenteredText(g, loseMessage, null, false);
					blink = !blink;
					requestRedraw();
				}
				break;

			case 9:
				{
					resetLevel(true);
				}
				break;
			}
		}
	}

	public final void updateFrame(Graphics g)
	{
		// Computes the frame's time step and copies the board image, clipped when possible, then
		// runs one step of shotState: 1 and 2 aim, 3 flies and lands the ball, 4 and 5 play pop
		// effects, and 6 ends the round.
		long now = System.currentTimeMillis();
		long dt = 0;
		if (state != 2)
		{
			lastFrameTime = 0;
		}
		else
		{
			if (lastFrameTime != 0)
			{
				// Converts milliseconds to seconds with 20 fractional bits: 50 ms gives (50 << 20)
				// / 1000 = 52428. The cap of 104857 is a tenth of a second, so a long stall
				// advances the ball at most that much.
				dt = (now - lastFrameTime) << 20;
				dt /= 1000;
				if (dt > 104857)
				{
					dt = 104857;
				}
			}

			lastFrameTime = now;
		}

		// Without a pending full redraw, only the 5x5 aim dot, or the column from the flying ball
		// to the screen bottom while the aim sprite is visible, is recopied; the clip is then
		// reset to the whole screen.
		if (shotState == 2 && !needsRedraw)
		{
			clipTo(g, targetX - 2, targetY - 2, 5, 5);
		}

		if (shotState == 3 && !needsRedraw)
		{
			clipTo(g, ballX - 8, ballY - 8, 16, aimY < BubbleShooter.screenHeight ?
				BubbleShooter.screenHeight - ballY + 8 : 16);
		}
		g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (shotState == 2 || shotState == 3)
		{
			clipTo(g, 0, 0, screenWidth, screenHeight);
		}

		needsRedraw = false;

		if (state == 3)
		{
			// During pause, the lower-left 16 by 13 area is repainted from the bottom strip, over
			// where redrawBoard drew the next-ball and countdown sprites.
			clipTo(g, 0, screenHeight - 8 - 4 - 1, 4 * 4, 2 * 6 + 1);
			g.drawImage(bottomImage, 0, screenHeight - 32, Graphics.TOP | Graphics.LEFT);
			clipTo(g, 0, 0, screenWidth, screenHeight);
		}

		switch(shotState)
		{
		case 1:
		case 2:
			if (leftHeld)
			{
				// Hold time grows at twice dt and saturates at 1<<20 after half a second held.
				// Turning therefore starts slowly and levels off at 1<<20 per second. The
				// release handler resets it to 0.
				leftHoldTime = Math.min(leftHoldTime + (dt << 1), 1 << 20);
				// Left raises aimAngle up to 2936012 and right lowers it to 1258291. After the >>
				// 2 here and the >> 12 in sinFixed, these become table indices 179 and 76, 51
				// steps of 256 either side of straight up at 128, about 72 degrees; left gives a
				// negative dx.
				aimAngle = Math.min(aimAngle + ((leftHoldTime * dt) >> 20),
					2936012);
			}

			if (rightHeld)
			{
				rightHoldTime = Math.min(rightHoldTime + (dt << 1), 1 << 20);
				aimAngle = Math.max(aimAngle - ((rightHoldTime * dt) >> 20),
					1258291);
			}

			// aimAngle is shifted right by 2, so one full turn is 1<<22 in angle units. The start
			// value 2<<20 maps to index 128, giving sin 0 and cos -99, so dx = 0 and dy = -39
			// (straight up). Both offsets are at most 39 pixels either way.
			int dx = sinFixed(aimAngle >> 2) * 40 / 100;
			int dy = cosFixed(aimAngle >> 2) * 40 / 100;

			// Moves the trajectory dots along; the phase wraps after passing 1 << 20, half a
			// second of play at this rate.
			animPhase += dt << 1;
			if (animPhase > (1 << 20))
			{
				animPhase = 0;
			}

			ballX = screenWidth >> 1;
			ballY = startY;
			aimY = aimStartY;

			targetX = ballX + dx;
			targetY = ballY + dy;

			ballXFixed = ballX << 20;
			ballYFixed = ballY << 20;
			// Velocity is the aim offset in fixed-point pixels, so direction and speed follow the
			// target dot; it is recomputed every aiming frame and used by moveBall once FIRE sets
			// shotState 3.
			ballVelX = (targetX - ballX) << 20;
			ballVelY = (targetY - ballY) << 20;

			bubbleSprite.draw(g, 4, targetX - 2, targetY - 2);

			bubbleSprite.draw(g, currentColor, ballX - 8, ballY - 8);
			aimSprite.draw(g, currentColor, ballX - 8, aimY);

			if (level < 5)
			{
				// Levels 1 to 4 show 4 down to 1 trajectory dots.
				drawTrajectory(g, 5 - level);
			}

			if (shotState == 1)
			{
				// The first aiming frame after a landing moves to 2, the only shot state in which
				// FIRE launches.
				shotState = 2;
			}
			break;

		case 3:
			boolean done = moveBall(dt);

			bubbleSprite.draw(g, currentColor, ballX - 8, ballY - 8);
			if (aimY < screenHeight)
			{
				aimSprite.draw(g, currentColor, ballX - 8, aimY);
			}

			if (done)
			{
				// Snaps the ball into the nearest empty cell within 16 pixels of its centre, and
				// counts its colour before popGroup so that removals balance the count.
				findCollision(true);

				grid[hitCol][hitRow] = currentColor;
				colorCounts[currentColor]++;
				// Outcomes in order: a pop plays effects (4), and an empty board goes to 5 for the
				// next level; otherwise a full bottom row loses (6); otherwise the miss counts
				// down and may push a new top row, which can itself fill the bottom row.
				if (popGroup(hitCol, hitRow))
				{
					shotState = 4;
					redrawBoard();
					if (advanceShotColor())
					{
						shotState = 5;
					}
				}
				else if (lastRowHasBubbles())
				{
					shotState = 6;
					redrawBoard();
				}
				else
				{
					shotState = 1;
					rowCountdown--;
					if (rowCountdown < 0)
					{
						rowCountdown = shotsPerRow();
						addRow();
						if (lastRowHasBubbles())
						{
							shotState = 6;
						}
					}

					advanceShotColor();

					redrawBoard();
				}
			}
			break;

		case 4:
		case 5:
			// The pop animation runs until Effects.current becomes null; then 5 raises the level
			// and 4 returns to aiming.
			if (Effects.current == null)
			{
				if (shotState == 5)
				{
					shotState = 0;
					nextLevel();
				}
				else
				{
					shotState = 1;
					redrawBoard();
				}
			}
			else
			{
				Effects.current.draw(g, dt, bubbleSprites);
			}
			break;

		case 6:
			shotState = 0;
			// finishLevel records any new high score and switches the outer state to 8, the lose
			// screen.
			finishLevel();
		}
	}

	public final void redrawBoard()
	{
		// Rebuilds the off-screen board from the background, the bottom strip, every occupied
		// cell, the next-ball sprite in nextColor and the countdown sprite, which gets
		// rowCountdown where bubbles get their colour. It must run after grid, nextColor or
		// rowCountdown change, since frames only copy this image.
		boardSprite.draw(boardGraphics, 0, 0, 0);
		boardGraphics.drawImage(bottomImage, 0, screenHeight - 32, Graphics.TOP | Graphics.LEFT);
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < rowWidths[row]; col++)
			{
				int x = cellX[col][row];
				int y = cellY[col][row];
				byte color = grid[col][row];
				if (color == 80)
				{
					continue;
				}
				bubbleSprite.draw(boardGraphics, color, x, y);
			}
		}
		nextBallSprite.draw(boardGraphics, nextColor, 1, screenHeight - nextBallSprite.height - 1);
		countdownSprite.draw(boardGraphics, rowCountdown, 10, screenHeight - countdownSprite.height - 1);
	}

	public final void drawCenteredText(Graphics g,
		String top, String bottom, boolean twoOptions)
	{
		// With no bottom line, the title sits half a line spacing above centre instead of a full
		// one. The hint below blinks with blink, or sits at the bottom edge when twoOptions is
		// set.
		int verticalScale = (bottom == null) ? 2 : 1;
		int totalTextHeight = Layout.fontHeight + Layout.lineSpacing;
		int diff = (totalTextHeight / verticalScale);
		int top_y = (screenHeight - Layout.fontHeight) >> 1;
		int bot_y = top_y;

		top_y -= diff;

		GameUtil.drawString(g, top, 10000, top_y);
		if (bottom != null)
		{
			GameUtil.drawString(g, bottom, 10000, bot_y);
		}

		if (blink)
		{
			int y = bot_y + diff;
			if (twoOptions)
			{
				y = screenHeight - Layout.fontHeight - 1;
			}
			GameUtil.drawString(g, actionHint, 10000, y);
		}
	}

	/**
	 * 沿瞄准方向绘制虚线, 遇到气泡或屏幕边缘时停止.
	 */
	public final void drawTrajectory(Graphics g, int dotCount)
	{
		// Samples points every 8 pixels along the aim from 40 pixels out, shifted forward by up to
		// 40 pixels through animPhase, and draws a 2x2 dot at every fifth sample, so the dots are
		// 40 pixels apart. It stops at the top edge, over an occupied cell or outside the columns,
		// and does not follow wall bounces.
		int col = 0;
		int row = 0;
		int ox = 0;
		int oy = 0;
		int spacing = 8;
		int sample = 0;
		for (int i = 0; i < dotCount * 5; i++)
		{
			sample++;
			int distance = 40 + i * spacing + (int)((animPhase * 40) >> 20);
			ox = ballX + sinFixed(aimAngle >> 2) * distance / 100 - 1;
			oy = ballY + cosFixed(aimAngle >> 2) * distance / 100 - 1;

			if (oy < 1)
			{
				return;
			}

			// Inverts layoutGrid: rows start at y 1 every 14 pixels, and a first-column x of 0
			// marks an unshifted row; otherwise 8 pixels are removed before dividing by 16.
			row = (oy - 1) / 14;
			col = (ox - (cellX[0][row] == 0 ? 0 : 8)) / 16;

			if (col < 0 || col >= cellX.length || grid[col][row] != 80)
			{
				return;
			}

			if (sample == 5)
			{
				sample = 0;
				// render trajectory
				g.setColor(0xC00000);
				g.fillRect(ox, oy, 2, 2);
				// Each drawn dot forces a full board copy on the next frame, so the moving dots
				// leave no trail.
				needsRedraw = true;
			}
		}
	}

	public final void requestRedraw()
	{
		needsRedraw = true;
	}

	public static final void clipTo(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	public final void enterPause(boolean toGame)
	{
		// Push state, and goto pause mode
		savedState = state;
		// Saves the state and clock delay for restoreState; the pause frame itself sets the slower
		// delay.
		savedDelay = Clock.getDelay();
		state = 3;
	}

	/**
	 * 正弦, 值放大了100倍.
	 */
	public static final int sinFixed(long i)
	{
		// One turn is 256 table steps of 4096 input units each; quadrants reuse the 64-entry
		// table, mirrored for 64 to 127 and negated for 128 to 255. Example: index 100 returns
		// sinTable[27], which is 61.
		int idx = ((int)(i >> 12)) & 255;
		if (idx < 64)
		{
			return sinTable[idx];
		}
		else if (idx < 128)
		{
			return sinTable[127 - idx];
		}
		else if (idx < 192)
		{
			return -sinTable[idx - 128];
		}
		else
		{
			return -sinTable[63 - (idx - 192)];
		}
	}

	public final int getExitState()
	{
		// Once exit is requested, any running effect is cleared before the value is returned.
		if (exitState == 3)
		{
			Effects.clear();
		}
		return exitState;
	}

	public final void nextLevel()
	{
		// Raises both the stored and the local level and saves settings; state 4 shows the win
		// screen, which later leads through states 5, 7 and 6 to resetLevel for the new level.
		GameUtil.level++;
		level++;
		GameUtil.saveSettings();
		state = 4;
	}
}
