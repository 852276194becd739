/** Steps a player takes in the running game (started by Emu), and GameCanvas's private statics read by reflection. */
final class Play {

	static Object get(String name) {
		// Fields are looked up by name, so renaming one breaks the tests only when they run.
		return Fight.get(GameCanvas.class, name);
	}

	static int i(String name) {
		return ((Number) get(name)).intValue();
	}

	/** No fade or pending action: the state reads keys (GameCanvas.isTransitionIdle). */
	static boolean idle() {
		return !(Boolean) get("fadingIn") && !(Boolean) get("fadingOut") && !(Boolean) get("actionPending");
	}

	/** Waits until the game is in the state and its transition has finished. */
	static void settle(int state) {
		Emu.waitFor("state " + state + " settled", () -> GameCanvas.screenState == state && idle(), 30000);
	}

	/** Starts the game if needed and goes past the title to the main menu, settled. */
	static void menu() {
		Emu.start();
		// The title is skipped when the menu is already showing, so menu() can be called many
		// times in one game.
		if (GameCanvas.screenState != 7) {
			// A '#' is sent only after more than five intro frames, when the title takes keys.
			Emu.waitFor("title 98 taking keys", () -> GameCanvas.screenState == 98 && i("introFrames") > 5, 60000);
			Emu.tap('#');
		}
		settle(7);
	}

	/** Moves the main menu cursor right to the entry. */
	static void cursorTo(int entry) {
		// At most six taps for six entries, so an unreachable entry stops instead of looping.
		for (int n = 0; n < 6 && i("menuCursor") != entry; n++) {
			Emu.tap(Emu.RIGHT);
		}
	}

	/** From the menu, the last entry's quit prompt answered yes: the exit screen 3 (it reads keys at once). */
	static void exitScreen() {
		menu();
		cursorTo(5);
		Emu.tap(Emu.FIRE);
		// The second fire answers yes.
		Emu.tap(Emu.FIRE);
		Emu.waitFor("exit screen 3", () -> GameCanvas.screenState == 3, 10000);
		Emu.frames(2);
	}
}
