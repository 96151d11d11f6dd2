/*
 * Sends the game over OBEX on BlueCove's emulated air. folder clears an output directory, serve
 * starts a one-session OBEX server on a device of its own and returns its btspp URL, upload starts
 * an ObexUploader at that URL, and finish waits up to 30 seconds for it to end. The tests cover a
 * full send through menu item 3 to FriendPhone, a refused put that reports an error text, and a
 * cancel part-way through that leaves no file behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Sending the game over OBEX to the stand-in for a friend's phone on BlueCove's emulated air.
 */
public class UploadTest {
	static final String PUSH = "btgoep://localhost:0000110500001000800000805F9B34FB;name=";

	@BeforeClass
	public static void air() throws Exception {
		Phone.air();
	}

	static File folder(final String name) {
		final File folder = new File("target/" + name);
		folder.mkdirs();
		// Old files are deleted so that the later checks for the jar only see what this run
		// received.
		for (final File file : folder.listFiles())
			file.delete();
		return folder;
	}

	/** Runs an OBEX server on a device of its own; returns its btspp URL. */
	static String serve(final ServerRequestHandler handler) throws Exception {
		// A one-element array lets the Runnable on the other device's thread hand the URL back to
		// the test thread.
		final String[] url = new String[1];
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					final SessionNotifier notifier = (SessionNotifier) Connector.open(PUSH + "Test");
					// In the JSR-82 call, 0 asks for no authentication or encryption and false
					// means the client need not be master.
					url[0] = LocalDevice.getLocalDevice().getRecord(notifier).getConnectionURL(0,
							false);
					// acceptAndOpen handles a single session, so each served URL takes one upload.
					notifier.acceptAndOpen(handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		for (int i = 0; i < 250 && url[0] == null; i++)
			Thread.sleep(20);
		// Everything before the first colon becomes btspp, and the address and channel that follow
		// are kept.
		return "btspp" + url[0].substring(url[0].indexOf(':'));
	}

	static ObexUploader upload(final String url) throws Exception {
		final ObexUploader uploader = new ObexUploader(Phone.canvas());
		uploader.start(url, "ME|0B1000000000");
		return uploader;
	}

	static void finish(final ObexUploader uploader) throws Exception {
		for (int i = 0; i < 1500 && !uploader.isFinished(); i++)
			Thread.sleep(20);
		assertTrue(uploader.isFinished());
	}

	@Test
	public void sendGameSavesAValidJarOnTheFriendsPhone() throws Exception {
		final GameCanvas canvas = Phone.canvas();
		final File folder = folder("friend");
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					new FriendPhone(folder).serve();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Phone.choose(3);
		final LinkScreen send = (LinkScreen) Phone.await(LinkScreen.class);
		final File jar = new File(folder, "EscapeHockeyClient.jar");
		// OK is pressed every 50 ms while the link screen shows, up to 75 seconds in all, until
		// the jar appears on the friend's side.
		for (int i = 0; i < 1500 && !jar.exists(); i++) {
			if (canvas.getScreen() == send)
				Phone.press(canvas.okKey);
			Thread.sleep(50);
		}
		Phone.await(MenuScreen.class);
		final ZipFile zip = new ZipFile(jar);
		int entries = 0;
		// Each entry is read in full and checked against its stored CRC, so a truncated or altered
		// transfer fails here.
		for (final Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); entries++) {
			final ZipEntry entry = e.nextElement();
			final InputStream in = zip.getInputStream(entry);
			final CRC32 crc = new CRC32();
			final byte[] buffer = new byte[4096];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer))
				crc.update(buffer, 0, read);
			assertEquals(entry.getName(), entry.getCrc(), crc.getValue());
		}
		assertTrue(entries > 150);
		assertTrue(zip.getEntry("GameMidlet.class") != null);
		assertTrue(zip.getEntry("text.txt") != null);
		assertTrue(zip.getEntry("star_176.png") != null);
		final LocalDevice local = LocalDevice.getLocalDevice();
		final ZipEntry sender = zip.getEntry("connectUrl.txt");
		final byte[] text = new byte[(int) sender.getSize()];
		new DataInputStream(zip.getInputStream(sender)).readFully(text);
		// The copy carries this phone's name and address in the name|address form, which lets it
		// later search straight for its sender.
		assertEquals(local.getFriendlyName() + "|" + local.getBluetoothAddress(), new String(text));
		zip.close();
	}

	@Test
	public void aRefusedPutIsReported() throws Exception {
		final ObexUploader uploader = upload(serve(new ServerRequestHandler() {
			public int onPut(final Operation operation) {
				return ResponseCodes.OBEX_HTTP_FORBIDDEN;
			}
		}));
		finish(uploader);
		// A FORBIDDEN response must come back as text 176 in getError.
		assertEquals(Assets.getText(176), uploader.getError());
	}

	@Test
	public void aCancelledUploadStopsAndSavesNothing() throws Exception {
		final File folder = folder("cancelled");
		final ObexUploader uploader = upload(serve(new FriendPhone(folder)));
		// Waiting for non-zero progress makes sure the cancel lands while data is moving.
		for (int i = 0; i < 500 && uploader.getProgress() == 0; i++)
			Thread.sleep(10);
		uploader.setCancelled(true);
		finish(uploader);
		assertTrue(uploader.isCancelled());
		assertNull(uploader.getError());
		// FriendPhone writes a file only once the whole object has arrived, so after this pause no
		// jar should exist.
		Thread.sleep(500);
		assertFalse(new File(folder, "EscapeHockeyClient.jar").exists());
	}
}
