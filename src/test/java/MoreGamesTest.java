import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Menu entry 1 (801) runs PlatformLauncher, which requests the games page, and ends the MIDlet. */
public class MoreGamesTest {
	@Test
	public void moreGamesOpensGamesPageAndEndsMidlet() {
		Play.menu();
		Play.cursorTo(1);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the request and the end", () -> Emu.ended() && !Emu.requests.isEmpty(), 10000);
		// The games page is the only request made.
		assertEquals(Arrays.asList("http://gamepie.g188.net/gamecms/go/jpgd"), Emu.requests);
	}
}
