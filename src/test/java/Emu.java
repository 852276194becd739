import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet Main headless in MicroEmulator 2.0.4 (as org.microemu.app.Headless does, on the
 * default device, properties from fighter.jad, record stores in memory) for tests. The MIDlet is
 * loaded by the test's own class loader, so Main.canvas and GameCanvas's statics are the running
 * game's. The game runs in real time on its own thread; keys go through the device's display as
 * the phone's keys would. One start per JVM: surefire gives each test class a fresh JVM.
 */
public final class Emu {

	// Key codes of MicroEmulator's default device (digits are '0'..'9', '*' and '#').
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The URLs the MIDlet has passed to platformRequest, in order (the emulator opens none). */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	private static volatile int frames;
	private static BufferedImage screen;

	/** Starts the MIDlet and returns once its canvas has painted a frame. */
	public static synchronized void start() {
		// Once the canvas exists a second call does nothing, so the emulator starts only once per
		// JVM.
		if (Main.canvas != null) {
			return;
		}
		final NoUiDisplayComponent display = new NoUiDisplayComponent();
		display.addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
				// The listener keeps its own copy, so screen() holds this repaint's pixels as they
				// were.
				BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
				copy.getGraphics().drawImage(src, 0, 0, null);
				synchronized (Emu.class) {
					screen = copy;
					frames++;
					// Wakes waitFor, which blocks on the same monitor.
					Emu.class.notifyAll();
				}
			}
		});
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				// Resources come through the MIDlet's own class, so the game's files load from the
				// test class path.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.add(url);
				// In MIDP a false result means the MIDlet need not exit before the request is
				// handled.
				return false;
			}
		};
		Common emulator = new Common(context);
		emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"Main", "--propertiesjad", "fighter.jad")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		waitFor("the first frame", () -> Main.canvas != null && frames > 0, 20000);
	}

	/** Presses a key (a device key code: UP..SOFT_RIGHT above, or '0'..'9', '*', '#'). */
	public static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Presses a key for two frames, releases it and lets two more frames pass. */
	public static void tap(int keyCode) {
		press(keyCode);
		frames(2);
		release(keyCode);
		frames(2);
	}

	/** Waits until the game has painted n more frames (about 80 ms each). */
	public static void frames(int n) {
		int target;
		synchronized (Emu.class) {
			// Read under the lock the repaint listener updates frames with.
			target = frames + n;
		}
		// Allows 10 s plus 1 s per frame.
		waitFor(n + " frames", () -> frames >= target, 10000 + n * 1000L);
	}

	/** Waits until the condition holds; fails the test naming what it waited for after timeoutMs. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (Emu.class) {
			// The condition is checked while holding Emu.class. wait releases the lock so repaints
			// can proceed, and the 50 ms cap re-checks conditions no repaint signals, such as
			// screenState.
			while (!condition.getAsBoolean()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
				}
				try {
					Emu.class.wait(Math.min(left, 50));
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Whether the MIDlet has ended (called notifyDestroyed, which MIDlet records in its field destroyed). */
	public static boolean ended() {
		try {
			// The field is private to MIDlet, so it is read by reflection.
			java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
			f.setAccessible(true);
			return f.getBoolean(Main.instance);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The last frame painted: the whole phone screen. */
	public static synchronized BufferedImage screen() {
		return screen;
	}
}
