import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pausing a fight with the right soft key or by hiding the canvas, one game. Name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	/** In the pause menu 11 the round clock stands still; settle: then waits until it takes keys (faded and slid in). */
	static void paused(boolean settle) {
		Fight.state(11, 2000);
		// The clock must read the same three frames later.
		int t = GameCanvas.roundCountdown;
		Emu.frames(3);
		assertEquals(t, GameCanvas.roundCountdown);
		if (settle) {
			Play.settle(11);
			// Keys act only once the options have slid fully in.
			Emu.waitFor("the options slid in", () -> Play.i("optionOffset") == 0, 2000);
		}
	}

	static void resumed() {
		Fight.state(10, 2000);
		int t = GameCanvas.roundCountdown;
		Emu.frames(3);
		// The clock falling over three frames shows the round is running again.
		assertTrue(GameCanvas.roundCountdown < t);
	}

	@Test
	public void a_softKeyMenuHelpBackAndResume() {
		Fight.versus();
		Emu.tap(Emu.SOFT_RIGHT);
		paused(true);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE); // help
		Play.settle(89);
		Emu.tap(Emu.SOFT_RIGHT);
		paused(true);
		// Coming back from help leaves the cursor on resume.
		assertEquals(0, Play.i("cursorPos"));
		Emu.tap(Emu.FIRE); // resume
		resumed();
	}

	@Test
	public void b_hideNotifyPausesBehindOverlayUntilHash() {
		Fight.onGame(() -> Fight.call("hideNotify"));
		paused(false); // behind the overlay "按#号键继续"
		assertTrue((Boolean) Play.get("hidden"));
		// Fire and the right soft key are ignored while hidden; only '#' lifts the overlay.
		Emu.tap(Emu.FIRE);
		Emu.tap(Emu.SOFT_RIGHT);
		assertTrue((Boolean) Play.get("hidden"));
		assertEquals(11, GameCanvas.screenState);
		Emu.tap('#');
		assertFalse((Boolean) Play.get("hidden"));
		paused(true);
		Emu.tap(Emu.SOFT_RIGHT);
		resumed();
	}

	@Test
	public void c_quitAsksThenLoadsHeroSelect() {
		Emu.tap(Emu.SOFT_RIGHT);
		paused(true);
		Emu.tap(Emu.UP); // wraps to quit
		Emu.tap(Emu.FIRE);
		assertTrue((Boolean) Play.get("menuOpen")); // the confirm, string 1408
		// "No" keeps the game in the pause menu, 11.
		Emu.tap(Emu.SOFT_RIGHT);
		assertFalse((Boolean) Play.get("menuOpen"));
		assertEquals(11, GameCanvas.screenState);
		// Fire on quit again, then fire for yes.
		Emu.tap(Emu.FIRE);
		Emu.tap(Emu.FIRE);
		Fight.loadsBack(70);
	}
}
