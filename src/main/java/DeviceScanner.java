/*
 * Runs a Bluetooth search in two ways. One is a general inquiry that collects nearby devices and
 * then runs a service search on each in turn for one UUID. The other is a single service search on
 * one named device. The discovery agent's callbacks drive the steps: inquiryCompleted starts
 * queryCurrentDevice, each serviceSearchCompleted calls advanceToNextDevice, and the last device
 * leads to finishSearch. The owner polls isIdle, getProgress and checkTimeout, and reads results
 * through getDeviceCount and getDevice once searching is false.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class DeviceScanner implements DiscoveryListener {
	/**
	 * These flags are written by agent callbacks and by cancel, and read by the polling calls;
	 * searching is cleared on every way the search can end.
	 */
	private volatile boolean searching;
	private volatile boolean cancelRequested;
	private volatile boolean failed;
	private boolean serviceSearchCancelled;
	/**
	 * A value of -1 means no service search has started yet, so the inquiry is still running;
	 * getProgress, checkTimeout and cancel all branch on it.
	 */
	private int searchId;
	private Vector devices = new Vector();
	private int deviceIndex = 0;
	private UUID serviceUuid;
	private int deviceType;
	private long inquiryStartTime;
	private long serviceSearchStartTime;
	private long cancelTime;
	private Screen owner;
	private boolean inquiryMode;
	private int recordFlags;

	public DeviceScanner(final Screen owner) {
		this.owner = owner;
	}

	/**
	 * deviceTypeFilter 1 keeps only phones and 2 keeps only computers; any other value accepts
	 * both classes.
	 */
	public void startInquiry(final int deviceTypeFilter,
			final UUID serviceUuid, final int recordFlags,
			final boolean flag) throws BluetoothStateException {

		this.deviceType = deviceTypeFilter;
		this.serviceUuid = serviceUuid;
		this.recordFlags = recordFlags;
		inquiryMode = true;
		resetState();
		inquiryStartTime = System.currentTimeMillis();
		LocalDevice.getLocalDevice().getDiscoveryAgent()
				.startInquiry(DiscoveryAgent.GIAC, this);
	}

	/**
	 * The device list stays empty here, so servicesDiscovered adds one entry built from the host
	 * device of the returned record.
	 */
	public void startServiceSearch(final String serviceName,
			final UUID serviceUuid, final int recordFlags)
			throws BluetoothStateException {

		this.serviceUuid = serviceUuid;
		this.recordFlags = recordFlags;
		inquiryMode = false;
		resetState();
		final NamedDevice device = new NamedDevice(
				serviceName);
		final UUID[] uuids = { serviceUuid };
		// attribute 0x0100: service name
		final int[] searchType = { 256 };
		searchId = LocalDevice.getLocalDevice().getDiscoveryAgent()
				.searchServices(searchType, uuids, device, this);

		// Starts the 64 s service search limit that checkTimeout enforces.
		serviceSearchStartTime = System.currentTimeMillis();
	}

	private void resetState() {
		searching = true;
		deviceIndex = 0;
		devices.removeAllElements();
		cancelRequested = false;
		serviceSearchCancelled = false;
		failed = false;
		searchId = -1;
		deviceIndex = 0;
		devices.removeAllElements();
	}

	/**
	 * The inquiry phase maps 0..10 s onto 0..80. Past 10 s the start time is moved forward so the
	 * elapsed time drops back to 8.5 s: 12000 ms becomes 8500, which gives 68. The service phase
	 * adds 20 spread over the devices: index 1 of 3 gives 80+6=86.
	 */
	public int getProgress() {
		int elapsed = (int) Math.abs(System.currentTimeMillis() - inquiryStartTime);
		if (searchId == -1) {
			if (elapsed > 10000) {
				int overshoot = elapsed - 8500;
				inquiryStartTime += overshoot;
				elapsed -= overshoot;
			}
			return elapsed * 80 / 10000;
		} else {
			if (devices.size() == 0 || deviceIndex > devices.size())
				return 100;
			return 80 + deviceIndex * 20 / devices.size();
		}
	}

	public void deviceDiscovered(final RemoteDevice remoteDevice,
			final DeviceClass deviceClass) {
		final RemoteDeviceInfo info = new RemoteDeviceInfo();
		info.setDevice(remoteDevice, deviceClass);
		devices.addElement(info);
	}

	public void inquiryCompleted(final int discType) {
		switch (discType) {
		case DiscoveryListener.INQUIRY_COMPLETED:
			// A cancel request or an empty result ends the search here, with no service searches.
			if (devices.size() > 0 && !cancelRequested) {
				deviceIndex = 0;
				queryCurrentDevice();
				return;
			}
			searching = false;
			break;
		// This case follows cancelInquiry; the list is cleared so the owner sees no devices.
		case DiscoveryListener.INQUIRY_TERMINATED:
			devices.removeAllElements();
			searching = false;
			break;
		case DiscoveryListener.INQUIRY_ERROR:
			searching = false;
			failed = true;
			break;
		}
	}

	/**
	 * Devices outside the allowed class are skipped. A search that fails to start also skips to
	 * the next device, so a run of skipped devices recurses through advanceToNextDevice.
	 */
	private synchronized void queryCurrentDevice() {
		final RemoteDeviceInfo info = (RemoteDeviceInfo) devices
				.elementAt(deviceIndex);
		// major class: 0x100 computer, 0x200 phone
		final int majorDeviceClass = info.getDeviceClass()
				.getMajorDeviceClass()
				& 0x1f00;
		if ((majorDeviceClass != 256 && majorDeviceClass != 512)
				|| (deviceType == 2 && majorDeviceClass != 256)
				|| (deviceType == 1 && majorDeviceClass != 512)) {
			advanceToNextDevice();
			return;
		}
		try {
			final UUID[] uuids = { serviceUuid };
			final int[] searchType = { 256 };
			searchId = LocalDevice.getLocalDevice().getDiscoveryAgent()
					.searchServices(searchType, uuids, info.getDevice(), this);

			serviceSearchStartTime = System.currentTimeMillis();
		} catch (BluetoothStateException ex) {
			advanceToNextDevice();
		}
	}

	public void servicesDiscovered(final int transId,
			final ServiceRecord[] serviceRecords) {
		// Only a callback carrying exactly one record is used.
		if (serviceRecords == null || serviceRecords.length != 1)
			return;
		if (devices.size() == 0) {
			final RemoteDeviceInfo info = new RemoteDeviceInfo();
			final DeviceClass deviceClass = new DeviceClass(512);
			info.setDevice(serviceRecords[0].getHostDevice(), deviceClass);
			devices.addElement(info);
		}
		if (serviceRecords.length > 0) {
			// The record belongs to the device now being searched, which is deviceIndex.
			final RemoteDeviceInfo info = (RemoteDeviceInfo) devices.elementAt(deviceIndex);
			info.setServiceRecord(serviceRecords[0]);
			try {
				// Failures are ignored here. In inquiry mode, finishSearch later drops any device
				// whose getUrl is null.
				info.resolveUrl(recordFlags);
			} catch (Exception ex) {
			}
		}
	}

	public void serviceSearchCompleted(final int transId,
			final int responseCode) {
		if (cancelRequested) {
			finishSearch();
			return;
		}
		advanceToNextDevice();
	}

	/**
	 * The per-device cancel flag is reset so the timeout in checkTimeout starts fresh for the next
	 * device.
	 */
	public synchronized void advanceToNextDevice() {
		serviceSearchCancelled = false;
		if (deviceIndex < devices.size() - 1) {
			deviceIndex++;
			queryCurrentDevice();
		} else {
			finishSearch();
		}
	}

	/**
	 * Removing an entry shifts the later ones down, so i is stepped back to revisit the same
	 * index. An exception stops the pass and leaves the remaining entries as they are.
	 */
	private synchronized void finishSearch() {
		if (this.inquiryMode) {
			try {
				for (int i = 0; i < devices.size(); i++) {
					final RemoteDeviceInfo info = (RemoteDeviceInfo) devices.elementAt(i);
					if (info.getUrl() == null) {
						devices.removeElementAt(i);
						i--;
					} else {
						info.resolveName();
					}
				}
			} catch (Exception ex) {
			}
		}
		searching = false;
	}

	public int getDeviceCount() {
		return devices.size();
	}

	public RemoteDeviceInfo getDevice(final int index) {
		return (RemoteDeviceInfo) devices.elementAt(index);
	}

	public boolean isIdle() {
		return !searching;
	}

	public boolean isCancelled() {
		return cancelRequested;
	}

	/**
	 * After any cancel, the code waits 6 s for serviceSearchCompleted. If that callback has not
	 * come, it forces the finish itself, or the move to the next device.
	 */
	public void checkTimeout() {
		if (searchId == -1 || !searching)
			return;
		if ((cancelRequested || serviceSearchCancelled)
				&& Math.abs(System.currentTimeMillis() - cancelTime) > 6000) {
			if (cancelRequested)
				finishSearch();
			else
				advanceToNextDevice();
			return;
		}
		// A service search running past 64 s is cancelled once; the wait above then runs.
		if (!cancelRequested && !serviceSearchCancelled
				&& (int) Math.abs(System.currentTimeMillis() - serviceSearchStartTime) > 64000) {
			cancelServiceSearch();
		}
	}

	private void cancelServiceSearch() {
		try {
			final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			if (searchId == -1)
				return;
			// Once the cancel is accepted, serviceSearchCompleted is expected to advance;
			// otherwise the code advances here at once.
			if (agent.cancelServiceSearch(searchId)) {
				cancelTime = System.currentTimeMillis();
				serviceSearchCancelled = true;
			} else {
				advanceToNextDevice();
			}
		} catch (Exception ex) {
			advanceToNextDevice();
		}
	}

	/**
	 * During the inquiry this ends in INQUIRY_TERMINATED. During a service search,
	 * serviceSearchCompleted sees cancelRequested and finishes. Errors are ignored, because
	 * checkTimeout finishes the search after 6 s.
	 */
	public synchronized void cancel() {
		cancelRequested = true;
		cancelTime = System.currentTimeMillis();
		try {
			final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			if (searchId == -1) {
				agent.cancelInquiry(this);
			} else if (!agent.cancelServiceSearch(searchId)) {
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Set only by INQUIRY_ERROR.
	 */
	public boolean hasFailed() {
		return failed;
	}
}
