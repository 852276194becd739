import static org.junit.Assert.*;

import org.junit.Test;

/** Quit → yes → exit screen 3 → 退出 (right soft key) ends the MIDlet without a platform request. */
public class QuitExitTest {
	@Test
	public void exitKeyEndsMidlet() {
		Play.exitScreen();
		// The exit screen does not end the MIDlet by itself.
		assertFalse(Emu.ended());
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitFor("the MIDlet to end", Emu::ended, 10000);
		assertTrue(GameCanvas.exitRequested);
		// Leaving by 退出 makes no platform request.
		assertTrue(Emu.requests.isEmpty());
	}
}
