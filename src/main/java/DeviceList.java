import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The rivals: one RemoteDeviceInfo per device played over Bluetooth, in name order, with the
 * goals scored against each and conceded. Those with activity are kept in a record store.
 */
public class DeviceList {
	private static final String STORE = "rivals";
	private final Vector devices = new Vector();
	/** The rival of the linked match: the device added last. */
	public RemoteDeviceInfo rival;

	public DeviceList() {
		try {
			final RecordStore store = RecordStore.openRecordStore(STORE, true);
			// Only record 1 is used: a count followed by that many entries.
			if (store.getNumRecords() > 0) {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store
						.getRecord(1)));
				for (int count = in.readInt(); count > 0; count--) {
					final RemoteDeviceInfo info = new RemoteDeviceInfo();
					info.readFrom(in);
					devices.addElement(info);
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			Log.debug("rivals: " + e.toString());
		}
	}

	/**
	 * A device already listed keeps its counts and takes the new one's resolved name.
	 */
	public synchronized void addDevice(final RemoteDeviceInfo info) {
		// rival is always set, to the listed entry or to info itself.
		rival = find(info);
		if (rival != info) {
			rival.copyNameFrom(info);
			return;
		}
		int i = 0;
		// Inserts before the first entry that comes after info, so the list stays in name order.
		while (i < devices.size() && !((RemoteDeviceInfo) devices.elementAt(i)).comesAfter(info))
			i++;
		devices.insertElementAt(info, i);
	}

	/**
	 * The listed entry with the same address, or info itself.
	 */
	public synchronized RemoteDeviceInfo find(final RemoteDeviceInfo info) {
		for (int i = 0; i < devices.size(); i++) {
			final RemoteDeviceInfo listed = (RemoteDeviceInfo) devices.elementAt(i);
			if (listed.sameAddress(info))
				return listed;
		}
		return info;
	}

	public synchronized void save() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			// The count is written first because the constructor reads exactly that many entries;
			// both loops filter on hasActivity.
			int count = 0;
			for (int i = 0; i < devices.size(); i++)
				if (((RemoteDeviceInfo) devices.elementAt(i)).hasActivity())
					count++;
			out.writeInt(count);
			for (int i = 0; i < devices.size(); i++) {
				final RemoteDeviceInfo info = (RemoteDeviceInfo) devices.elementAt(i);
				if (info.hasActivity())
					info.writeTo(out);
			}
			final byte[] data = bytes.toByteArray();
			final RecordStore store = RecordStore.openRecordStore(STORE, true);
			// In a fresh store the first added record gets id 1, which the constructor reads.
			// Entries without activity are dropped here.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			Log.debug("rivals: " + e.toString());
		}
	}
}
