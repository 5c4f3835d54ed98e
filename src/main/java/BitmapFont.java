/*
 * Loads a glyph sheet and a packed text table from resources and draws numbered text items from
 * them. drawText walks one item's bytes and, for each glyph, draws the glyph-sized window of the
 * sheet. setLayout sets the range for a scrolling list. drawList renders cached rows from
 * scrollPos and records how many fit in drawnRows. hasNext and scrollUp read that count, so
 * drawList must run before the scroll limits mean anything.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap text drawn from one sheet image; each item is a byte run in glyphData between
 * itemStart[index] and itemStart[index+1], where a byte is a glyph index or -1 followed by an x
 * shift biased by 16.
 */
public final class BitmapFont {

	public int lineHeight;
	public int itemCount;
	public int scrollPos;

	private Image image = null;
	private int charSpacing;
	private byte[] glyphX, glyphY, glyphWidth, glyphHeight, glyphShiftY;
	/**
	 * Holds itemCount+1 offsets, so item i always ends where item i+1 starts.
	 */
	private short[] itemStart;
	private short[] itemWidths;
	private byte[] glyphData;

	private int backgroundColor = 0xe0e0e0;
	/**
	 * One rendered line per item, created on the first drawCachedLine call for it and released by
	 * the scroll methods once the item leaves the window.
	 */
	private Image[] lineImages = null;
	private int firstItem = 0;
	private int lastItem = 0;
	private int drawnRows = 0;
	private int rowGap = 0;

	public BitmapFont() {

		try {
			image = Image.createImage("/res/lng.png");

			InputStream stream = getClass()
					.getResourceAsStream("/res/lng.dat");
			// The header is read in order: glyph count, line height, five bytes per glyph,
			// spacing, then a two-byte little-endian item count; an IOException stops reading and
			// leaves the later fields unset.
			int n = stream.read();

			lineHeight = stream.read();

			glyphX = new byte [n];
			glyphY = new byte [n];
			glyphWidth = new byte [n];
			glyphHeight = new byte [n];
			glyphShiftY = new byte [n];

			for (int i = 0; i < n; i++) {
				glyphX[i] = (byte) stream.read();
				glyphY[i] = (byte) stream.read();
				glyphWidth[i] = (byte) stream.read();
				glyphHeight[i] = (byte) stream.read();
				glyphShiftY[i] = (byte) stream.read();
			}

			charSpacing = stream.read();

			itemCount = stream.read();
			itemCount += stream.read() << 8;
			itemStart = new short[itemCount + 1];
			lineImages = new Image[itemCount];
			itemStart[0] = 0;

			// Zero bytes before the first item's end offset are skipped.
			do
				itemStart[1] = (short) stream.read();
			while (itemStart[1] == 0);

			// The byte after the first offset is discarded, while later offsets keep a high byte.
			stream.read();

			for (int i = 2; i <= itemCount; i++) {
				itemStart[i] = (short) stream.read();
				// Example: bytes 0x2C then 0x01 give 44 + 256 = 300.
				itemStart[i] += (short) (stream.read() << 8);
			}

			itemWidths = new short [itemCount];
			for (int i = 0; i < itemCount; i++) {
				// Only the low byte of each width is kept.
				itemWidths[i] = (short) stream.read();
				stream.read();
			}

			// The last offset equals the total number of glyph bytes.
			int n2 = itemStart[itemCount];
			glyphData = new byte [n2];

			for (int m = 0; m < n2; m++)
				glyphData[m] = (byte) stream.read();

			stream.close();
		} catch (IOException ioe) {
		}

	}

	private void drawGlyph(Graphics g, int drawX, int drawY, int glyph) {
		// The clip keeps only this glyph's rectangle, and the whole sheet is shifted so that the
		// glyph's sheet position lands at the clip corner; glyphX 20 drawn at drawX 50 puts the
		// sheet at x 30.
		g.setClip(drawX, drawY + this.glyphShiftY[glyph], this.glyphWidth[glyph], this.glyphHeight[glyph]);
		g.drawImage(this.image, drawX - this.glyphX[glyph], drawY - this.glyphY[glyph] + this.glyphShiftY[glyph], 0);
	}

	public final void drawText(Graphics g, int index, int x, int y, int anchor) {
		if (index >= this.itemCount || index < 0)
			return;
		if (this.itemWidths[index] == 0)
			return;
		int i = this.itemStart[index];
		// Any non-zero anchor, including TOP|LEFT, drops the item's leading x shift, so only
		// anchor 0 applies it.
		if (anchor != 0) {
			x += alignOffsetX(this.itemWidths[index], anchor);
			y += alignOffsetY(this.lineHeight, anchor);
			if (this.glyphData[i] == -1)
				i += 2;
		}
		while (i < this.itemStart[index + 1]) {
			int glyph;
			// Glyph numbers above 127 are stored as negative bytes, so byte -56 becomes glyph 200;
			// only -1 remains the escape.
			if ((glyph = this.glyphData[i]) < -1)
				glyph += 256;
			// The escape's next byte minus 16 shifts x, so 20 moves right by 4 and 10 moves left
			// by 6.
			if (glyph == -1) {
				i++;
				x += this.glyphData[i] - 16;
			} else {
				drawGlyph(g, x, y, glyph);
				x += this.glyphWidth[glyph] + this.charSpacing;
			}
			i++;
		}
	}

	private void drawCachedLine(Graphics g, int index, int x, int y, int anchor) {
		if (index >= this.itemCount || index < 0)
			return;
		if (this.itemWidths[index] == 0)
			return;
		if (this.lineImages[index] == null) {
			// The image is filled with the background colour in force when it is created; later
			// setLayout colours leave existing images unchanged.
			this.lineImages[index] = Image.createImage(this.itemWidths[index], this.lineHeight);
			Graphics g2 = this.lineImages[index].getGraphics();
			g2.setClip(0, 0, this.itemWidths[index], this.lineHeight);
			g2.setColor(this.backgroundColor);
			g2.fillRect(0, 0, this.itemWidths[index], this.lineHeight);
			// The cached image holds the text at its own origin.
			drawText(g2, index, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// The cached image lacks the leading shift because it was drawn with a non-zero anchor, so
		// anchor 0 adds that shift here.
		if (anchor != 0) {
			x += alignOffsetX(this.itemWidths[index], anchor);
			y += alignOffsetY(this.lineHeight, anchor);
		} else if (this.glyphData[this.itemStart[index]] == -1) {
			x += this.glyphData[this.itemStart[index] + 1] - 16;
		}
		g.setClip(x, y, this.itemWidths[index], this.lineHeight);
		g.drawImage(this.lineImages[index], x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static int alignOffsetX(int textWidth, int anchor) {
		// HCENTER (1) wins over RIGHT (8); a 50-pixel item centred moves by -25.
		if ((anchor & 0x1) == 1)
			return -(textWidth >> 1);
		if ((anchor & 0x8) == 8)
			return -textWidth;
		return 0;
	}

	private static int alignOffsetY(int textHeight, int anchor) {
		// VCENTER (2) wins over BOTTOM (32).
		if ((anchor & 0x2) == 2)
			return -(textHeight >> 1);
		if ((anchor & 0x20) == 32)
			return -textHeight;
		return 0;
	}

	public final void setLayout(int firstItem, int lastItem, int rowGap, int bgColor) {
		this.backgroundColor = bgColor;
		this.firstItem = firstItem;
		this.lastItem = lastItem;
		// Scrolling starts at item firstItem, which is also the lowest position hasPrevious
		// allows.
		this.scrollPos = this.firstItem;
		this.rowGap = rowGap;
	}

	public final void drawList(Graphics g, int startX, int startY, int width, int height) {
		int y = startY;
		 int idx;
		// Stops one row early so a whole row always fits within height.
		for (idx = this.scrollPos; y < startY + height - (this.lineHeight + this.rowGap); y += this.lineHeight + this.rowGap) {
			drawCachedLine(g, idx, startX, y, 0);
			idx++;
		}
		// Example: height 100, lineHeight 12 and rowGap 4 give rows at y 0 to 80, so drawnRows is
		// 6; rows past itemCount draw nothing but still count.
		this.drawnRows = idx - this.scrollPos;
	}

	public final boolean hasPrevious() {
		return (this.firstItem < this.scrollPos);
	}

	public final boolean hasNext() {
		// True while scrollPos < lastItem - drawnRows + 2; with lastItem 20 and 6 rows, scrollDown
		// stops at scrollPos 16.
		return (this.lastItem - this.drawnRows > this.scrollPos - 2);
	}

	public final void scrollUp() {
		if (hasPrevious()) {
			this.scrollPos--;
			// After moving up, the item just below the window is no longer shown, so its cached
			// image is released.
			if (this.scrollPos + this.drawnRows < this.itemCount)
				this.lineImages[this.scrollPos + this.drawnRows] = null;
		}
	}

	public final void scrollDown() {
		if (hasNext()) {
			this.scrollPos++;
			// Releases the item that scrolled off the top; index 0 is never released here.
			if (this.scrollPos - 1 > 0)
				this.lineImages[this.scrollPos - 1] = null;
		}
	}

}
