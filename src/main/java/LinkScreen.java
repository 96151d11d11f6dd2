import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * HOST, JOIN and SEND GAME: reached from the alien chooser, it opens the Bluetooth link or finds
 * the devices that offer the game (or OBEX Object Push), lets the player pick one and hands on to
 * the linked match or the upload. Any failure is shown in the message box and leads back to the
 * menu.
 */
public class LinkScreen extends Screen implements Runnable {
	public static final int HOST = 0;
	public static final int JOIN = 1;
	public static final int SEND = 2;
	/** The game's L2CAP service, as in BluetoothLink's service URL. */
	private static final UUID GAME_UUID = new UUID("9E809D40A48B11DBB37A0800200C9A66", false);
	private static final UUID OBEX_PUSH_UUID = new UUID(0x1105);
	/** Packet code of the alien type; BluetoothLink leaves code 3 free. */
	private static final short TYPE_CODE = 3;
	private final int mode;
	private final BluetoothLink link;
	private final GameContext match;
	private final AlienSprite alien;
	private volatile DeviceScanner scanner;
	private volatile ObexUploader uploader;
	private volatile boolean cancelled;
	private volatile boolean listed;
	private volatile int selected;
	private volatile int picked;

	public LinkScreen(final GameCanvas canvas, final int mode, final BluetoothLink link,
			final GameContext match) {
		super(canvas);
		this.mode = mode;
		this.link = link;
		this.match = match;
		alien = match.getAliens()[1];
	}

	/**
	 * The alien chooser hands on.
	 */
	public void onLeave(final Screen chooser) {
		previous = chooser;
		cancelled = false;
		listed = false;
		selected = 0;
		picked = -1;
		scanner = null;
		uploader = null;
		canvas.setScreen(this);
		worker = new Thread(this);
		worker.start();
	}

	public void onResult(final Screen result) {
	}

	public void onPress(final int keyCode, final int action) {
		if (keyCode == canvas.backKey) {
			// The flag is set first so that the waiting loops in run see it; SEND never opens the
			// link, so only HOST and JOIN close it.
			cancelled = true;
			if (scanner != null && !scanner.isIdle())
				scanner.cancel();
			if (uploader != null)
				uploader.setCancelled(true);
			if (mode != SEND)
				link.close();
		} else if (listed && action == Canvas.UP && selected > 0)
			selected--;
		else if (listed && action == Canvas.DOWN && selected < scanner.getDeviceCount() - 1)
			selected++;
		else if (listed && (keyCode == canvas.okKey || action == Canvas.FIRE))
			picked = selected;
	}

	public void run() {
		try {
			// Read up front; only send uses it.
			final String localName = link.getLocalName();
			if (mode == HOST) {
				// The host starts the link with 1, the joiner with 0.
				link.start(1);
				showMessage(Assets.getText(144), false);
				play();
				return;
			}
			final RemoteDeviceInfo device = chooseDevice();
			// null means the back key was pressed; leaves without a message.
			if (device == null) {
				leave(null);
				return;
			}
			if (mode == JOIN) {
				// Resolved before addDevice so a listed entry takes the new name.
				device.resolveName();
				canvas.getDeviceList().addDevice(device);
				link.setServiceUrl(device.getUrl());
				link.start(0);
				showMessage(Assets.getText(147), false);
				play();
			} else
				send(device, localName);
		} catch (Exception e) {
			Log.print(e.toString(), canvas);
			link.close();
			// Upper case because the fonts only hold ASCII 32 to 95.
			leave((e.getMessage() == null ? e.toString() : e.getMessage()).toUpperCase());
		}
	}

	/**
	 * Finds the devices that offer the service, by an inquiry or, in a copy of the game that was
	 * sent by a friend, straight at the sender; null when cancelled.
	 */
	private RemoteDeviceInfo chooseDevice() throws Exception {
		scanner = new DeviceScanner(this);
		final String sender = mode == JOIN ? readSender() : null;
		if (sender != null)
			scanner.startServiceSearch(sender, GAME_UUID, 0);
		else if (mode == JOIN)
			scanner.startInquiry(0, GAME_UUID, 0, false);
		else
			scanner.startInquiry(0, OBEX_PUSH_UUID, 1, false);
		showMessage(Assets.getText(145), true);
		// Polls every 100 ms; checkTimeout runs on each pass.
		while (!scanner.isIdle()) {
			drawProgress(scanner.getProgress());
			canvas.flushGraphics();
			scanner.checkTimeout();
			Thread.sleep(100);
		}
		// Checked before failure so that a back press shows no error.
		if (cancelled)
			return null;
		if (scanner.hasFailed())
			throw new IOException(Assets.getText(165));
		if (scanner.getDeviceCount() == 0)
			throw new IOException(Assets.getText(mode == JOIN ? 146 : 149));
		// A copy from a sender connects to it without showing the list.
		if (sender != null)
			return scanner.getDevice(0);
		listed = true;
		// Waits for onPress to set picked.
		while (picked == -1 && !cancelled) {
			paintList();
			Thread.sleep(50);
		}
		listed = false;
		return cancelled ? null : scanner.getDevice(picked);
	}

	/**
	 * The sender's "name|address", packed into a copy of the game that was sent; null otherwise.
	 */
	private String readSender() throws IOException {
		final InputStream in = getClass().getResourceAsStream("/connectUrl.txt");
		if (in == null)
			return null;
		final StringBuffer text = new StringBuffer();
		// One byte per char.
		for (int c = in.read(); c != -1; c = in.read())
			text.append((char) c);
		in.close();
		return text.toString();
	}

	private void paintList() {
		final Graphics g = canvas.graphics;
		canvas.paintBackground();
		final TextLayout title = canvas.getFont().layout(Assets.getText(148));
		title.draw((canvas.getWidth() - title.getMaxLineWidth()) / 2, 4, g);
		final int top = 8 + title.getTotalHeight();
		final int rowHeight = scanner.getDevice(0).getRowHeight(canvas);
		// Rows that fit between the title and the bottom 20 pixels, where the soft keys sit.
		final int rows = (canvas.getHeight() - top - 20) / rowHeight;
		// Scrolls so the selection is the last visible row: selected 7 with 5 rows starts at row
		// 3.
		final int first = selected < rows ? 0 : selected - rows + 1;
		final int countWidth = 32;
		int y = top;
		// The listed entry is drawn where there is one, so it shows its counts.
		for (int i = first; i < scanner.getDeviceCount() && i < first + rows; i++)
			y += canvas.getDeviceList().find(scanner.getDevice(i)).drawRow(canvas, 4, y,
					canvas.getWidth() - 12 - 2 * countWidth, countWidth, i == selected);
		canvas.drawSoftKey(131, 0, 0x33a0b5);
		canvas.drawSoftKey(132, 1, 0x33a0b5);
		canvas.flushGraphics();
	}

	/**
	 * Waits for the link, swaps alien types with the peer, then starts the linked match.
	 */
	private void play() throws Exception {
		while (link.isRunning() && !cancelled)
			Thread.sleep(50);
		if (cancelled) {
			link.close();
			leave(null);
			return;
		}
		if (!link.isConnected())
			throw new IOException(Assets.getText(165));
		// 9 marks the link as up outside the match.
		canvas.state = 9;
		// Each side sends its own alien type; the peer's becomes the far alien.
		link.sendPair(TYPE_CODE, alien.getType());
		int peerType = -1;
		while (peerType == -1 && !cancelled) {
			Thread.sleep(50);
			// Returns -1 until the peer's type has arrived.
			peerType = link.takeValue(TYPE_CODE);
		}
		if (cancelled) {
			// Code 4 tells the peer that this side has quit.
			link.sendPair((short) 4, 0);
			link.close();
			leave(null);
			return;
		}
		link.markReady();
		canvas.state = 0;
		match.previous = this;
		match.startLinked(link, peerType, mode == HOST);
		canvas.setScreen(match);
	}

	/**
	 * Uploads the game to the picked device and shows how it went.
	 */
	private void send(final RemoteDeviceInfo device, final String localName) throws Exception {
		uploader = new ObexUploader(canvas);
		uploader.start(device.getUrl(), localName);
		showMessage(Assets.getText(151), true);
		while (!uploader.isFinished()) {
			drawProgress(uploader.getProgress());
			canvas.flushGraphics();
			Thread.sleep(100);
		}
		// A cancelled upload leaves silently; otherwise the error, or text 150, is shown.
		if (uploader.isCancelled())
			leave(null);
		else
			leave(uploader.getError() != null ? uploader.getError() : Assets.getText(150));
	}

	/**
	 * Shows the message, if any, for a while, then returns to the menu.
	 */
	private void leave(final String message) {
		canvas.state = 0;
		if (message != null) {
			showMessage(message, false);
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
			}
		}
		next.onResult(this);
	}
}
