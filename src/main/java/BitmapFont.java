import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A .bmf font: a PNG strip of equal-width glyphs for ASCII 32 to 95, blank first.
 */
public class BitmapFont {
	private final Image image;
	/**
	 * 64 glyphs cover ASCII 32 to 95, so lowercase letters fall outside the strip.
	 */
	private final short[] offsets = new short[64];
	private final byte[] advances = new byte[64];

	public BitmapFont(final String file) throws IOException {
		image = Image.createImage("/" + file);
		// A 640-pixel strip gives 10-pixel glyphs; leftover pixels past 64 glyphs are never drawn.
		final int width = image.getWidth() / offsets.length;
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = (short) (i * width);
			advances[i] = (byte) width;
		}
	}

	/**
	 * Characters outside the strip map to -1 and are skipped; a new line maps to -2.
	 */
	public TextLayout layout(final String text) {
		final int[] indexes = new int[text.length()];
		for (int i = 0; i < indexes.length; i++) {
			final char c = text.charAt(i);
			if (c == '\n')
				indexes[i] = -2;
			else if (c < 32 || c > 95)
				indexes[i] = -1;
			else
				indexes[i] = c - 32;
		}
		return new TextLayout(image, indexes, offsets, advances, image.getHeight(), 0, 1);
	}
}
