import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, texts and the byte and number helpers the game shares. Sized images come from the
 * folder for the screen's size; numbers in byte buffers are little-endian.
 */
public class Assets {
	private static final String[] sizeFolders = { "/small/", "/medium/", "/big/" };
	private static final String[] sizeSuffixes = { "_128.png", "_176.png", "_240.png" };
	/** Index into sizeFolders; setScreenWidth picks it. */
	public static int size = 1;
	private static final Random random = new Random();
	private static String[] texts;

	/**
	 * Picks the image size for a screen width, falling back to the medium size when that size is
	 * not packaged.
	 */
	public static void setScreenWidth(final int width) {
		// Widths below 176 use the small images, below 240 the medium ones, and 240 or more the
		// big ones; a 176-wide screen gets index 1.
		size = width < 176 ? 0 : width < 240 ? 1 : 2;
		// Probes the same two places loadImage tries, the size folder and then the jar root, using
		// the star image as the marker.
		if (Assets.class.getResourceAsStream(sizeFolders[size] + "star" + sizeSuffixes[size]) == null
				&& Assets.class.getResourceAsStream("/star" + sizeSuffixes[size]) == null)
			size = 1;
	}

	public static Image loadImage(final String name) {
		return loadImage(name, true);
	}

	/**
	 * sized false loads name.png from the jar's root. A copy of the game sent by ObexUploader
	 * holds the sized images at its root.
	 */
	public static Image loadImage(final String name, final boolean sized) {
		// With size 1, the sized name "ball" gives "/medium/ball_176.png".
		final String path = sized ? sizeFolders[size] + name + sizeSuffixes[size] : "/" + name
				+ ".png";
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			try {
				// Only sized names get a second try, at the root with the same suffix; the error
				// names the first path.
				if (sized)
					return Image.createImage("/" + name + sizeSuffixes[size]);
			} catch (IOException rootMissing) {
			}
			throw new RuntimeException("can't load " + path);
		}
	}

	public static Image loadImage(final String name, final int transform) {
		return transform(loadImage(name), transform);
	}

	public static Image transform(final Image image, final int transform) {
		return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
	}

	/**
	 * Little-endian, low byte first, and returns the offset just past the write: 0x1234 at 0 gives
	 * 0x34, 0x12 and returns 2.
	 */
	public static int writeShort(final byte[] buffer, final int value, final int offset) {
		buffer[offset] = (byte) value;
		buffer[offset + 1] = (byte) (value >> 8);
		return offset + 2;
	}

	public static int writeInt(final byte[] buffer, final int value, final int offset) {
		writeShort(buffer, value, offset);
		// The upper 16 bits go in the second pair, so 0x12345678 is stored as 78 56 34 12.
		return writeShort(buffer, value >> 16, offset + 2);
	}

	public static short readShort(final byte[] buffer, final int offset) {
		// Only the low byte is masked; the high byte keeps its sign, so bytes FF FF read as -1.
		return (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] << 8));
	}

	public static int readInt(final byte[] buffer, final int offset) {
		// The low half is masked to 16 bits so its sign cannot spill into the high half.
		return (readShort(buffer, offset) & 0xffff) | (readShort(buffer, offset + 2) << 16);
	}

	/**
	 * Integer square root, rounded down; 0 for values below 1.
	 */
	public static int sqrt(final int value) {
		if (value < 1)
			return 0;
		int root = 0;
		// Starts at the largest power of four in an int and drops to the largest one not above
		// value. For 10 this gives root 3.
		int bit = 1 << 30;
		int rest = value;
		while (bit > rest)
			bit >>= 2;
		while (bit != 0) {
			if (rest >= root + bit) {
				rest -= root + bit;
				root = (root >> 1) + bit;
			} else
				root >>= 1;
			bit >>= 2;
		}
		return root;
	}

	/**
	 * A number from 0 to limit - 1.
	 */
	public static int random(final int limit) {
		// Random.nextInt throws for a limit of 0 or less.
		return random.nextInt(limit);
	}

	/**
	 * Texts come from text.txt, one "id=TEXT" per line.
	 */
	public static synchronized String getText(final int id) {
		// Parsed once, on the first call; synchronized so that two threads never parse into the
		// same array. Ids in the file must be 0 to 255.
		if (texts == null) {
			texts = new String[256];
			try {
				final InputStream in = Assets.class.getResourceAsStream("/text.txt");
				final StringBuffer line = new StringBuffer();
				int c;
				do {
					c = in.read();
					if (c == '\n' || c == -1) {
						// Each byte becomes one char. trim also drops the '\r' of CRLF lines.
						final String text = line.toString().trim();
						final int split = text.indexOf('=');
						// Lines with no '=' or a leading '=' are skipped; the text keeps any later
						// '='.
						if (split > 0)
							texts[Integer.parseInt(text.substring(0, split))] = text.substring(split + 1);
						line.setLength(0);
					} else
						line.append((char) c);
				} while (c != -1);
				in.close();
			} catch (IOException e) {
				Log.debug(e.toString());
			}
		}
		// An id with no line reads as "".
		return texts[id] == null ? "" : texts[id];
	}

	/**
	 * Line 1 of an alien's texts is its name, line 2 its home; type 0 has ids 101 and 102.
	 */
	public static String getAlienText(final int type, final int line) {
		return getText(100 + type * 4 + line);
	}

	/**
	 * Darkens an area with half-transparent black.
	 */
	public static void shade(final Graphics g, final int x, final int y, final int width,
			final int height) {
		// Alpha 0x80 is half opacity. One row is reused for every line, so only width ints are
		// held.
		final int[] row = new int[width];
		for (int i = 0; i < width; i++)
			row[i] = 0x80000000;
		for (int i = 0; i < height; i++)
			g.drawRGB(row, 0, width, x, y + i, width, 1, true);
	}
}
