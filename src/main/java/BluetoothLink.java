/*
 * Runs an L2CAP link to one peer on a background thread. start closes any previous link and
 * launches run, which either opens a server and accepts a connection (mode 1) or connects to the
 * URL set earlier, then loops receiving packets. Each packet starts with a short code from 1 to 4,
 * and run copies it under the object lock into the static packets slot for that code. The game
 * thread's receiveState, applyReceived and takeValue take a slot only when its first short equals
 * its code, then zero it. Code 4 with value 0 marks the peer as closed.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;

public class BluetoothLink implements Runnable {
    private GameCanvas game;
    private LocalDevice localDevice = null;
    private volatile Thread thread = null;
    /**
     * Mode 1 makes run open a server; any other value makes it connect as a client.
     */
    private int mode;
    /**
     * Set when the peer sends code 4 with value 0; after that every send or take call throws.
     */
    private boolean peerClosed;
    private volatile boolean running;
    private volatile boolean ready;
    /**
     * Ends the receive loop; close sets it and run clears it.
     */
    private boolean stopped = false;
    /**
     * While paused, every send and take call returns at once without touching the packets.
     */
    private boolean paused = false;
    private L2CAPConnectionNotifier notifier;
    private volatile L2CAPConnection connection = null;
    private String lastError;
    /**
     * Holds one slot per code, with index 0 unused. Element 0 of a slot holds the code while it is
     * unread and 0 once it is taken.
     */
    private static short[][] packets;
    /**
     * Sized to the connection's receive MTU by configure.
     */
    public volatile byte[] receiveBuffer;
    /**
     * Holds 27 shorts: the code 2 followed by the game state.
     */
    private byte[] sendBuffer = new byte[54];
    private byte[] pairBuffer = new byte[4];
    private String localName = null;
    private String serviceUrl;

    static {
        packets = new short[5][];
    }

    /**
     * Slot 2 holds a whole state message; the other slots hold a code and one value.
     */
    public BluetoothLink(GameCanvas game) {
        this.game = game;
        for (int i = 0; i < packets.length; i++)
            if (i==2)
                packets[i] = new short[sendBuffer.length/2];
            else
                packets[i] = new short[2];
    }

    /**
     * Ends the receive loop and releases the connection and notifier. Failures are logged, not
     * thrown.
     */
    public void close() {
        this.running = false;
        this.stopped = true;
        if (this.connection != null)
            try {
                this.connection.close();
                this.connection = null;
            } catch (Exception e) {
                log("closing: " + e.getClass().getName() + " " + e.getMessage());
            }
        try {
            if (this.notifier != null) {
                this.notifier.close();
                this.notifier = null;
            }
        } catch (Exception e) {
            log("closing: " + e.getClass().getName() + " " + e.getMessage());
        }
    }


    /**
     * Closing first ends any earlier link before a new thread starts.
     */
    public void start(int mode) {
        close();
        this.mode = mode;
        lastError = "";
        this.running = true;
        this.ready = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Builds the friendly name and the address joined by '|', and caches the result.
     */
    public String getLocalName()
            throws BluetoothStateException {
        if (this.localName == null) {
            if (this.localDevice == null)
                this.localDevice = LocalDevice.getLocalDevice();
            this.localName = (this.localDevice.getFriendlyName() + "|");
            this.localName += this.localDevice.getBluetoothAddress();
        }
        return this.localName;
    }

    private String getServiceUrl()
            throws IOException {
        return "btl2cap://localhost:9E809D40A48B11DBB37A0800200C9A66;name=EscapeHockey;ReceiveMTU=256;TransmitMTU=256";
    }

    public void run() {
        boolean opened = false;
        this.peerClosed = false;
        this.stopped = false;

        if (this.mode == 1)
            opened = openServer();
        else
            opened = openClient();

        // running only means an open attempt is still in progress; it turns false whether or not
        // that attempt succeeded.
        this.running = false;
        if (!opened) {
            close();
            return;
        }

        try {
            int length = 0;
            while (!this.stopped) {
                // In game state 9 the loop polls ready() every 10 ms, so a stop is noticed;
                // otherwise receive blocks.
                if (game.getState() == 9)
                    while (!connection.ready()) {
                        Thread.sleep(10);
                        if (stopped) {
                            close();
                            return;
                        }
                    }
                length = this.connection.receive(this.receiveBuffer);

                // Packets shorter than 4 bytes lack a code and a value, so they are skipped.
                if (length < 4) {
                    Log.print("err recieve len:" + length, game);
                    continue;
                }
                short code = Assets.readShort(this.receiveBuffer, 0);
                // An unknown code ends the loop through the catch block, which then closes the
                // link.
                if ((code < 1) || (code > 4))
                    throw new IOException("Unexpected code read: " + code);
                synchronized (this) {
                    packets[code][0] = code;
                    // Copies as many shorts as the slot holds, reading the short at byte j * 2.
                    for (int j=1; j < packets[code].length; j++)
                        packets[code][j] = Assets.readShort(this.receiveBuffer, j*2);
                }
                if ((code == 4) && (packets[code][1] == 0)) {
                    this.peerClosed = true;
                    break;
                }
            }
        } catch (Exception e) {
            this.lastError = e.getMessage();
            Log.print(e.toString() + " in recieve thread", game);

        }
        close();
    }

    /**
     * Connects to the URL given to setServiceUrl.
     */
    private boolean openClient() {
        try {
            this.connection = ((L2CAPConnection) Connector.open(this.serviceUrl));
        } catch (IOException ioe) {
            Log.print("E Con:" + ioe.toString(), game);
        } catch (Exception ex) {
            Log.print("E Con:" + ex.toString(), game);
            return false;
        }
        if (this.connection != null) {
            try {
                configure();
                return true;
            } catch (IOException ex) {
                Log.debug("exception: " + ex.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Makes the device discoverable, waits for one client, and adds that peer's resolved name to
     * the device list.
     */
    private boolean openServer() {
        try {
            if (this.localDevice == null)
                this.localDevice = LocalDevice.getLocalDevice();
            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            this.notifier = ((L2CAPConnectionNotifier) Connector.open(getServiceUrl()));
            this.connection = this.notifier.acceptAndOpen();
            RemoteDeviceInfo info = new RemoteDeviceInfo();
            info.setDevice(RemoteDevice.getRemoteDevice(connection), null);
            info.resolveName();

            game.getDeviceList().addDevice(info);

            configure();
            return true;
        } catch (Exception ex) {
            lastError = ex.toString();
            Log.print("server error " + ex.toString(), game);
            return false;
        }
    }

    /**
     * Sizes the receive buffer and clears every slot, so no packet from an earlier link is taken.
     */
    private void configure()
            throws IOException {
        int mtu = this.connection.getReceiveMTU();
        Log.print("receiveMTU:" + mtu, game);

        this.receiveBuffer = new byte[mtu];

        this.paused = false;
        for (int i = 0; i < packets.length; i++)
            packets[i][0] = 0;
    }

    /**
     * Writes code 2, alien 1, alien 0, the ball, each column, then actors 2, 7, 0 and 5.
     * receiveState reads the same sequence into aliens 0 and 1 and actors 0, 5, 2 and 7, so the
     * two sides see each other mirrored.
     */
    public void sendState(AlienSprite[] aliens, Ball ball, ColumnWidget[] columns, AnimatedActor[] actors) throws IOException {
        if (paused)
            return;

        if (this.peerClosed)
            throw new IOException(Assets.getText(159));
        if (this.connection == null)
            throw new IOException(Assets.getText(160));
        int i = Assets.writeShort(this.sendBuffer, 2, 0);
        i = aliens[1].saveState(sendBuffer, i);
        i = aliens[0].saveState(sendBuffer, i);
        i = ball.writeState(sendBuffer, i);
        for (int j = 0; j < columns.length; j++){
          i = columns[j].saveState(sendBuffer, i);
        }
        i = actors[2].writeFrame(sendBuffer, i);
        i = actors[7].writeFrame(sendBuffer, i);
        i = actors[0].writeFrame(sendBuffer, i);
        i = actors[5].writeFrame(sendBuffer, i);

        try {
            // A send failure closes the link and is thrown again as a new IOException with the
            // same message.
            this.connection.send(this.sendBuffer);
        } catch (IOException ex) {
            lastError = ex.getMessage();
            close();
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Sends 4 bytes: the code and then the value.
     */
    public void sendPair(short code, int value) throws IOException {
        if (paused)
            return;

        if (this.peerClosed)
            throw new IOException(Assets.getText(159));
        if (this.connection == null)
            throw new IOException(Assets.getText(160));
        int i = Assets.writeShort(pairBuffer, code, 0);
        i = Assets.writeShort(this.pairBuffer, value, i);
        try {
            this.connection.send(this.pairBuffer);
        } catch (IOException ex) {
            lastError = ex.getMessage();
            close();
            throw new IOException(ex.getMessage());
        }
    }


    /**
     * Returns true only when a state message was waiting; that message is used up.
     */
    public boolean receiveState(AlienSprite[] aliens, Ball ball, ColumnWidget[] columns, AnimatedActor[] actors) throws IOException {
        if (paused)
            return false;

        if (this.peerClosed)
            throw new IOException(Assets.getText(159));
        if (this.connection == null)
            throw new IOException(Assets.getText(160));

        synchronized (this) {
            if (packets[2][0] != 2)
                return false;
            int i = 1;
            i = aliens[0].loadState(packets[2], i);
            i = aliens[1].loadState(packets[2], i);
            i = ball.readState(packets[2], i);
            for (int j = 0; j < columns.length; j++)
                i = columns[j].restoreState(packets[2], i);
            i = actors[0].readFrame(packets[2], i);
            i = actors[5].readFrame(packets[2], i);
            i = actors[2].readFrame(packets[2], i);
            i = actors[7].readFrame(packets[2], i);
            packets[2][0] = 0;
            return true;
        }
    }

    // Take info for paddles
    public void applyReceived(AlienSprite alien) throws IOException {
        // A waiting code 1 value is passed to setKeys and then used up.
        if (paused)
            return;

        if (this.peerClosed)
            throw new IOException(Assets.getText(159));
        if (this.connection == null)
            throw new IOException(Assets.getText(160));
        synchronized (this) {
            if (packets[1][0] == 1) {
                   alien.setKeys(packets[1][1]);
                   packets[1][0]=0;
            }
        }
    }

    /**
     * Returns the waiting value for command, which must index a slot from 1 to 4. It returns -1
     * when nothing is waiting or when the link is paused.
     */
    public int takeValue(int command) throws IOException {
        if (paused)
            return -1;

        if (this.peerClosed)
            throw new IOException(Assets.getText(159));
        if (this.connection == null)
            throw new IOException(Assets.getText(160));
        short val = -1;
        synchronized (this) {
            if (packets[command][0] == command){
                val = packets[command][1];
                packets[command][0] = 0;
            }
        }
        return val;
    }

    public void log(String s) {
        Log.print(s, game);
    }

    public boolean isPeerClosed() {
        return this.peerClosed;
    }

    public void setPaused(boolean p) {
        paused = p;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isConnected() {
        return (connection != null);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * ready is cleared by start and set only here.
     */
    public void markReady() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
