import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameData
{
	/**
	 * Screen layouts, one row per layout number, read by setState. Each row holds two rectangle
	 * corners (x1, y1, x2, y2), the box x, y, width and height, then the list x, y, width and height.
	 * drawSideBox draws the 144x60 eventbox frame from boxX - 18, so boxX 34 centres it on x 88 and the
	 * box text wraps at boxW 136. The list rect sits inside drawFrame(g, 30, 24), and its page counter
	 * (listY + listH + 20) stays above the soft-key labels. Row 3 is the mode select: three 100x36
	 * frames at y 30, 86 and 142.
	 */
	static final int[][] layouts = {
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 38, 30, 100, 36, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 },
		{ 0, 0, 176, 208, 34, 70, 136, 60, 30, 30, 116, 130 } };

	/** The hero shown in each hero-select grid slot 0..5 (cells numbered y * 3 + x). */
	static final byte[] heroOrder = { 0, 1, 2, 3, 4, 5 };

	/** The name plate of each hero: x, y, width, height in /chooseplayname.img (64x96). */
	static final int[][] iconRects = {
		{ 0, 0, 64, 16 },
		{ 0, 16, 64, 16 },
		{ 0, 32, 64, 16 },
		{ 0, 48, 64, 16 },
		{ 0, 64, 64, 16 },
		{ 0, 80, 64, 16 } };

	/**
	 * The mode labels: x, y, width, height in /LowerMenuStr.img (112x48). The highlighted copy of each
	 * label sits right of it, at x + width.
	 */
	static final int[][] spriteRects = {
		{ 0, 0, 56, 16 },
		{ 0, 16, 56, 16 },
		{ 0, 32, 56, 16 } };

	/** The centre of each hero-select slot: the 36x40 grid cells from (25, 53), 44 and 55 apart. */
	static final int[][] slotPositions = {
		{ 43, 73 },
		{ 87, 73 },
		{ 131, 73 },
		{ 43, 128 },
		{ 87, 128 },
		{ 131, 128 } };

	/** Soft-key captions: confirm, back, yes, no. */
	static final String[] labels = { "确定", "返回", "是", "否" };

	/**
	 * Story levels, one row each: player hero, opponent hero, /c.bin block (also the image group),
	 * Frame.mode, and 1 when the next level loads as soon as this stage is cleared (0 fights here).
	 * Reaching the last row ends the story when its stage is cleared.
	 */
	static final byte[][] levelDefs = {
		{ 0, 1, 0, 0, 1 },
		{ 0, 2, 0, 0, 0 },
		{ 0, 3, 0, 0, 0 } };

	/** The /c.bin block of each hero's stage; its number is also the Sprite.stageGroupMasks group bit. */
	static final byte[] levelLoadSequence = { 0, 0, 0, 0, 0, 0 };

	/** Fade visibility for the round and stage fades: 0 is dark, 20 and above is clear. */
	static int fadeStep;
	/** The 20-step menu transition count. */
	static int tickCounter;
	static int frameCount;
	static int timeout;

	private static Random random;

	static void init()
	{
		// Each init replaces the generator, so reload starts a fresh random sequence.
		random = new Random();
	}

	/** Starts over as at start-up. */
	static void reload()
	{
		init();
	}

	/** A fade-out starts clear and counts down; a fade-in starts dark and counts up. */
	static void prepare(boolean fadeOut)
	{
		fadeStep = fadeOut ? 20 : 0;
	}

	/** Nothing to load: prepare has already set up the fade. */
	static void load()
	{
	}

	/** The menu and game flags only choose music, and the game has no audio output: nothing to keep. */
	static void setMenuFlag(boolean flag)
	{
	}

	static void setGameFlag(boolean flag)
	{
	}

	/** The game has no audio output, so there is nothing to apply the flags to. */
	static void apply()
	{
	}

	/**
	 * State 61 calls this every frame while it counts fadeStep to 20, so fadeStep is left alone here;
	 * prepare sets it.
	 */
	static void reset()
	{
		reset(false);
	}

	static void reset(boolean clearFlags)
	{
		tickCounter = 0;
		timeout = 0;
	}

	/** Runs once per frame of a fade or menu transition; the callers step the counters themselves. */
	static void updateFade()
	{
	}

	/**
	 * Draws text in textColor with a one-pixel outline in outlineColor (left, right, above and below),
	 * using the current font. Equal colours draw no outline.
	 */
	static void drawOutlinedString(Graphics g, String text, int textColor, int outlineColor, int x, int y, int anchor)
	{
		// The outline is drawn first so the text lands on top; equal colours skip four draws that
		// would not show.
		if (textColor != outlineColor) {
			g.setColor(outlineColor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/** A uniform random number from min to max, both included. */
	static int randomRange(int min, int max)
	{
		// max must be at least min, or nextInt gets a bound of 0 or less and throws
		// IllegalArgumentException. For 3..5 this calls nextInt(3).
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Parses count rows of comma-separated decimal numbers from GameCanvas.menuItems, starting at
	 * index start. An empty string gives an empty row.
	 */
	static short[][] loadLevelTiles(int start, int count)
	{
		short[][] rows = new short[count][];
		for (int i = 0; i < count; i++) {
			String s = GameCanvas.menuItems[start + i];
			int n = 0;
			// An empty string gives zero fields; otherwise the count is commas plus one, so
			// "4,7,9" gives 3.
			if (s.length() > 0) {
				n = 1;
				for (int j = 0; j < s.length(); j++) {
					if (s.charAt(j) == ',') {
						n++;
					}
				}
			}
			rows[i] = new short[n];
			int from = 0;
			for (int k = 0; k < n; k++) {
				// The last field has no comma after it, so it runs to the end of the string.
				int to = s.indexOf(',', from);
				if (to < 0) {
					to = s.length();
				}
				// Every field must be a decimal number after trimming. An empty field, as in
				// "4,,9" or after a trailing comma, makes parseInt throw NumberFormatException.
				// Values outside short range wrap in the cast.
				rows[i][k] = (short)Integer.parseInt(s.substring(from, to).trim());
				from = to + 1;
			}
		}
		return rows;
	}
}
