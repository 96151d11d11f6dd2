import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: sets up MicroEmulator's default device without a display, as its Headless start
 * does, so the game's canvas, images and fonts work in a test.
 */
public class Phone {
	private static GameMidlet midlet;
	private static boolean air;

	/**
	 * Starts the game as the phone does and returns its MIDlet; its canvas is the display's.
	 */
	public static synchronized GameMidlet start() throws Exception {
		// One MIDlet per JVM; later calls reuse it.
		if (midlet != null)
			return midlet;
		// Reads Headless's private emulator field to reuse its setup without opening a window.
		final Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		final Common emulator = (Common) field.get(new Headless());
		final List<String> params = new ArrayList<String>();
		// Record stores stay in memory, so saved data lasts only as long as the JVM.
		params.add("--rms");
		params.add("memory");
		emulator.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// The thread needs a MIDlet context before the MIDlet is constructed.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		return midlet;
	}

	/**
	 * Presses and releases a key, as the phone's keypad does.
	 */
	public static void press(final int keyCode) throws Exception {
		final GameCanvas canvas = canvas();
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	public static void pressAction(final int action) throws Exception {
		press(canvas().getKeyCode(action));
	}

	/**
	 * Waits up to five seconds for the canvas to show a screen of the given class.
	 */
	public static Screen await(final Class<?> screenClass) throws Exception {
		final GameCanvas canvas = canvas();
		// At most 250 × 20 ms, so 5 s; on a timeout this returns whatever screen is current, and a
		// caller's cast can fail.
		for (int i = 0; i < 250 && !screenClass.isInstance(canvas.getScreen()); i++)
			Thread.sleep(20);
		return canvas.getScreen();
	}

	/**
	 * Picks the menu item and returns the alien chooser it leads to.
	 */
	public static AlienChooser openChooser(final int item) throws Exception {
		final Screen menu = await(MenuScreen.class);
		// Sets the private selection directly instead of stepping to it with keys.
		final Field selected = MenuScreen.class.getDeclaredField("selected");
		selected.setAccessible(true);
		selected.setInt(menu, item);
		press(canvas().okKey);
		return (AlienChooser) await(AlienChooser.class);
	}

	/**
	 * Picks the menu item and confirms the alien shown.
	 */
	public static void choose(final int item) throws Exception {
		openChooser(item);
		press(canvas().okKey);
	}

	/**
	 * The chooser's alien.
	 */
	public static AlienSprite alienOf(final AlienChooser chooser) throws Exception {
		final Field field = AlienChooser.class.getDeclaredField("alien");
		field.setAccessible(true);
		return (AlienSprite) field.get(chooser);
	}

	/**
	 * BlueCove's emulated air in this JVM; the game's threads use the calling thread's device.
	 */
	public static synchronized void air() throws Exception {
		if (air)
			return;
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads the game starts later default to this thread's emulated device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		air = true;
	}

	public static GameCanvas canvas() throws Exception {
		final Display display = Display.getDisplay(start());
		// Waits up to 2 s for startApp to make the canvas current.
		for (int i = 0; i < 100 && display.getCurrent() == null; i++)
			Thread.sleep(20);
		return (GameCanvas) display.getCurrent();
	}
}
