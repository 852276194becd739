import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.BillingServer;

/** Purchase activation against the billing stand-in (unpaid unless a test sets a status). Name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

	@Test
	public void a_unpaidActivationOffersRetryAndBack() throws Exception {
		Play.menu();
		// The server must listen before the activation state is entered.
		BillingServer.start(BillingServer.PORT);
		try {
			// between two frames, as the game's own code would switch
			Display.getDisplay(Main.instance).callSerially(() -> GameCanvas.setState(251));
			answer();
			Emu.tap(Emu.SOFT_LEFT); // 重试: the terms again
			Emu.waitFor("terms 252", () -> GameCanvas.screenState == 252, 5000);
			Emu.tap(Emu.SOFT_LEFT); // 确认 on the terms: activates again
			answer();
			Emu.tap(Emu.SOFT_RIGHT); // 返回: reload, then the menu
			Emu.waitFor("loading 81", () -> GameCanvas.screenState == 81, 5000);
			Play.settle(7);
			assertFalse((Boolean) Play.get("menuOpen"));
		} finally {
			// The server is stopped even on failure, which frees the port for the next test.
			BillingServer.stop();
		}
	}

	private static void answer() {
		Emu.waitFor("answer 250", () -> GameCanvas.screenState == 250, 15000);
		assertFalse(OrderClient.activated);
		assertEquals("您还没有订购本业务，请先订购（状态码：115）", ((OrderClient) Play.get("sdkClient")).getResult());
		Emu.frames(2);
	}

	@Test
	public void b_statusRules() throws Exception {
		Emu.start();
		OrderClient c = new OrderClient(Main.canvas);
		BillingServer.start(BillingServer.PORT);
		try {
			BillingServer.setStatus("1300");
			c.run();
			assertTrue(OrderClient.activated);
			assertEquals("您已购买成功，本次激活扣费8元,请继续游戏。（状态码：1300）", c.getResult());
			BillingServer.setStatus("9001");
			c.run();
			assertFalse(OrderClient.activated);
			assertEquals("系统繁忙,现在无法使用,请您稍后再试（状态码：9001）", c.getResult());
			// An unknown status gives the general failure text, with the code included.
			BillingServer.setStatus("777");
			c.run();
			assertEquals("激活失败（状态码：777），请返回重试", c.getResult());
		} finally {
			BillingServer.stop();
		}
		// Set to true first, so only the failed run can clear it.
		OrderClient.activated = true;
		c.run(); // nothing listens now
		assertFalse(OrderClient.activated);
		assertEquals("请确认您已经正确地配置了手机的上网方式", c.getResult());
	}

	/** The terms' rows are 25 px apart, and one step down moves them up by one row. */
	@Test
	public void c_termsScrollOneRowAStep() {
		Emu.start();
		Fight.onGame(() -> GameCanvas.setState(252));
		Emu.frames(3);
		BufferedImage before = Emu.screen();
		Emu.tap(Emu.DOWN);
		assertEquals(1, Play.i("scrollLine"));
		BufferedImage after = Emu.screen();
		// The compared band leaves out the top and bottom margins and one row. With a lineHeight
		// of 15: top is 25 and rows is 208 - 50 - 25 = 133.
		int top = Play.i("lineHeight") + 10, rows = 208 - 2 * top - 25;
		boolean text = false;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < 166; x++) {
				// What was 25 px lower before must now be at the same x.
				assertEquals("(" + x + ", " + (top + y) + ")", before.getRGB(x, top + 25 + y), after.getRGB(x, top + y));
				// At least one non-black pixel is required, so two blank screens cannot pass.
				text |= (after.getRGB(x, top + y) & 0xffffff) != 0;
			}
		}
		assertTrue(text);
	}
}
