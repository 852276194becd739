import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hero select, the fight's start, play, round ends and a won match, one versus game: the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest {

	private static int cursor() {
		// Reading through Number works for any integer field type.
		return ((Number) Play.get("heroCell")).intValue();
	}

	@Test
	public void a_heroSelectMovesOverSixHeroesAndConfirmRollsRival() {
		Play.menu();
		Emu.tap(Emu.FIRE);
		Play.settle(67);
		Emu.tap(Emu.FIRE); // row 0: option 1, versus
		Play.settle(70);
		assertEquals(0, cursor());
		// Right wraps from 5 to 0, and left then wraps back from 0 to 5.
		for (int c : new int[] { 1, 2, 3, 4, 5, 0 }) {
			Emu.tap(Emu.RIGHT);
			assertEquals(c, cursor());
		}
		Emu.tap(Emu.LEFT);
		assertEquals(5, cursor());
		// down and up keep the column of the 3 x 2 grid (cells y * 3 + x)
		StringBuilder rows = new StringBuilder();
		for (int col = 0; col < 3; col++) {
			for (int n = 0; n < 6 && cursor() != col; n++) {
				Emu.tap(Emu.RIGHT);
			}
			// In the 3 x 2 grid, down from column c gives cell c + 3, and up returns to c.
			Emu.tap(Emu.DOWN);
			rows.append(cursor());
			Emu.tap(Emu.UP);
			rows.append(cursor());
		}
		for (int n = 0; n < 6 && cursor() != 2; n++) {
			Emu.tap(Emu.RIGHT);
		}
		Emu.tap(Emu.FIRE);
		Fight.state(9, 10000);
		assertEquals(2, GameCanvas.heroOne);
		int[] picked = (int[]) Play.get("pickedIndexes");
		assertEquals(picked[0], GameCanvas.heroTwo);
		boolean[] seen = new boolean[6];
		// Five distinct opponents are drawn from the five heroes other than player one's hero, 2.
		for (int i = 0; i < 5; i++) {
			assertNotEquals(2, picked[i]);
			assertFalse(seen[picked[i]]);
			seen[picked[i]] = true;
		}
		assertEquals("down, up from heroes 0, 1, 2", "304152", rows.toString());
	}

	@Test
	public void b_curtainsEntryAndBannerLeadToPlay() {
		Fight.state(61, 20000);
		assertEquals(6, Frame.playerOne.moveState); // entering
		assertEquals(6, Frame.playerTwo.moveState);
		// Both players enter from outside the 176 px view.
		assertTrue((Frame.playerOne.posX >> 8) < GameCanvas.offsetX);
		assertTrue((Frame.playerTwo.posX >> 8) > GameCanvas.offsetX + 176);
		Fight.state(63, 10000); // the first round of a challenge
		Emu.waitFor("the banner: 准备 and round 1", () -> Fight.word(4) && Fight.word(5), 5000);
		assertEquals(64, GameCanvas.screenState);
		// Fight start positions are 88 px apart.
		assertEquals(GameCanvas.offsetX + 44, Frame.playerOne.posX >> 8);
		assertEquals(GameCanvas.offsetX + 132, Frame.playerTwo.posX >> 8);
		assertEquals(0, Frame.playerOne.moveState + Frame.playerTwo.moveState);
		Fight.state(10, 10000);
		assertEquals(100, Frame.battleStats[0]);
		assertEquals(100, Frame.battleStats[1]);
		assertEquals(0, Frame.battleStats[15] + Frame.battleStats[16]);
	}

	@Test
	public void c_clockRunsAiWalksInAndHitsLowerHealthAndCountCombo() {
		int t = GameCanvas.roundCountdown;
		int x2 = Frame.playerTwo.posX;
		Emu.frames(12);
		assertTrue(GameCanvas.roundCountdown <= t - 10);
		assertTrue(Frame.battleStats[8] <= t - 9);
		assertTrue("the AI walks in", Frame.playerTwo.posX < x2);
		Fight.hitTwo();
		int hp = Frame.battleStats[1];
		assertTrue(hp < 100);
		// Slot 22 counts the combo.
		assertEquals(1, Frame.battleStats[22]);
		assertEquals(8, Frame.playerTwo.moveState); // hurt
		assertTrue(Frame.battleStats[6] >= 1); // power bar
		Emu.waitFor("player one's punch to end", () -> Frame.playerOne.moveState == 0, 2000);
		// A hit while player two is still hurt extends the combo to 2.
		Fight.hitTwo(); // at once, while player two is still hurt
		assertTrue(Frame.battleStats[1] < hp);
		assertEquals(2, Frame.battleStats[22]);
	}

	@Test
	public void d_knockOutWinsRoundAndNextRoundStarts() {
		Fight.knockOutTwo();
		assertEquals(0, GameCanvas.roundResult);
		assertEquals(1, Frame.battleStats[15]);
		assertEquals(0, Frame.battleStats[16]);
		Emu.waitFor("result word 1", () -> Fight.word(1), 5000);
		// One round has been played, and round word 6 comes next.
		nextRound(1, 6);
	}

	@Test
	public void e_timeOutGivesRoundToMoreHealth() {
		// Player two has more health and wins the round.
		Fight.timeOut(40, 60);
		assertEquals(1, GameCanvas.roundResult);
		assertEquals(1, Frame.battleStats[15]);
		assertEquals(1, Frame.battleStats[16]);
		Emu.waitFor("result word 2", () -> Fight.word(2), 5000);
		nextRound(2, 7);
	}

	/** 65 → 66 → 61 with full health, the round count and the wins kept → banner (round word) → play. */
	private static void nextRound(int rounds, int roundWord) {
		Fight.state(66, 10000);
		Fight.state(61, 5000);
		assertEquals(100, Frame.battleStats[0]);
		assertEquals(100, Frame.battleStats[1]);
		assertEquals(rounds, Frame.battleStats[10]);
		Fight.state(64, 10000);
		Emu.waitFor("round word " + roundWord, () -> Fight.word(roundWord), 5000);
		Fight.state(10, 10000);
	}

	@Test
	public void f_secondWinEndsMatchAndLoadsNextOpponent() {
		int rival = GameCanvas.heroTwo;
		Fight.knockOutTwo();
		assertEquals(2, Frame.battleStats[15]);
		// The second won round ends the match and loads the next opponent.
		Fight.state(9, 10000);
		assertEquals(1, GameCanvas.opponentIndex);
		assertEquals(((int[]) Play.get("pickedIndexes"))[1], GameCanvas.heroTwo);
		assertNotEquals(rival, GameCanvas.heroTwo);
		Fight.state(61, 10000);
		// Both players' wins and the round count start again from zero.
		assertEquals(0, Frame.battleStats[15] + Frame.battleStats[16] + Frame.battleStats[10]);
	}
}
