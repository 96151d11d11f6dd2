import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * Stand-in for a friend's phone that receives files over Bluetooth: an OBEX Object Push server,
 * on BlueCove's javax.obex and its (emulated) stack, that saves each object it receives under its
 * Name in a folder. Start it with -Dbluecove.stack=emulator and the folder as argument.
 */
public class FriendPhone extends ServerRequestHandler {
	private final File folder;

	public FriendPhone(final File folder) {
		this.folder = folder;
	}

	public static void main(final String[] args) throws IOException {
		final File folder = new File(args.length > 0 ? args[0] : "received");
		folder.mkdirs();
		new FriendPhone(folder).serve();
	}

	/**
	 * Offers Object Push and answers one session after another.
	 */
	public void serve() throws IOException {
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		final SessionNotifier notifier = (SessionNotifier) Connector
				.open("btgoep://localhost:0000110500001000800000805F9B34FB;name=Object Push");
		System.out.println("friend's phone " + LocalDevice.getLocalDevice().getBluetoothAddress()
				+ " saves to " + folder);
		while (true)
			notifier.acceptAndOpen(this);
	}

	/**
	 * The object is saved only once it has all arrived.
	 */
	public int onPut(final Operation operation) {
		try {
			final String name = (String) operation.getReceivedHeaders().getHeader(HeaderSet.NAME);
			final InputStream in = operation.openInputStream();
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer))
				data.write(buffer, 0, read);
			in.close();
			final FileOutputStream out = new FileOutputStream(new File(folder, new File(name)
					.getName()));
			data.writeTo(out);
			out.close();
			System.out.println("received " + name + ", " + data.size() + " bytes");
			return ResponseCodes.OBEX_HTTP_OK;
		} catch (IOException e) {
			System.out.println("receiving failed: " + e);
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
	}
}
