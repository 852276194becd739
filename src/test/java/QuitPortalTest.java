import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Quit → yes → exit screen 3 → 确认 (left soft key) requests the portal URL once and ends the MIDlet. */
public class QuitPortalTest {
	@Test
	public void confirmKeyOpensPortalAndEndsMidlet() {
		Play.exitScreen();
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitFor("the MIDlet to end", Emu::ended, 10000);
		// List equality checks that exactly one request was made.
		assertEquals(Arrays.asList("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel"),
				Emu.requests);
	}
}
