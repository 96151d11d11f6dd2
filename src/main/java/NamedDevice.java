import javax.bluetooth.RemoteDevice;

/**
 * The device a direct service search goes to, built from the text BluetoothLink.getLocalName
 * gives: "name|address".
 */
public class NamedDevice extends RemoteDevice {
	public NamedDevice(final String localName) {
		// Keeps what follows the first '|'; with no '|', indexOf gives -1 and the whole text is
		// kept.
		super(localName.substring(localName.indexOf('|') + 1));
	}
}
