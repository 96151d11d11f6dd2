/*
 * Runs a background thread that opens an OBEX connection to a URL and sends one PUT containing a
 * jar built on the fly. The jar starts with the entry data of a bundled jar, followed by one
 * uncompressed entry per bundled resource, and ends with a central directory that merges the jar's
 * own records with the added ones. The shared array buffer holds each item with room for its local
 * header in front, so header and data go out together in chunks no larger than the negotiated
 * packet size; outJar collects the central directory until finishZip sends it. Callers call start,
 * poll getProgress and isFinished, may set cancelled to stop at the next chunk, and then read
 * getError, which is null after success or cancellation.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ObexUploader implements Runnable {

    /**
     * Set by connect and cleared by disconnect; putObject, sendChunk and disconnect throw while
     * any of the three is null.
     */
    private DataOutputStream out;
    private DataInputStream in;
    private StreamConnection connection;
    /**
     * Largest number of body bytes put in one PUT packet, derived in connect from the server's
     * announced maximum.
     */
    private int packetSize;

    /**
     * Receives every server reply; only the first byte (the response code) is examined, plus bytes
     * 5 and 6 after connect.
     */
    private byte[] responseBuf;
    private byte[] chunkBuf;
    private LogTarget sink;
    /**
     * totalBytes is the Length declared by putObject, and sentBytes counts acknowledged body bytes
     * since then; getProgress divides the two.
     */
    private int totalBytes;
    private int sentBytes;

    /**
     * A 70000-byte work area that first holds the whole jar and is then reused for each resource,
     * with its local header in front.
     */
    private byte[] buffer;
    /**
     * The central directory being built: the jar's own records copied from buffer, then one record
     * per added entry, then the end record.
     */
    private byte[] outJar;
    /**
     * Starts as the jar's directory offset, which is the byte count of its entry data, and grows
     * by each added entry's header plus data, so at the end it marks where the merged directory
     * begins in the stream.
     */
    private int cdOffset;
    /**
     * Bytes used so far in outJar, and therefore the position where the next central record or the
     * end record is written.
     */
    private int cdSize;
    private int entryCount;
    /**
     * Stream offset of the next local header, stored into each central record; it advances in step
     * with cdOffset.
     */
    private int localOffset;
    /**
     * Shared cursor for writeBytes and the Assets write calls; it is reset before each header is
     * built in either array.
     */
    private int writePos;

    private Thread worker;
    /**
     * Written by the caller's thread and read by the worker, or the other way round for finished.
     */
    private volatile boolean cancelled;
    private volatile boolean finished;
    private String error;
    private String url;
    private String urlText;

    /**
     * sink may be null; log then drops its output.
     */
    public ObexUploader(LogTarget sink) {
        this.out = null;
        this.in = null;
        this.connection = null;
        this.error = null;
        this.responseBuf = new byte[100];
        this.chunkBuf = null;
        this.totalBytes = 0;
        this.worker = null;
        this.sink = sink;
    }

    /**
     * Stores the target URL and the text later sent as connectUrl.txt, clears the flags, error and
     * progress, and runs run on a new thread, so it returns at once.
     */
    public void start(String url, String urlText)
    {
        this.url = url;
        this.urlText = urlText;
        this.cancelled = false;
        this.finished = false;
        this.sentBytes = 0;
        this.error = null;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Order matters: sendJar opens the PUT and sets up buffer, outJar and the offsets that every
     * later addZipEntry call relies on, and finishZip must come last because its directory covers
     * every entry sent before it.
     */
    public void run() {
        try {
            connect(url);
            // Checked once before the PUT starts; after that cancellation is noticed only between
            // chunks in sendBuffer.
            if (cancelled)
                throw new InterruptedIOException();

            // send jar
            sendJar("EscapeHockeyClient.jar", 470);

            // send sounds
            sendResource("1.mid");
            sendResource("2.mid");
            sendResource("3.mid");

            // send images and data files
            for (int i = 1; i <= 12; i++)
                sendResource("anima" + i + ".png");
            sendResource("downArrow.png");
            sendResource("e.png");
            sendResource("en.png");
            sendResource("text.txt");
            sendResource("HOO8Blue.bmf");
            sendResource("HOO8White.bmf");
            sendResource("smallArrow.png");
            sendResource("STAN8White.bmf");
            sendResource("superboy12Blue.bmf");
            sendResource("superboy12White.bmf");

            int ufo1Sizes[] = {10,11,13,14,15,16,17,19,20,22,24,26};
            for (int i = 0; i < ufo1Sizes.length; i++) {
                sendResource("UFO1_" + ufo1Sizes[i] + ".png");
            }
            // This entry comes from memory rather than a resource; getBytes encodes the text in
            // the platform's default charset.
            sendBytes("connectUrl.txt", urlText.getBytes());

            // send sized images
            for (int i = 0; i <= 2; i++) {
                // skip sizes whose images are not packaged
                InputStream probe = openSizedStream("star", i);
                // A size whose star image is absent is skipped entirely, but any other image
                // missing from a present size fails the whole upload through sendStream.
                if (probe == null)
                    continue;
                probe.close();

                for (int j = 1; j <= 4; j++) {
                    sendImage("alienFront" + j, i);
                    sendImage("alienBack" + j, i);
                    for (int k = 1; k <= 3; k++) {
                        sendImage("alienBack" + j + "_" + k, i);
                        sendImage("alienFront" + j + "_" + k, i);
                    }

                    sendImage("mugshot" + j, i);
                    sendImage("portraitAlien" + j, i);
                    sendImage("portraitsmallAlien" + j, i);
                }

                sendImage("alienBack1_4", i);
                sendImage("alienFront1_4", i);
                sendImage("alienFront2_slow_1", i);
                sendImage("alienFront2_slow_2", i);
                sendImage("alienFront2_slow_3", i);
                sendImage("alienFront2_slow_4", i);
                sendImage("alienFront4_slow_1", i);
                sendImage("alienFront4_slow_2", i);
                sendImage("backGround", i);
                for (int j = 1; j <= 9; j++)
                    sendImage("blackhole2_" + j, i);
                sendImage("bocadillo", i);
                sendImage("bottomWall_1px", i);
                sendImage("bottomWall_1", i);
                sendImage("bottomWall_2", i);
                sendImage("bottomWall_3", i);
                sendImage("candado", i);
                for (int j = 1; j <= 3; j++)
                    sendImage("casette_" + j, i);
                sendImage("chooseAlien", i);
                sendImage("chooseAlienLights_1", i);
                sendImage("chooseAlienLights_2", i);
                sendImage("coart", i);
                for (int j = 1; j <= 5; j++)
                    sendImage("column_" + j, i);
                sendImage("downArrowScore", i);
                for (int j = 1; j <= 8; j++)
                    sendImage("explosion2_" + j, i);
                sendImage("gol", i);
                for (int j = 1; j <= 4; j++) {
                    sendImage("HardHit_" + j, i);
                    sendImage("HardHitFront_" + j, i);
                }
                sendImage("logo", i);
                sendImage("logoSmall", i);
                sendImage("marcador", i);
                sendImage("marcadorbase", i);
                sendImage("notUsedPuck", i);
                for (int j = 0; j <= 5; j++)
                    sendImage("num0" + j, i);
                sendImage("number_1", i);
                sendImage("number_2", i);
                sendImage("number_3", i);
                sendImage("palosmarcador", i);
                sendImage("panel", i);
                sendImage("score", i);
                sendImage("star", i);
                sendImage("story", i);
                sendImage("storyLights_1", i);
                sendImage("storyLights_2", i);
                sendImage("topWall_1px", i);
                sendImage("topWall_1", i);
                sendImage("topWall_2", i);
                sendImage("topWall_3", i);
                sendImage("UFO2", i);
                sendImage("UFO3", i);
                sendImage("VsFondo", i);
                for (int j = 1; j <= 6; j++)
                    sendImage("VsRay_" + j, i);
                for (int j = 1; j <= 4; j++)
                    sendImage("VsTv_" + j, i);
                sendImage("youlose", i);
                sendImage("youwin", i);
            }

            // finishZip closes the PUT with the merged directory, and disconnect then ends the
            // OBEX session.
            finishZip();
            disconnect();
        } catch (InterruptedIOException e) {
            // Reached when the transfer is cancelled; error stays null, so callers can tell a
            // cancellation from a failure.
            Log.print("interupt");
            closeConnection();
        } catch (BluetoothConnectionException e) {
            closeConnection();
            // A security block gets its own message text; every other Bluetooth failure uses the
            // generic connection text.
            if (e.getStatus() == BluetoothConnectionException.SECURITY_BLOCK)
                error = Assets.getText(176);
            else
                error = Assets.getText(165);
        } catch (Exception e) {
            // Covers every other failure, including a missing resource or a malformed jar; the
            // message of such an IOException becomes the error text.
            closeConnection();
            error = e.getMessage();
            // Some exceptions carry no message: ConnectionNotFoundException then gets the generic
            // connection text, and any other exception gets its toString.
            if (error == null) {
                if (e instanceof ConnectionNotFoundException)
                    error = Assets.getText(165);
                else
                    error = e.toString();
            }
            error = error.toUpperCase();
        }
        // Set after success and after every caught failure, so a poller sees completion either
        // way.
        finished = true;
    }

    /**
     * Reads the jar into one buffer, sends only its entry data now, and keeps its central
     * directory in outJar so the added entries can be appended and a combined directory sent at
     * the end. extraEntries is how many entries outJar has room for.
     */
    private void sendJar(String path, int extraEntries) throws IOException {
        // read whole file
        buffer = new byte[70000];
        // Reads until end of stream. Throwing once the buffer is exactly full also keeps read from
        // being called with zero room, where it would return 0 and never reach -1.
        InputStream stream = getClass().getResourceAsStream("/" + path);
        int read = 0;
        int len = 0;
        while (read != -1) {
            len += read;
            if (len == buffer.length)
                throw new IOException("buffer overflow");
            read = stream.read(buffer, len, buffer.length - len);
        }
        stream.close();

        // parse eocd
        int d = len - 22;
        // The end record is taken to be the last 22 bytes, which is true only when the jar has no
        // archive comment; only the first signature byte is checked.
        if (buffer[d] != 0x50)
            throw new IOException("invalid jar file");
        // Within that record, offset 16 holds the directory start, 12 its size and 8 the entry
        // count on this disk.
        cdOffset = Assets.readInt(buffer, d + 16);
        cdSize = Assets.readInt(buffer, d + 12);
        entryCount = Assets.readShort(buffer, d + 8);
        // The directory must end exactly where the end record begins and must start with a
        // signature byte, or the merge below would misplace records.
        if (cdOffset + cdSize != d || buffer[cdOffset] != 0x50)
            throw new IOException("invalid jar file");

        // copy cd
        outJar = new byte[cdSize + 66 * extraEntries + 22];
        // Each added central record takes 46 fixed bytes plus its name, and outJar reserves 66
        // bytes per extra entry plus 22 for the end record.
        System.arraycopy(buffer, cdOffset, outJar, 0, cdSize);

        // start the PUT and send the jar's entries, the central directory follows at the end
        putObject(path, "application/java-archive", 390000);
        // Only the bytes before cdOffset, the local headers and their data, go out now; the old
        // directory is resent later from outJar. putObject declares a fixed Length of 390000,
        // which is also the progress total.
        sendBuffer(buffer, cdOffset);
        // The first added local header sits where the jar's old directory began.
        localOffset = cdOffset;
    }

    private void sendImage(String path, int size) throws IOException {
        // The size folder is used only to find the file, while the stored name keeps the suffix;
        // for example, sendImage("logo", 2) reads /big/logo_240.png and stores it as logo_240.png.
        sendStream(openSizedStream(path, size), path + sizeSuffixes[size]);
    }

    private void sendResource(String path) throws IOException {
        // Resources are looked up from the classpath root; an absent file yields a null stream,
        // which sendStream turns into an IOException.
        sendStream(getClass().getResourceAsStream("/" + path), path);
    }

    private InputStream openSizedStream(String path, int size) {
        return getClass().getResourceAsStream(sizeFolders[size] + path + sizeSuffixes[size]);
    }

    /**
     * Reads the file into buffer after 30 plus name-length bytes, the fixed local header size plus
     * the name, so addZipEntry can write the header in front without moving the data. For example,
     * "1.mid" leaves 35 bytes, so a 1000-byte file ends at index 1035.
     */
    private void sendStream(InputStream stream, String path) throws IOException {
        if (stream == null)
            throw new IOException("can't open " + path);

        // read file
        int offset = 30 + path.length();
        int read = 0;
        int len = offset;
        while (read != -1) {
            len += read;
            // The file must be smaller than the buffer minus that offset; for "1.mid" that allows
            // at most 69964 bytes.
            if (len == buffer.length)
                throw new IOException("buffer overflow");
            read = stream.read(buffer, len, buffer.length - len);
        }
        stream.close();
        // len now counts only the file's own bytes.
        len -= offset;

        addZipEntry(path, len);
        Log.print(path);
    }

    /**
     * Uses the same layout as sendStream for bytes already in memory; the data is copied after the
     * reserved header space.
     */
    private void sendBytes(String path, byte[] data) throws IOException {
        int offset = 30 + path.length();
        System.arraycopy(data, 0, buffer, offset, data.length);
        addZipEntry(path, data.length);
    }

    /**
     * Precondition: size bytes of data already sit in buffer starting at 30 plus the name length.
     * Both size fields hold the same value and the CRC covers only the data, because entries are
     * stored uncompressed.
     */
    private void addZipEntry(String path, int size) throws IOException {
        int offset = 30 + path.length();
        int end = offset + size;
        int crc = crc32(buffer, offset, size);

        // local header
        writePos = 0;
        // The 14 fixed bytes of localHeader, then the CRC, two sizes and two lengths, make 30
        // bytes, followed by the name.
        writeBytes(buffer, localHeader);
        writePos = Assets.writeInt(buffer, crc, writePos); // crc
        writePos = Assets.writeInt(buffer, size, writePos); // compressed size
        writePos = Assets.writeInt(buffer, size, writePos); // uncompressed size
        writePos = Assets.writeShort(buffer, path.length(), writePos); // file name length
        writePos = Assets.writeShort(buffer, 0, writePos); // extra field length
        // The name is written with getBytes, but its length field uses path.length(); the two
        // agree only when every character encodes to one byte.
        byte[] nameBuf = path.getBytes();
        writeBytes(buffer, nameBuf);

        // send local header + file data
        sendBuffer(buffer, end);
        // A mismatch means the header overran or fell short of the reserved space in front of the
        // data; it is only logged and the upload continues.
        if (offset != writePos)
            Log.print("error");
        // entryCount later goes into two-byte fields of the end record.
        cdOffset += end;
        entryCount++;

        // central dir header
        writePos = cdSize;
        // 16 fixed bytes from centralHeader plus the fields below make 46 bytes, followed by the
        // name, all written at the end of the records so far.
        writeBytes(outJar, centralHeader);
        writePos = Assets.writeInt(outJar, crc, writePos); // crc
        writePos = Assets.writeInt(outJar, size, writePos); // compressed size
        writePos = Assets.writeInt(outJar, size, writePos); // uncompressed size
        writePos = Assets.writeShort(outJar, path.length(), writePos); // file name length
        writePos = Assets.writeShort(outJar, 0, writePos); // extra field length
        writePos = Assets.writeShort(outJar, 0, writePos); // file comment length
        writePos = Assets.writeShort(outJar, 0, writePos); // disk number start
        writePos = Assets.writeShort(outJar, 0, writePos); // internal attributes
        writePos = Assets.writeInt(outJar, 0, writePos); // external attributes
        // localOffset still holds this entry's start here, because it advances only at the end of
        // the method.
        writePos = Assets.writeInt(outJar, localOffset, writePos); // local header offset
        writeBytes(outJar, nameBuf);
        cdSize = writePos;
        localOffset += end;
    }

    /**
     * Appends the end record directly after the last central record. At this point cdOffset equals
     * all local data sent and cdSize is the length of the merged directory, so the record points
     * at the directory that follows. The PUT is then closed.
     */
    private void finishZip() throws IOException {
        // cd end
        writePos = cdSize;
        writeBytes(outJar, endRecord);
        writePos = Assets.writeShort(outJar, entryCount, writePos); // number of entries on this disk
        writePos = Assets.writeShort(outJar, entryCount, writePos); // number of entries
        writePos = Assets.writeInt(outJar, cdSize, writePos); // central dir size
        writePos = Assets.writeInt(outJar, cdOffset, writePos); // central dir offset
        writePos = Assets.writeShort(outJar, 0, writePos); // comment length

        // send cd
        sendBuffer(outJar, writePos);

        // end
        endBody();

        // free buffers
        buffer = null;
        // The buffers are released; each run calls sendJar again, which rebuilds them before any
        // entry is added.
        outJar = null;
    }

    private void writeBytes(byte[] dst, byte[] src) {
        System.arraycopy(src, 0, dst, writePos, src.length);
        writePos += src.length;
    }

    ///////////////////////////////CRC/////////////////////////////

    private int[] crcTable = null;


    /**
     * Computes the zip CRC-32: it starts from all ones, feeds each byte through the reflected
     * table and inverts the result; the nine ASCII bytes "123456789" give 0xCBF43926. The table is
     * built on the first call.
     */
    private int crc32(byte[] buf, int offset, int length) {
        if (crcTable == null)
            buildCrcTable();

        int crc = -1;
        for (int i = 0; i < length; i++)
            crc = (crc >>> 8) ^ crcTable[(crc & 0xff) ^ (buf[offset + i] & 0xff)];
        crc = ~crc;

        return crc;
    }

    /**
     * Builds the reflected table from the normal polynomial 0x04C11DB7. Each index is bit-reversed
     * into the top byte and shifted eight times, with the polynomial XORed in whenever the top bit
     * was set, then reversed back; entry 1 ends up as 0x77073096.
     */
    private void buildCrcTable(){
        crcTable = new int[256];

        for (int i = 0; i <= 255; i++) {
            crcTable[i] = reverseBits(i, 8) << 24;
            for (int j = 0; j < 8; j++) {
                // The shift drops the old top bit out of the int, and the test decides whether the
                // polynomial is XORed in.
                crcTable[i] = (crcTable[i] << 1) ^ ((crcTable[i] & (1 << 31)) != 0 ? 0x04C11DB7 : 0);
            }

            crcTable[i] = reverseBits(crcTable[i], 32);
        }
    }

    /**
     * Mirrors the low bitLength bits of input; for example, reverseBits(6, 8) turns 00000110 into
     * 01100000, which is 0x60. The arithmetic shift does no harm because exactly bitLength low
     * bits are read.
     */
    private int reverseBits(int input, int bitLength) {
        int output = 0;
        for (int i = 1; i < bitLength + 1; i++){
            if ((input & 0x01) != 0)
                output |= (1 << (bitLength - i));

            input = input >> 1;
        }
        return output;
    }

    /**
     * Returns a whole percentage, 0 before any PUT: 195000 of 390000 gives 50. It is capped at 100
     * because sentBytes counts every body byte and can pass the declared total.
     */
    public int getProgress() {
        if (totalBytes == 0)
            return 0;
        int p = sentBytes * 100 / totalBytes;
        if (p > 100)
            p = 100;
        return p;
    }

    private void connect(String url) throws IOException {
        connection = (StreamConnection) Connector.open(url);
        log("open connection");
        out = connection.openDataOutputStream();
        in = connection.openDataInputStream();
        // The two length bytes of connectPacket equal its own 7 bytes.
        out.write(connectPacket);
        out.flush();
        log("flush");
        int read = in.read(responseBuf);
        if (read < 1)
            throw new IOException("Error connecting, no response from server");
        log("read: " + read);
        // Bytes 5 and 6 of the reply hold the server's maximum packet length; 256 is subtracted
        // and the result clamped to 256 through 4000. For example, 8192 gives 4000 and 400 gives
        // 256, while a reply of six bytes or fewer leaves 4096.
        if (read > 6) {
            packetSize = ((responseBuf[5] & 0xff) << 8) + (responseBuf[6] & 0xff);
            log("packet size:" + packetSize);
            packetSize -= 256;
            if (packetSize < 256) packetSize = 256;
            if (packetSize > 4000) packetSize = 4000; // limits chunkBuf size
        } else packetSize = 4096;
        // 0xA0 is OBEX Success; any other code raises text 176 with the code in hex.
        if ((responseBuf[0] & 0xff) != 0xa0)
            throw new IOException(Assets.getText(176) + " " + Integer.toHexString(responseBuf[0] & 0xff));
    }

    /**
     * Sends the first PUT packet with a Name, an optional Type, an optional Length and an empty
     * Body header, and expects Continue; it also resets the progress counters.
     */
    private void putObject(String objectName, String contentType, int size) throws IOException {
        if (connection == null || out == null || in == null)
            throw new IOException("CONNECT command was not sent properly");
        totalBytes = size;
        sentBytes = 0;

        // Counts the packet header (3), the name header's fixed 5, the empty body header (3) and
        // two bytes per name character. For "EscapeHockeyClient.jar" with its type and a size this
        // is 3+8+44+28+5 = 88.
        int len = 3 + 8 + objectName.length() * 2;
        if (contentType != null)
            len += 4 + contentType.length();
        if (size != -1)
            len += 5;

        out.writeByte(0x02);
        out.writeShort(len);

        out.writeByte(0x01);
        // The name header is the opcode, a two-byte length, the UTF-16 characters from writeChars
        // and a two-byte null terminator.
        int hlength = objectName.length() * 2 + 5;
        out.writeShort(hlength);
        out.writeChars(objectName);
        out.writeShort(0);

        // The type header carries the ASCII text plus one null byte, so its length is 4 plus the
        // text length.
        if (contentType != null) {
            out.writeByte(0x42);
            out.writeShort(4 + contentType.length());
            out.write(contentType.getBytes());
            out.writeByte(0);
        }

        // The Length header is a fixed 5 bytes with no length field; a size of -1 leaves it out.
        if (size != -1) {
            out.writeByte(0xC3);
            out.writeInt(size);
        }

        out.writeByte(0x48);
        out.writeShort(3);
        out.flush();
        log("write empty put");
        int read = in.read(responseBuf);
        if (read < 1)
            throw new IOException("Error starting PUT, no response");
        int response = responseBuf[0] & 0xff;
        log("read: " + read);
        log("response " + Integer.toHexString(response));
        // 0x90 is Continue; 0xC3 is reported with text 176, and any other code with its hex value.
        if (response == 0xc3)
            throw new IOException(Assets.getText(176));
        else if (response != 0x90)
            throw new IOException("Error starting PUT " + Integer.toHexString(response));
    }

    /**
     * Sends bytes 0 to len in acknowledged chunks; 10000 bytes with a packetSize of 4000 go as
     * 4000, 4000 and 2000. Cancellation is checked only between chunks.
     */
    private void sendBuffer(byte[] buffer, int len) throws IOException {
        int offset = 0;
        while (offset < len) {
            int sent = sendChunk(buffer, offset, len);
            offset += sent;
            sentBytes += sent;
            if (cancelled)
                throw new InterruptedIOException();
        }
    }

    /**
     * end is an absolute index, not a length; the return value is the number of bytes sent, so the
     * caller can advance. The packet length 3+3+len covers the packet header, the body header and
     * the data.
     */
    private int sendChunk(byte[] buffer, int start, int end) throws IOException {
        if (connection == null || out == null || in == null)
            throw new IOException("CONNECT command was not sent properly");
        int len = end - start;
        if (len <= 0)
            throw new IOException("dumbass error");
        if (len > packetSize)
            len = packetSize;
        out.writeByte(0x02);
        out.writeShort(3 + 3 + len);
        out.writeByte(0x48);
        out.writeShort(len + 3);
        if (start != 0) {
            // chunkBuf grows to at least 4000 bytes, or to len if larger, and is reused for later
            // chunks.
            if (chunkBuf == null || chunkBuf.length < len)
                chunkBuf = new byte[len < 4000 ? 4000 : len];
            System.arraycopy(buffer, start, chunkBuf, 0, len);
            out.write(chunkBuf, 0, len);
        } else out.write(buffer, 0, len);
        out.flush();
        log("send " + len + " bytes");
        int read = in.read(responseBuf);
        if (read < 1)
            throw new IOException("Error sending, no response");
        int response = responseBuf[0] & 0xff;
        log("response " + Integer.toHexString(response));
        // Any reply other than Continue stops the upload.
        if (response != 0x90)
            throw new IOException("Error sending" + Integer.toHexString(response));
        return len;
    }

    /**
     * A final PUT, whose opcode has the high bit set, with an empty End-of-Body header closes the
     * object; its reply is only logged.
     */
    private void endBody() throws IOException {
        out.writeByte(0x82);
        out.writeShort(3 + 3);
        out.writeByte(0x49);
        out.writeShort(3);
        out.flush();
        log("end of body");
        int read = in.read(responseBuf);
        if (read < 1)
            throw new IOException("Error ending PUT, no response");
        int response = responseBuf[0] & 0xff;
        log("response " + Integer.toHexString(response));
    }

    /**
     * Sends OBEX DISCONNECT and expects Success, then releases the streams and chunkBuf so a later
     * start can connect again.
     */
    private void disconnect() throws IOException {
        if (connection == null || out == null || in == null)
            throw new IOException("CONNECT command was not sent properly");
        out.writeByte(0x81);
        out.writeShort(3);
        out.flush();
        int read = in.read(responseBuf);
        if (read < 1)
            throw new IOException("Error disconnecting, no response from server");
        int response = responseBuf[0] & 0xff;
        if (response != 0xa0)
            throw new IOException("Error disconnecting" + Integer.toHexString(response));
        connection.close();
        out.close();
        in.close();
        connection = null;
        out = null;
        in = null;
        chunkBuf = null;
    }

    /**
     * A best-effort close used after failures; errors from close are ignored, and only connection
     * is cleared.
     */
    private void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
        }
    }

    private void log(String s) {
        if (sink != null)
            Log.printTo(s, sink.getLogOutput());
    }

    /**
     * May be called from any thread; run notices it at the next chunk boundary or right after
     * connect, not during a blocking read.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getError() {
        return error;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Index 0 to 2 pairs a folder with a suffix, and run iterates over the same range.
     */
    private static final String[] sizeSuffixes = { "_128.png", "_176.png", "_240.png" };
    private static final String[] sizeFolders = { "/small/", "/medium/", "/big/" };

    /**
     * The first 14 of the 30 local header bytes; addZipEntry writes the rest.
     */
    private static final byte[] localHeader = { // offset, len
            0x50, 0x4b, 0x03, 0x04, // 0, 4 - signature
            0x0a, 0, // 4, 2 - version needed
            0, 0, // 6, 2 - bit flag (0 = none)
            0, 0, // 8, 2 - compression method (0 = none)
            0x68, 0x50, 0x38, 0x36, // 10, 4 - dos time + date
    };

    /**
     * The first 16 of the 46 fixed central record bytes.
     */
    private static final byte[] centralHeader = { // offset, len
            0x50, 0x4b, 0x01, 0x02, // 0, 4 - signature
            0x14, 0, // 4, 2 - version madeby
            0x0a, 0, // 6, 2 - version needed
            0, 0, // 8, 2 - bit flag (0 = none)
            0, 0, // 10, 2 - compression method (0 = none)
            0x77, 0x50, 0x38, 0x36, // 12, 4 - dos time + date
    };

    /**
     * The first 8 of the 22 end record bytes; finishZip appends the counts, size, offset and
     * comment length.
     */
    private static final byte[] endRecord = { // offset, len
            0x50, 0x4b, 0x05, 0x06, // 0, 4 - signature
            0, 0, // 4, 2 - disk number
            0, 0, // 6, 2 - disk number with cd
    };

    private static final byte[] connectPacket = {
            (byte)0x80,   // Connect
            0x00,         // Length
            0x07,         //
            0x10,         // OBEX Version Number 1.0
            0x00,         // Flags
            0x30,         // Maximum OBEX Packet Length
            0x00          //
    };
}
