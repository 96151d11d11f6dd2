import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The game over BlueCove's emulated air, against a peer on a device of its own that speaks the
 * link's packets: code 1 keys, 2 state, 3 alien type, 4 close.
 */
public class LinkTest {
	/**
	 * The 128-bit id of the game's L2CAP service; host and joiner must both use it.
	 */
	static final UUID GAME = new UUID("9E809D40A48B11DBB37A0800200C9A66", false);

	@BeforeClass
	public static void air() throws Exception {
		Phone.air();
	}

	/** A peer on a device of its own; fails the test with what the peer threw. */
	static abstract class Peer implements Runnable {
		/**
		 * Volatile because the peer thread writes these and the test thread reads them.
		 */
		volatile Throwable failure;
		volatile boolean done;

		public void run() {
			try {
				talk();
			} catch (Throwable e) {
				failure = e;
				e.printStackTrace();
			}
			// Set even after a throw, so await stops waiting at once.
			done = true;
		}

		abstract void talk() throws Exception;

		void await() throws Throwable {
			// At most 1500 × 20 ms, so 30 s.
			for (int i = 0; i < 1500 && !done; i++)
				Thread.sleep(20);
			if (failure != null)
				throw failure;
			// Reached only without a failure; it fails if the peer timed out.
			assertTrue("peer finished", done);
		}
	}

	static void send(final L2CAPConnection connection, final int... shorts) throws Exception {
		// Each value takes two bytes, and the first value is the packet code.
		final byte[] packet = new byte[shorts.length * 2];
		for (int i = 0; i < shorts.length; i++)
			Assets.writeShort(packet, shorts[i], i * 2);
		connection.send(packet);
	}

	/** The next packet with the given code, as shorts. */
	static short[] receive(final L2CAPConnection connection, final int code) throws Exception {
		// 256 bytes, the MTU the Host opens with; per JSR-82, bytes beyond the buffer are lost.
		final byte[] buffer = new byte[256];
		while (true) {
			final int length = connection.receive(buffer);
			// Packets with other codes are dropped while waiting.
			if (Assets.readShort(buffer, 0) != code)
				continue;
			// values[0] is the code, and an odd last byte is ignored; a 54-byte state gives 27
			// values.
			final short[] values = new short[length / 2];
			for (int i = 0; i < values.length; i++)
				values[i] = Assets.readShort(buffer, i * 2);
			return values;
		}
	}

	@Test
	public void theHostTakesTheJoinersKeysAndSendsItsState() throws Throwable {
		final GameCanvas canvas = Phone.canvas();
		final LocalDevice local = LocalDevice.getLocalDevice();
		// "name|address", the text NamedDevice splits.
		final String gameName = local.getFriendlyName() + "|" + local.getBluetoothAddress();
		Phone.choose(1);
		final short[][] states = new short[3][];
		final Peer joiner = new Peer() {
			void talk() throws Exception {
				final DeviceScanner scanner = new DeviceScanner(null);
				// Up to 100 searches, each 100 ms apart, until the host is found.
				for (int i = 0; i < 100 && scanner.getDeviceCount() == 0; i++) {
					Thread.sleep(100);
					scanner.startServiceSearch(gameName, GAME, 0);
					while (!scanner.isIdle())
						Thread.sleep(50);
				}
				final L2CAPConnection link = (L2CAPConnection) Connector.open(scanner.getDevice(0)
						.getUrl());
				// Sends the joiner's alien type, 1, then reads the host's type.
				send(link, 3, 1);
				states[2] = receive(link, 3);
				// Key value 4, which the host must show as its alien's keys.
				send(link, 1, 4);
				states[0] = receive(link, 2);
				Thread.sleep(500);
				// A second state half a second later shows how the aliens moved.
				states[1] = receive(link, 2);
				// A code the link doesn't know ends it.
				send(link, 7, 0);
				Thread.sleep(500);
				link.close();
			}
		};
		EmulatorTestsHelper.runNewEmulatorStack(joiner);
		final GameContext match = (GameContext) Phone.await(GameContext.class);
		joiner.await();
		assertEquals(1, match.getAliens()[0].getType());
		assertEquals(match.getAliens()[1].getType(), states[2][1]);
		assertEquals(4, match.getAliens()[0].getKeys());
		// The code plus 26 values.
		assertEquals(27, states[0].length);
		// The host's near alien comes first; its far alien, walking left, second.
		assertTrue(states[1][6] < states[0][6]);
		// targetY carries 8 fraction bits; >> 8 gives pixels, which packY mirrors for the air.
		assertEquals(match.packY(match.getAliens()[1].targetY >> 8), states[1][2]);
		Phone.await(MenuScreen.class);
		assertEquals(MenuScreen.class, canvas.getScreen().getClass());
	}

	/**
	 * A host that sends one state, in which the joiner has conceded a goal, takes one key and
	 * leaves.
	 */
	static class Host extends Peer {
		/**
		 * Volatile because the test thread reads these while the host thread writes them.
		 */
		volatile String name;
		volatile short key;

		void talk() throws Exception {
			final LocalDevice local = LocalDevice.getLocalDevice();
			local.setDiscoverable(DiscoveryAgent.GIAC);
			final L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector
					.open("btl2cap://localhost:" + GAME.toString() + ";name=Host;ReceiveMTU=256;TransmitMTU=256");
			name = local.getFriendlyName() + "|" + local.getBluetoothAddress();
			final L2CAPConnection link = notifier.acceptAndOpen();
			// Sends the host's type 3, then waits for the joiner's type.
			send(link, 3, 3);
			receive(link, 3);
			// The host's near alien at (50, 250) and the joiner's at (150, 27), which has
			// conceded a goal; y goes over the air mirrored.
			send(link, 2, 50, 40, 0, 0, -1, 150, 263, 1, 0, -1, 100, 145, 0x63, 0, -1, -390, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0);
			// The joiner's first key packet; leave expects 4 while LEFT is held.
			key = receive(link, 1)[1];
			// Code 4 closes the link.
			send(link, 4, 0);
			Thread.sleep(500);
			link.close();
			notifier.close();
		}
	}

	/** JOIN from the menu, picking the first device listed, up to the host's first state. */
	static GameContext join(final GameCanvas canvas) throws Exception {
		Phone.choose(2);
		final LinkScreen join = (LinkScreen) Phone.await(LinkScreen.class);
		// Presses OK every 50 ms until the list gives way to the match, at most 50 s.
		for (int i = 0; i < 1000 && canvas.getScreen() == join; i++) {
			Phone.press(canvas.okKey);
			Thread.sleep(50);
		}
		final GameContext match = (GameContext) canvas.getScreen();
		// Waits up to 2 s for the conceded goal from the host's state.
		for (int i = 0; i < 100 && match.getAliens()[1].getStress() == 0; i++)
			Thread.sleep(20);
		return match;
	}

	/** Presses LEFT until the host leaves, then waits for the menu. */
	static void leave(final GameCanvas canvas, final Host host) throws Throwable {
		// LEFT is held until the host has left, so a key packet goes out while the link is open.
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		host.await();
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(4, host.key);
		Phone.await(MenuScreen.class);
		assertEquals(MenuScreen.class, canvas.getScreen().getClass());
	}

	/** The rival's goals scored and conceded, as a new DeviceList reads them from the store. */
	static void assertSaved(final GameCanvas canvas, final int scored, final int conceded)
			throws Exception {
		// A fresh DeviceList reads the store, so a different object proves the rival was saved.
		final RemoteDeviceInfo rival = new DeviceList().find(canvas.getDeviceList().rival);
		assertTrue("stored", rival != canvas.getDeviceList().rival);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		rival.writeTo(new DataOutputStream(bytes));
		final DataInputStream saved = new DataInputStream(new ByteArrayInputStream(bytes
				.toByteArray()));
		// Skips the two strings that come before the counts.
		saved.readUTF();
		saved.readUTF();
		assertEquals(scored, saved.readInt());
		assertEquals(conceded, saved.readInt());
	}

	@Test
	public void theJoinerFindsTheHostShowsItsStateAndCountsTheGoal() throws Throwable {
		final GameCanvas canvas = Phone.canvas();
		final Host host = new Host();
		EmulatorTestsHelper.runNewEmulatorStack(host);
		final AlienSprite[] aliens = join(canvas).getAliens();
		assertEquals(3, aliens[0].getType());
		assertEquals(50, aliens[0].targetX >> 8);
		assertEquals(40, aliens[0].targetY >> 8);
		assertEquals(150, aliens[1].targetX >> 8);
		assertEquals(263, aliens[1].targetY >> 8);
		// The goal the Host's state says the joiner conceded.
		assertEquals(1, aliens[1].getStress());
		leave(canvas, host);
		assertSaved(canvas, 0, 1);
		// The list's rows advance by the height it is laid out with.
		final RemoteDeviceInfo rival = canvas.getDeviceList().rival;
		assertEquals(rival.getRowHeight(canvas), rival.drawRow(canvas, 4, 0, 100, 32, false));
	}

	/** A copy of the game that was sent searches straight at its sender and keeps the counts. */
	@Test
	public void aSentCopyJoinsItsSenderAndSavesTheCounts() throws Throwable {
		final GameCanvas canvas = Phone.canvas();
		final Host host = new Host();
		EmulatorTestsHelper.runNewEmulatorStack(host);
		// Waits up to 5 s for the Host to publish its "name|address".
		for (int i = 0; i < 250 && host.name == null; i++)
			Thread.sleep(20);
		// connectUrl.txt at the class path root holds the sender's "name|address"; while it
		// exists, the join searches that device.
		final File sender = new File(new File(LinkTest.class.getProtectionDomain()
				.getCodeSource().getLocation().toURI()), "connectUrl.txt");
		final FileOutputStream out = new FileOutputStream(sender);
		out.write(host.name.getBytes());
		out.close();
		try {
			join(canvas);
			leave(canvas, host);
		} finally {
			// Deleted even on failure, so later tests join through the list.
			sender.delete();
		}
		assertSaved(canvas, 0, 1);
	}
}
