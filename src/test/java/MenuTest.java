import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, help and info pages, the quit prompt's "no" and a splash without its images, in one game: the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@Test
	public void a_startRunsSplashLoadingTitleThenAnyKeyGivesMenu() {
		Emu.start();
		// State 110 is the splash, shown at once on start.
		assertEquals(110, GameCanvas.screenState);
		assertFalse(SplashScreen.finished);
		Emu.waitFor("loading 96", () -> GameCanvas.screenState == 96, 60000);
		Emu.waitFor("title 98", () -> GameCanvas.screenState == 98, 30000);
		assertTrue(SplashScreen.finished);
		Play.menu(); // any key ('#') on the title
	}

	@Test
	public void b_cursorStepsOverEntry2WrapsAndConfirmEntersEntry() {
		Play.menu();
		assertEquals(0, Play.i("menuCursor"));
		// The cursor skips entry 2 in both directions and wraps between 5 and 0.
		for (int c : new int[] { 1, 3, 4, 5, 0 }) {
			Emu.tap(Emu.RIGHT);
			assertEquals(c, Play.i("menuCursor"));
		}
		for (int c : new int[] { 5, 4, 3, 1, 0 }) {
			Emu.tap(Emu.LEFT);
			assertEquals(c, Play.i("menuCursor"));
		}
		Emu.tap(Emu.FIRE);
		// Entry 0 leads to 67, and the right soft key goes back to the menu, 7.
		Play.settle(67);
		Emu.tap(Emu.SOFT_RIGHT);
		Play.settle(7);
	}

	@Test
	public void c_helpHasTwoTabsScrollsAndGoesBack() {
		// Help is entry 3 and state 22, and scrolls 15 px a step.
		page(3, 22, 15);
		Emu.tap(Emu.SOFT_RIGHT);
		Play.settle(7);
	}

	@Test
	public void d_infoHasTwoTabsScrollsToItsEndAndGoesBack() {
		page(4, 6, 120);
		// The furthest scroll: how far the text reaches past the list's bottom.
		int end = Play.i("scrollMax") - Play.i("listY") - Play.i("listH");
		assertTrue(end > 0);
		// At most 20 taps, so a scroll that stops short fails the assert instead of looping.
		for (int n = 0; n < 20 && Play.i("scrollPos") < end; n++) {
			Emu.tap(Emu.DOWN);
		}
		assertEquals(end, Play.i("scrollPos"));
		// At the end, down stays clamped.
		Emu.tap(Emu.DOWN);
		assertEquals(end, Play.i("scrollPos"));
		Emu.tap(Emu.SOFT_RIGHT);
		Play.settle(7);
	}

	/**
	 * Enters the menu entry's page; tabs 0 and 1 with left/right (clamped); one step down (clamped at the text's end)
	 * and back up (clamped at 0).
	 */
	private static void page(int entry, int state, int step) {
		Play.menu();
		Play.cursorTo(entry);
		Emu.tap(Emu.FIRE);
		Play.settle(state);
		assertEquals(0, Play.i("selectRow"));
		assertEquals(0, Play.i("scrollPos"));
		// A second right stays on tab 1 and a second left stays on 0: tabs clamp rather than wrap.
		for (int[] k : new int[][] { { Emu.RIGHT, 1 }, { Emu.RIGHT, 1 }, { Emu.LEFT, 0 }, { Emu.LEFT, 0 } }) {
			Emu.tap(k[0]);
			assertEquals(k[1], Play.i("selectRow"));
		}
		// the step, or less where the text (laid out in the machine's font) overflows the list by less
		int overflow = Play.i("scrollMax") - Play.i("listY") - Play.i("listH");
		Emu.tap(Emu.DOWN);
		// For example, with a step of 120 and an overflow of 80 the scroll is 80 and the page
		// count 0.
		assertEquals(Math.min(step, overflow), Play.i("scrollPos"));
		assertEquals(overflow < step ? 0 : 1, Play.i("pageScroll")); // the bar counts no page under one step
		Emu.tap(Emu.UP);
		// The second up checks the clamp at 0.
		Emu.tap(Emu.UP);
		assertEquals(0, Play.i("scrollPos"));
		assertEquals(0, Play.i("pageScroll"));
	}

	@Test
	public void e_quitAsksAndNoStaysInMenu() {
		Play.menu();
		Play.cursorTo(5);
		Emu.tap(Emu.FIRE);
		assertTrue((Boolean) Play.get("menuOpen"));
		// The right soft key answers no.
		Emu.tap(Emu.SOFT_RIGHT);
		Emu.frames(25);
		assertFalse((Boolean) Play.get("menuOpen"));
		assertEquals(7, GameCanvas.screenState);
		assertTrue(Play.idle());
		// The MIDlet keeps running.
		assertFalse(Emu.ended());
	}

	/** A splash whose images can't be loaded stops its animation and still ends. */
	@Test
	public void f_splashWithoutItsImagesStillEnds() throws Exception {
		Play.menu();
		SplashScreen splash = new SplashScreen(Main.instance, 176, 208);
		Field path = SplashScreen.class.getDeclaredField("resourcePath");
		path.setAccessible(true);
		// The private path is pointed where no images exist.
		path.set(splash, "/missing");
		// Start already set the flag, so it is cleared first.
		SplashScreen.finished = false;
		Graphics g = Image.createImage(176, 208).getGraphics();
		Fight.onGame(() -> {
			splash.paintScreen(g); // the logo step
			splash.paintScreen(g); // the animation, whose images fail
			splash.playAnimation();
		});
		assertTrue(SplashScreen.finished);
	}
}
