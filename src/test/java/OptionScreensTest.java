import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The option screens of the two-phone menus (entered as the game's own code switches), in one game: name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionScreensTest {

	@BeforeClass
	public static void menu() {
		Play.menu();
	}

	private static void enter(int state) {
		// The state is switched by the game's own code, as the screens are reached in play.
		Fight.onGame(() -> GameCanvas.setState(state));
		Play.settle(state);
	}

	@Test
	public void a_panelsStepToTheirSecondOption() {
		for (int state : new int[] { 71, 13 }) {
			enter(state); // the option under the cursor is kept from the screen before
			// At most two taps, since the cursor may already be on 1.
			for (int n = 0; n < 2 && Play.i("listIndex") != 1; n++) {
				Emu.tap(Emu.RIGHT);
			}
			assertEquals(1, Play.i("listIndex"));
			Emu.tap(Emu.FIRE);
			// Both panels' second option leads to 74.
			Emu.waitFor(state + "'s second option, 74", () -> GameCanvas.screenState == 74, 10000);
		}
	}

	@Test
	public void b_checkboxCursorGoesDownToTheLastRow() {
		enter(86);
		// Three downs over three rows stop on the last row, 2, without wrapping.
		for (int n = 0; n < 3; n++) {
			Emu.tap(Emu.DOWN);
		}
		assertEquals(2, Play.i("cursorRow"));
		// Left ticks the row under the cursor, so only the last row is checked.
		Emu.tap(Emu.LEFT);
		assertEquals("[false, false, true]", Arrays.toString((boolean[]) Play.get("itemChecked")));
	}
}
