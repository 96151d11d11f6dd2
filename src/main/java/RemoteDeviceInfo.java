/*
 * Keeps what is known about one Bluetooth device: the device and its class, an uppercased address,
 * a display name, a connection URL built from a service record, and counts of sends and receives.
 * Address, name and counts are saved and restored with writeTo and readFrom, and drawRow paints
 * them as one list row of name, send count and receive count. setDevice must come before
 * resolveName, and setServiceRecord before resolveUrl, for those calls to find their inputs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Graphics;

public class RemoteDeviceInfo {
	public RemoteDeviceInfo() {
		device = null;
		deviceClass = null;
		name = null;
		connectionUrl = null;
		serviceRecord = null;
		nameResolved = false;
		sendCount = 0;
		recvCount = 0;
	}

	public void setDevice(RemoteDevice newDevice, DeviceClass newDeviceClass) {
		device = newDevice;
		deviceClass = newDeviceClass;
		// Uppercasing makes sameAddress ignore case; a null address leaves the previous one in
		// place.
		if (device.getBluetoothAddress() != null) {
			address = device.getBluetoothAddress().toUpperCase();
		}
	}

	public void resolveName() {
		if (nameResolved) {
			return;
		} else {
			try {
				// Passing false asks for the name without forcing a new remote query; any
				// exception is swallowed and handled by the checks below.
				name = device.getFriendlyName(false);
			} catch (Exception e) {
			}

			// Falls back to the address, then to "UNKNOWN DEVICE"; only a real name sets
			// nameResolved, so a fallback is retried on the next call.
			if (name == null || name.length() == 0) {
				name = address;
				if (name == null || name.length() == 0) {
					name = "UNKNOWN DEVICE";
				}
			} else {
				nameResolved = true;
				name = name.toUpperCase();
			}
			return;
		}
	}

	public boolean sameAddress(RemoteDeviceInfo other) {
		return address.equals(other.address);
	}

	public boolean comesAfter(RemoteDeviceInfo other) {
		// Orders by String.compareTo; a null name never sorts after another, while a non-null name
		// sorts after a null one.
		if (name == null) {
			return false;
		} else if (other.name == null) {
			return true;
		} else {
			return name.compareTo(other.name) > 0;
		}
	}

	public void copyNameFrom(RemoteDeviceInfo other) {
		// Only resolved names are copied, so a fallback address never overwrites a name.
		if (other.nameResolved) {
			name = other.name;
		}
	}

	public void resolveUrl(int resolveMode) {
		if (serviceRecord == null) {
			return;
		}
		// Mode 1 builds the URL by hand from attribute 4: it skips the first entry of that
		// sequence, then the first element of the second entry, and reads the next element as the
		// port number; any shorter structure makes these calls throw.
		if (resolveMode == 1) {
			DataElement protocols = serviceRecord.getAttributeValue(4);
			Enumeration topLevel = (Enumeration) protocols.getValue();

			topLevel.nextElement();

			DataElement l2capElem = (DataElement) topLevel.nextElement();
			Enumeration l2capEnum = (Enumeration) l2capElem.getValue();

			l2capEnum.nextElement();

			DataElement portElem = (DataElement) l2capEnum.nextElement();
			long psm = portElem.getLong();

			StringBuffer urlBuf = new StringBuffer(69);
			urlBuf.append("btspp://");
			String hostAddr = serviceRecord.getHostDevice()
					.getBluetoothAddress();
			urlBuf.append(hostAddr);
			urlBuf.append(":");
			urlBuf.append(psm);
			urlBuf.append(";authenticate=false;encrypt=false;master=false");
			connectionUrl = urlBuf.toString();
		} else {
			// Otherwise the record builds the URL itself, requiring neither authentication nor
			// encryption, and without requiring the master role.
			connectionUrl = serviceRecord.getConnectionURL(0, false);
		}
	}

	public int drawRow(GameCanvas canvas, int startX, int startY, int width1,
			int width2, boolean highlighted) {
		Graphics gc = canvas.graphics;
		TextLayout countLayout = canvas.getCountFont().layout(String.valueOf(sendCount));
		// Row height is the count font's line height plus 2; the name box is width1 wide, followed
		// by two boxes spaced width2 apart for the send and receive counts.
		int rowHeight = countLayout.getLineHeight() + 2;
		TextLayout nameLayout = canvas.getNameFont().layout(name);
		gc.setColor(15650755);
		gc.drawRect(startX, startY, width1 - 1, rowHeight);
		if (highlighted) {
			gc.setColor(15168315);
		} else {
			gc.setColor(13059092);
		}
		gc.fillRect(startX + 1, startY + 1, width1 - 2, rowHeight - 1);
		// Overlong names are cut to the characters that fit, estimated with the width of "O" after
		// reserving room for "...": width1 100, "..." 9 px and "O" 7 px allow (94 - 9) / 7 = 12
		// characters.
		if (nameLayout.getMaxLineWidth() > width1 - 6) {
			TextLayout oLayout = canvas.getNameFont().layout("O");
			int maxChars = (width1 - 6 - canvas.getNameFont().layout("...")
					.getMaxLineWidth())
					/ oLayout.getMaxLineWidth();
			String trimmed = name.substring(0, Math.max(0, Math.min(maxChars, name.length())));
			trimmed = (new StringBuffer()).append(trimmed).append("...")
					.toString();
			nameLayout = canvas.getNameFont().layout(trimmed);
		}
		int textY = startY + 1;
		// Centers the name vertically inside the fill.
		textY += (rowHeight - 1 - nameLayout.getLineHeight()) / 2;
		nameLayout.draw(startX + 6, textY, canvas.graphics);
		gc.setColor(15592673);
		int col2X = startX + width1 + 3;
		gc.drawRect(col2X, startY, width2 - 4, rowHeight);

		if (highlighted) {
			gc.setColor(9490225);
		} else {
			gc.setColor(7183397);
		}
		gc.fillRect(col2X + 1, startY + 1, width2 - 5, rowHeight - 1);
		// Counts are right-aligned 6 pixels in from the box's right edge.
		countLayout.draw(col2X + width2 - countLayout.getMaxLineWidth() - 6,
				startY + 2, gc);

		int col3X = col2X + width2 + 1;
		gc.setColor(15983839);
		gc.drawRect(col3X, startY, width2 - 4, rowHeight);
		gc.setColor(12713984);
		if (highlighted) {
			gc.setColor(14352384);
		} else {
			gc.setColor(12713984);
		}
		gc.fillRect(col3X + 1, startY + 1, width2 - 5, rowHeight - 1);
		countLayout = canvas.getCountFont().layout(String.valueOf(recvCount));
		countLayout.draw(col3X + width2 - countLayout.getMaxLineWidth() - 6,
				startY + 2, gc);
		// Returns the advance to the next row, leaving a 3-pixel gap.
		return rowHeight + 3;
	}

	public int getRowHeight(GameCanvas canvas) {

		TextLayout layout = canvas.getCountFont().layout("0");
		// 5 equals drawRow's +2 and +3, so this matches drawRow's advance when the count font's
		// line height does not depend on the text.
		return 5 + layout.getLineHeight();
	}

	public boolean hasActivity() {
		return sendCount != 0 || recvCount != 0;
	}

	public String getUrl() {
		return connectionUrl;
	}

	public DeviceClass getDeviceClass() {
		return deviceClass;
	}

	public RemoteDevice getDevice() {
		return device;
	}

	public void setServiceRecord(ServiceRecord record) {
		serviceRecord = record;
	}

	public void incrementSend() {
		sendCount++;
	}

	public void incrementReceive() {
		recvCount++;
	}

	/**
	 * Reads the fields in the order writeTo writes them; both must change together.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		address = in.readUTF();
		name = in.readUTF();
		sendCount = in.readInt();
		recvCount = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(address);
		out.writeUTF(name);
		out.writeInt(sendCount);
		out.writeInt(recvCount);
	}

	public void setName(String val) {
		name = val;
	}

	public String getShortName() {

		// Names over 15 characters become the first 13 plus "...", 16 characters in all.
		if (name.length() <= 15) {
			return name;
		} else {
			String baseName = name.substring(0, 13);
			return (new StringBuffer()).append(baseName).append("...")
					.toString();
		}
	}

	private RemoteDevice device;
	private DeviceClass deviceClass;
	private String address;
	private String name;
	private String connectionUrl;
	private ServiceRecord serviceRecord;
	/**
	 * Set only once a real friendly name has been found.
	 */
	private boolean nameResolved;
	private int sendCount;
	private int recvCount;
}
