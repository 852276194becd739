import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a versus match, lost, then (restarted) won against the last opponent. Name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchEndTest {

	@Test
	public void a_lossShowsContinuePromptAndYesRestartsMatch() {
		Fight.versus();
		Fight.onGame(() -> Frame.battleStats[16] = 1); // one round lost already, as play reaches it
		Fight.timeOut(30, 80);
		assertEquals(1, GameCanvas.roundResult);
		// The second lost round ends the match.
		assertEquals(2, Frame.battleStats[16]);
		Fight.state(66, 10000);
		Emu.waitFor("the continue prompt", () -> (Boolean) Play.get("confirmShown"), 5000);
		Emu.tap(Emu.FIRE);
		Fight.state(61, 2000);
		// A yes resets both players' wins and the round count to 0, and health to full.
		assertEquals(0, Frame.battleStats[15] + Frame.battleStats[16] + Frame.battleStats[10]);
		assertEquals(100, Frame.battleStats[0]);
		Fight.state(10, 20000);
	}

	@Test
	public void b_winOverLastOpponentShowsClearScreenRatingThenHeroSelect() {
		// in the restarted match: four opponents beaten and one round won, as play reaches them
		Fight.onGame(() -> {
			// Index 4 is the last of the five picked opponents.
			GameCanvas.opponentIndex = 4;
			Frame.battleStats[15] = 1;
		});
		// Player one has more health and wins the round.
		Fight.timeOut(80, 30);
		assertEquals(0, GameCanvas.roundResult);
		assertEquals(2, Frame.battleStats[15]);
		Fight.state(101, 10000);
		Fight.state(91, 5000);
		Emu.frames(2);
		Emu.tap(Emu.FIRE);
		Fight.loadsBack(70);
	}
}
