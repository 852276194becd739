import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/** Fight steps for the battle tests (game started by Emu): reaching play, ending rounds as play does, reading sprites. */
final class Fight {

	/** Waits for the state. Fight states run no menu fade, so only the state is waited for. */
	static void state(int s, long ms) {
		try {
			Emu.waitFor("state " + s, () -> GameCanvas.screenState == s, ms);
		} catch (AssertionError e) {
			// Adds the state reached so far to the timeout message.
			throw new AssertionError(e.getMessage() + ", still in " + GameCanvas.screenState);
		}
	}

	/** Runs r on the event thread between two frames (as the game's own code would) and waits for it. */
	static void onGame(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		// callSerially runs r on the event thread between frames, so its writes never land in the
		// middle of an update.
		Display.getDisplay(Main.instance).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the event thread did not run the call");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (thrown[0] != null) {
			// An exception from r is rethrown on the test thread so the test fails there.
			throw new AssertionError(thrown[0]);
		}
	}

	/**
	 * Main menu → start (67) → the option in list row → (hero road: explanation 121) → hero select → confirm on the
	 * hero under the cursor → play (10).
	 */
	static void start(int row, int selectState) {
		Play.menu();
		Emu.tap(Emu.FIRE);
		Play.settle(67);
		for (int n = 0; n < row; n++) {
			Emu.tap(Emu.DOWN);
		}
		Emu.tap(Emu.FIRE);
		// Only the hero road (select state 120) shows explanation 121 first.
		if (selectState == 120) {
			Play.settle(121);
			Emu.tap(Emu.FIRE);
		}
		Play.settle(selectState);
		Emu.tap(Emu.FIRE);
		state(10, 40000);
	}

	/** Loading 81 (entered now) leads back to the hero select of the mode still set (GameCanvas loading step 100). */
	static void loadsBack(int select) {
		state(81, 2000);
		Emu.waitFor("the end of loading 81", () -> GameCanvas.screenState != 81, 20000);
		Emu.frames(2);
		assertEquals("the state loading 81 leads to", select, GameCanvas.screenState);
		Play.settle(select);
	}

	static void versus() {
		start(0, 70);
	}

	static int dist() {
		return Math.abs(Frame.playerTwo.posX - Frame.playerOne.posX) >> 8;
	}

	/** Player one walks up to player two and punches until player two's health drops (returns on that frame) or play ends. */
	static void hitTwo() {
		short hp = Frame.battleStats[1];
		long end = System.currentTimeMillis() + 20000;
		while (Frame.battleStats[1] == hp && GameCanvas.screenState == 10) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("player one landed no hit");
			}
			// States 0..2 are idle, walk and crouch, the only ones that read keys.
			Emu.waitFor("player one ready", () -> Frame.playerOne.moveState <= 2, 3000);
			// Beyond 48 pixels, player one walks right toward player two; closer in, FIRE punches.
			int key = dist() > 48 ? Emu.RIGHT : Emu.FIRE;
			Emu.press(key);
			// One frame is enough, since an attack starts on the new press.
			Emu.frames(1);
			Emu.release(key);
			if (key == Emu.FIRE) {
				// Ends when the damage shows or the punch (state 7) is over.
				Emu.waitFor("the punch", () -> Frame.battleStats[1] != hp || Frame.playerOne.moveState != 7, 3000);
			}
		}
	}

	/** Player two has one point left (as after earlier hits); player one knocks it out. */
	static void knockOutTwo() {
		// With one point left, any landed hit knocks out.
		onGame(() -> Frame.battleStats[1] = 1);
		hitTwo();
		state(65, 5000);
	}

	/** The round clock is at its last ticks with these health values (as late in a round); it runs out. */
	static void timeOut(int one, int two) {
		onGame(() -> {
			Frame.battleStats[0] = (short) one;
			Frame.battleStats[1] = (short) two;
			// Three ticks remain, so the clock runs out within a few frames.
			GameCanvas.roundCountdown = 3;
		});
		state(65, 5000);
	}

	/** A private field of the object, or the static one when o is a class. */
	static Object get(Object o, String name) {
		try {
			Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(String name) {
		try {
			Method m = GameCanvas.class.getDeclaredMethod(name);
			m.setAccessible(true);
			// Static methods are called with no target and the others on Main.canvas.
			return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : Main.canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int sprite(Frame f) {
		return (Integer) get(f, "sprite");
	}

	/** Whether a word sprite (12) with this action is live (1-3 round results, 4 ready, 5.. round number); the pool's
	 * list is read while the game runs, so the walk is bounded. */
	static boolean word(int action) {
		// The list can change during the walk, so at most 64 links are followed.
		for (int i = GameCanvas.spriteHead, n = 0; i >= 0 && n < 64; i = GameCanvas.spriteNext[i], n++) {
			Frame f = GameCanvas.sprites[i];
			if (sprite(f) == 12 && f.action == action) {
				return true;
			}
		}
		return false;
	}
}
