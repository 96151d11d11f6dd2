/*
 * Lays out text given as glyph indices into one font strip image. The constructor measures glyph
 * advances and line widths, breaking lines at -2 entries. wrap breaks long lines at breakCode
 * glyphs. draw copies each glyph by clipping to its cell and shifting the strip so that glyph's
 * offset falls there. glyphWidths holds the state they share: a positive value is an advance, 0 is
 * skipped, -2 is a fixed break and -3 is a break added by wrap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLayout {
	private short lineWidths[];
	private int alignment, lineSpacing, lineHeight;
	private final Image image;
	private final int[] charIndexes;
	private final byte[] charAdvances;
	private final short[] glyphOffsets;
	private final byte[] glyphWidths;
	private final int breakCode;
	private int lineCount, maxLineWidth, totalHeight;

	public TextLayout(final Image image, final int[] charIndexes,
			final short[] charOffsets, final byte[] charAdvances,
			final int lineHeight, final int blankCode, final int lineSpacing) {
		this.image = image;
		this.charIndexes = charIndexes;
		this.charAdvances = charAdvances;
		this.breakCode = blankCode;
		// Starts with 20 lines and grows by 10 each time it fills.
		lineWidths = new short[20];
		this.lineSpacing = lineSpacing;
		glyphOffsets = new short[charIndexes.length];
		glyphWidths = new byte[charIndexes.length];
		short currentLineWidth = 0;
		short currentMaxLineWidth = 0;
		short currentLineNo = 0;
		for (int i = 0; i < charIndexes.length; i++) {
			final int currentCharIndex = charIndexes[i];
			// An entry of -1 leaves its glyph width at 0, so draw skips it.
			if (currentCharIndex == -1)
				continue;
			// -2 marks an explicit line break
			if (currentCharIndex == -2) {
				if (currentLineWidth > currentMaxLineWidth)
					currentMaxLineWidth = currentLineWidth;
				lineWidths[currentLineNo] = currentLineWidth;
				currentLineWidth = 0;
				glyphWidths[i] = -2;
				currentLineNo++;
				if (currentLineNo >= lineWidths.length)
					lineWidths = growArray(lineWidths, (byte) 10);
				continue;
			}
			glyphOffsets[i] = charOffsets[currentCharIndex];
			final byte advance = charAdvances[currentCharIndex];
			glyphWidths[i] = advance;
			currentLineWidth += advance;
		}

		lineWidths[currentLineNo] = currentLineWidth;
		if (currentLineWidth > currentMaxLineWidth)
			currentMaxLineWidth = currentLineWidth;
		lineCount = currentLineNo + 1;
		// There is no spacing after the last line: 3 lines of height 10 with spacing 2 give
		// 3*12-2=34.
		totalHeight = lineCount * (lineHeight + lineSpacing) - lineSpacing;
		maxLineWidth = currentMaxLineWidth;
		this.lineHeight = lineHeight;
	}

	public void draw(int blockX, int posY, final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		final int clipRight = clipX + clipWidth;
		int startX = blockX;
		// blockX is the anchor. For HCENTER a line starts at the anchor minus half its width, so a
		// 40-wide line at x 100 starts at 80.
		final boolean rightAlign = alignment == Graphics.RIGHT;
		final boolean centerAlign = alignment == Graphics.HCENTER;
		if (centerAlign)
			blockX = startX - lineWidths[0] / 2;
		else if (rightAlign)
			blockX = startX - lineWidths[0];
		int currentLine = 0;
		for (int i = 0; i < glyphOffsets.length; i++) {
			final byte advance = glyphWidths[i];
			if (advance == 0)
				continue;
			// negative widths are line break markers
			if (advance < 0) {
				currentLine++;
				if (centerAlign)
					blockX = startX - lineWidths[currentLine] / 2;
				else if (rightAlign)
					blockX = startX - lineWidths[currentLine];
				else
					blockX = startX;
				posY += lineHeight + lineSpacing;
				continue;
			}
			if (blockX >= clipRight)
				continue;
			// Clipping to the glyph's cell lets only that glyph of the strip show; the clip is
			// then restored for the next glyph.
			g.clipRect(blockX, posY, advance, lineHeight);
			final int drawX = blockX - glyphOffsets[i];
			g.drawImage(image, drawX, posY, Graphics.LEFT | Graphics.TOP);
			blockX += advance;
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public int getMaxLineWidth() {
		return maxLineWidth;
	}

	public int getTotalHeight() {
		return totalHeight;
	}

	/**
	 * Greedy wrap: it remembers the last break glyph and, once a line overflows, ends the line
	 * before that glyph. Earlier -3 marks are restored first, so wrap can run again. After the
	 * first glyph, the limit becomes nextLinesWidth.
	 */
	public void wrap(int firstLineWidth, final int nextLinesWidth,
			final int newLineSpacing, final int newAlignment) {
		alignment = newAlignment;
		lineSpacing = newLineSpacing;
		int currentLineNumber = 0;
		short currentLineWidth = 0;
		short currentMaxLineWidth = 0;
		int breakGlyphIndex = -1;
		short widthBeforeBreak = 0;
		int lineStartIndex = 0;
		for (int i = 0; i < glyphWidths.length; i++) {
			byte glyphWidth = glyphWidths[i];
			// -3 marks a break inserted by a previous wrap; restore its width
			if (glyphWidth == -3)
				glyphWidths[i] = glyphWidth = charAdvances[charIndexes[i]];
			else if (glyphWidth == -2) {
				lineWidths[currentLineNumber] = currentLineWidth;
				if (currentLineWidth > currentMaxLineWidth)
					currentMaxLineWidth = currentLineWidth;
				lineStartIndex = i + 1;
				currentLineNumber++;
				if (currentLineNumber >= lineWidths.length)
					lineWidths = growArray(lineWidths, (byte) 10);
				currentLineWidth = 0;
				continue;
			}
			if (charIndexes[i] == breakCode) {
				breakGlyphIndex = i;
				widthBeforeBreak = currentLineWidth;
			}
			currentLineWidth += glyphWidth;
			// With a limit of 50, a break at width 30 and a break advance of 4, a width of 52 ends
			// the line at 30 and carries 52-34=18 onto the next line.
			if (currentLineWidth > firstLineWidth && breakGlyphIndex > lineStartIndex) {
				glyphWidths[breakGlyphIndex] = -3;
				lineStartIndex = breakGlyphIndex + 1;
				lineWidths[currentLineNumber] = widthBeforeBreak;
				if (widthBeforeBreak > currentMaxLineWidth)
					currentMaxLineWidth = widthBeforeBreak;
				currentLineWidth -= widthBeforeBreak + charAdvances[breakCode];
				currentLineNumber++;
				if (currentLineNumber >= lineWidths.length)
					lineWidths = growArray(lineWidths, (byte) 10);
			}
			firstLineWidth = nextLinesWidth;
		}

		lineWidths[currentLineNumber] = currentLineWidth;
		if (currentLineWidth > currentMaxLineWidth)
			currentMaxLineWidth = currentLineWidth;
		lineCount = currentLineNumber + 1;
		maxLineWidth = currentMaxLineWidth;
		// Uses the new spacing, matching what draw will apply.
		totalHeight = lineCount * (lineHeight + newLineSpacing) - newLineSpacing;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	private short[] growArray(final short[] array, final byte increment) {
		final short[] result = new short[array.length + increment];
		System.arraycopy(array, 0, result, 0, array.length);
		return result;
	}
}
