import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet paused (Main.pauseApp, as MicroEmulator's pause does) during the first fight. */
public class PauseAppTest {
	@Test
	public void pauseAppPausesAndResumeReturnsToPlay() {
		Fight.versus();
		// The pause is called on the game's side, as the emulator calls it.
		Fight.onGame(() -> MIDletBridge.getMIDletAccess().pauseApp());
		PauseTest.paused(false); // behind the overlay, as hideNotify leaves it
		// '#' lifts the overlay into the pause menu.
		Emu.tap('#');
		PauseTest.paused(true);
		Emu.tap(Emu.SOFT_RIGHT); // resume
		PauseTest.resumed();
	}
}
