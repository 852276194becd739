import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the fight rests on: boxes, draws, tutorial rows, sprite counts, match routing, hits, the AI, round results. Name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightRulesTest {

	@BeforeClass
	public static void menu() {
		Play.menu();
	}

	/**
	 * The first four values are one box's left, top, right and bottom, the next four the other's.
	 * Both argument orders must agree, so a check that only works one way round fails.
	 */
	private static boolean meet(int... c) {
		short[] a = { (short) c[0], (short) c[1], (short) c[2], (short) c[3] };
		short[] b = { (short) c[4], (short) c[5], (short) c[6], (short) c[7] };
		return Geometry.intersects(a, b) && Geometry.intersects(b, a);
	}

	@Test
	public void a_boxesMeetWhenTheyOverlapOrTouch() {
		// Edges are inclusive: a shared edge or a shared corner counts as meeting, and a gap of
		// one pixel does not.
		assertTrue(meet(0, 0, 10, 10, 10, 0, 20, 10)); // right edge on left edge
		assertTrue(meet(0, 0, 10, 10, 0, 10, 10, 20)); // bottom on top
		assertTrue(meet(0, 0, 10, 10, 3, 3, 4, 4)); // inside
		assertTrue(meet(0, 0, 10, 10, -5, -5, 0, 0)); // corners
		assertFalse(meet(0, 0, 10, 10, 11, 0, 20, 10)); // one pixel apart
		assertFalse(meet(0, 0, 10, 10, 0, 11, 10, 20));
		assertFalse(meet(0, 0, 10, 10, 5, 20, 15, 30)); // x overlaps, y not
		assertFalse(meet(0, 0, 10, 10, 20, 5, 30, 8)); // y overlaps, x not
	}

	@Test
	public void b_randomRangeDrawsBothEnds() {
		boolean[] seen = new boolean[5];
		// Each value has a one-in-five chance per draw, so missing one in 1000 draws is
		// vanishingly unlikely unless an end of the range is excluded.
		for (int n = 0; n < 1000; n++) {
			int r = GameData.randomRange(-2, 2);
			assertTrue(r >= -2 && r <= 2);
			// Adding 2 maps -2..2 onto indexes 0..4.
			seen[r + 2] = true;
		}
		assertTrue(Arrays.toString(seen), seen[0] && seen[1] && seen[2] && seen[3] && seen[4]);
		// A range of one value returns that value.
		assertEquals(0, GameData.randomRange(0, 0));
	}

	@Test
	public void c_levelTilesParseCommaRowsFromStart() {
		short[][][] got = new short[2][][];
		Fight.onGame(() -> {
			String[] keep = GameCanvas.menuItems;
			GameCanvas.menuItems = new String[] { "9", "1,2,3", "", "-40,5,0,32767,7", "7" };
			// Arguments are start row and count. Row 0 is skipped, and the empty row gives an
			// empty array rather than being dropped.
			got[0] = GameData.loadLevelTiles(1, 4);
			got[1] = GameData.loadLevelTiles(4, 1);
			GameCanvas.menuItems = keep;
		});
		// Negatives and 32767, the largest short, come back unchanged.
		assertEquals("[[1, 2, 3], [], [-40, 5, 0, 32767, 7], [7]]", Arrays.deepToString(got[0]));
		assertEquals("[[7]]", Arrays.deepToString(got[1]));
	}

	@Test
	public void c_spriteCountsReadAsUnsignedBytes() {
		// As a signed byte 200 is -56, so a signed read would fail here.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] { (byte) 200 }));
		assertEquals(200, GameCanvas.readUnsignedByte(in));
	}

	/** shouldContinue with these mode flags, wins and points: whether the round end goes on, and the failed flag. */
	private static String goesOn(int flags, int wins1, int wins2, int points) {
		String[] r = new String[1];
		Fight.onGame(() -> {
			Object keep = Play.get("inputFlags");
			// Slots 15 and 16 are the two players' round wins. They are restored afterwards so
			// later tests see the game's own values.
			short k1 = Frame.battleStats[15], k2 = Frame.battleStats[16];
			Fight.set("inputFlags", flags);
			Fight.set("totalPoints", points);
			Frame.battleStats[15] = (short) wins1;
			Frame.battleStats[16] = (short) wins2;
			r[0] = Fight.call("shouldContinue") + " " + Play.get("failed");
			Fight.set("inputFlags", keep);
			Fight.set("totalPoints", 0);
			Fight.set("failed", false);
			Frame.battleStats[15] = k1;
			Frame.battleStats[16] = k2;
		});
		return r[0];
	}

	@Test
	public void d_matchGoesOnUntilRivalWinsTwiceOrHeroRoadLosesOnce() {
		assertEquals("true false", goesOn(4, 2, 1, 0)); // won: on to the next opponent
		assertEquals("true false", goesOn(4, 1, 1, 0));
		assertEquals("false false", goesOn(4, 1, 2, 0)); // lost: continue prompt
		// Flag 131072 marks the hero road, where one lost round ends the run and the points choose
		// between the continue and upload prompts.
		assertEquals("true false", goesOn(131072, 1, 0, 0));
		assertEquals("false false", goesOn(131072, 0, 1, 0)); // lost without points: continue prompt
		assertEquals("false true", goesOn(131072, 0, 1, 120)); // lost with points: upload prompt
	}

	/** Player one punches with player two dx px ahead and dy px higher (both placed between two frames): the damage. */
	private static int punch(int dx, int dy) {
		int[] hurt = new int[1];
		Fight.onGame(() -> {
			Frame a = Frame.playerOne, b = Frame.playerTwo;
			// Positions are in 1/256 px. Because + binds tighter than <<, the whole sum is
			// shifted: 40 px is 40 << 8 = 10240.
			a.posX = GameCanvas.offsetX + 88 << 8;
			a.posY = 170 << 8;
			b.posX = a.posX + (dx << 8);
			b.posY = a.posY - (dy << 8);
			a.grounded = true;
			// With dy above zero, player two is in the air.
			b.grounded = dy == 0;
			a.moveState = b.moveState = 0;
			int hp = Frame.battleStats[1];
			// The key counts as newly pressed for the first update only, so the punch starts once.
			Fight.set("newKeys", 512); // '5' just pressed
			// Six updates give the punch time for its attack box to come out.
			for (int n = 0; n < 6; n++) {
				a.update();
				Fight.set("newKeys", 0);
			}
			hurt[0] = hp - Frame.battleStats[1];
			// Player two goes back to the floor so the next call starts from standing.
			b.posY = a.posY;
			b.grounded = true;
		});
		return hurt[0];
	}

	@Test
	public void e_punchHurtsOnlyWhereItsAttackBoxMeetsTheBody() {
		Fight.versus();
		assertTrue(punch(40, 0) > 0);
		assertTrue(punch(-40, 0) > 0); // turned to face player two on the left
		assertEquals(0, punch(90, 0)); // out of reach
		assertEquals(0, punch(40, 100)); // over the fist
	}

	/** Player two's AI at this level, 600 updates 30 px from player one (lying, so blows do nothing): attacks started. */
	private static int attacks(int level) {
		int[] n = new int[1];
		Fight.onGame(() -> {
			Frame a = Frame.playerOne, b = Frame.playerTwo;
			// The AI level is saved and restored around the run.
			int keep = Frame.s_aiLevel;
			Frame.s_aiLevel = level;
			a.posX = GameCanvas.offsetX + 70 << 8;
			a.moveState = 9;
			b.posY = a.posY;
			b.grounded = true;
			b.moveState = 0;
			for (int i = 0; i < 600; i++) {
				// Player two is put back 30 px away before every update, so walking never changes
				// the distance.
				b.posX = a.posX + (30 << 8);
				b.update();
				if (b.moveState == 7) {
					n[0]++;
					b.moveState = 0; // ready again at once
				}
			}
			a.moveState = 0;
			Frame.s_aiLevel = keep;
		});
		return n[0];
	}

	@Test
	public void f_higherAiLevelAttacksMoreOften() {
		int low = attacks(0), mid = attacks(1), high = attacks(2);
		// The order must be strict at each step.
		assertTrue(low + " < " + mid + " < " + high, low < mid && mid < high);
	}

	@Test
	public void g_knockOutOfPlayerOneGivesRoundToPlayerTwo() {
		// Slot 0 is player one's health, so any hit knocks them out.
		Fight.onGame(() -> Frame.battleStats[0] = 1);
		Fight.state(65, 20000); // the AI lands a hit
		assertEquals(1, GameCanvas.roundResult);
		assertEquals(0, Frame.battleStats[15]);
		assertEquals(1, Frame.battleStats[16]);
	}

	@Test
	public void h_timeOutWithEqualHealthIsTieAndReplaysRound() {
		Fight.state(10, 30000);
		// Slot 10 counts the rounds played.
		assertEquals(1, Frame.battleStats[10]);
		// With equal health the result is 2, and the wins from the knock-out stay as they were.
		Fight.timeOut(50, 50);
		assertEquals(2, GameCanvas.roundResult);
		assertEquals(0, Frame.battleStats[15]);
		assertEquals(1, Frame.battleStats[16]);
		Emu.waitFor("result word 3", () -> Fight.word(3), 5000);
		Fight.state(61, 10000);
		assertEquals(1, Frame.battleStats[10]); // the tied round is not counted
		Fight.state(64, 10000);
		Emu.waitFor("round word 6 again", () -> Fight.word(6), 5000);
	}
}
