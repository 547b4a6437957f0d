/*
 * Draws a code symbol of hexagonal cells into an ImageBuffer. render picks a layout from QrTables
 * using three header bits of the data. decodeBits then packs the payload bits in layout order, and
 * computeBch derives check flags from them. drawSymbol places the first 149 layout cells on a
 * staggered grid inside a rounded frame. Cell types are 0 (position only), 1 (payload), 3 (always
 * filled), 4 (check flag), 5 (fixed marker bit) and 6 (header bit). startPoint and endPoint are
 * static, so each render replaces the values left by the previous one.
 */
package unnamed;

public final class QrRenderer implements QrTables
{
	/**
	 * Six corner points shared by every drawHexMarker call, which overwrites them each time.
	 */
	private static final Dimension[] hexCorners;
	/**
	 * Compared by identity: passing this exact array draws layout 0 with no payload and no check
	 * flags.
	 */
	public static final byte[] blankData = new byte[16];
	/**
	 * Centre of the first type-0 cell drawn; endPoint holds the centre of the last. Both equal the
	 * final cursor when the layout has no type-0 cell.
	 */
	public static Dimension startPoint;
	public static Dimension endPoint;

	static {
		hexCorners = new Dimension[] { new Dimension(), new Dimension(), new Dimension(), new Dimension(), new Dimension(), new Dimension() };
	}

	/**
	 * The result is the register width used by computeBch.
	 */
	private static final int countCheckBits(final byte[] layout) {
		int count = 0;
		for (int i = 0; i < 149; ++i) {
			if (layout[i] == 4) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Types 1, 5 and 6 each take one bit, so this is the bit length of the packed array.
	 */
	private static final int countDataModules(final byte[] layout) {
		int count = 0;
		for (int i = 0; i < 149; ++i) {
			if (layout[i] == 5 || layout[i] == 6 || layout[i] == 1) {
				++count;
			}
		}
		return count;
	}

	// counts the modules from the first type-3 module up to the next one
	private static final int countRuns(final byte[] layout) {
		// Both type-3 cells are counted, e.g. type 3 at positions 2 and 7 gives 6; a layout with
		// no type 3 gives 1.
		int count = 1;
		int pos = 0;
		while (pos < 149 && layout[pos] != 3) {
			++pos;
		}
		for (++pos; pos < 149; ++pos) {
			++count;
			if (layout[pos] == 3) {
				break;
			}
		}
		return count;
	}

	/**
	 * Computes a CRC over the packed bits, with polynomial 0x233, start value 1023 and a register
	 * of width bits. Every whole byte is consumed, so trailing bits past bitCount take part and
	 * must be zero. Only the low ten bits are kept after each byte.
	 */
	private static final int computeBch(final byte[] data, final int width, final int bitCount) {
		final int initial = 1023;
		final int topBit = 1 << width - 1;
		// The bit count is rounded up to whole bytes, e.g. 13 bits give 2 bytes.
		final int byteCount = bitCount + 7 >> 3;
		int crc = initial;
		int i = 0;
		while (i < byteCount) {
			int value = crc ^ data[i] << width - 8;
			for (int bit = 8; bit > 0; --bit) {
				if ((value & topBit) != 0x0) {
					value = (value << 1 ^ 0x233);
				}
				else {
					value <<= 1;
				}
			}
			crc = (value & 0x3FF);
			++i;
		}
		return crc;
	}

	/**
	 * Writes one target bit for each type 1, 5 and 6 cell in layout order, most significant bit
	 * first. It only ORs bits in, so the target must start zeroed. Payload is read from source bit
	 * 15 on, the lowest bit of source[1]. The first type 5 cell sets a bit and the second clears
	 * one; a third returns -1. Type 6 cells take source[0] bit 0, then source[1] bits 7 down to 2,
	 * then a zero; a ninth returns -2.
	 */
	private static final int decodeBits(final byte[] source, final byte[] layout, final byte[] target) {
		short headerCount = 0;
		short sourceBit = 15;
		short markerCount = 0;
		short targetBit = 0;
		if (source == QrRenderer.blankData) {
			return 0;
		}
		for (int i = 0; i < 149; ++i) {
			switch (layout[i]) {
			case 1: {
				// Bit index i lives in byte i>>3 at position 7 - i%8; e.g. sourceBit 15 reads mask
				// 1 of source[1].
				final int bit = source[sourceBit >> 3] >> 7 - sourceBit % 8 & 0x1;
				if (bit == 1) {
					target[targetBit >> 3] |= 1 << 7 - targetBit % 8;
				}
				++sourceBit;
				break;
			}
			case 5: {
				switch (markerCount) {
				case 0: {
					target[targetBit >> 3] |= 1 << 7 - targetBit % 8;
					break;
				}
				case 1: {
					break;
				}
				default: {
					return -1;
				}
				}
				++markerCount;
				break;
			}
			case 6: {
				switch (headerCount) {
				case 0: {
					target[targetBit >> 3] |= (source[0] & 0x1) << 7 - targetBit % 8;
					break;
				}
				case 1: {
					target[targetBit >> 3] |= (source[1] >> 7 & 0x1) << 7 - targetBit % 8;
					break;
				}
				case 2: {
					target[targetBit >> 3] |= (source[1] >> 6 & 0x1) << 7 - targetBit % 8;
					break;
				}
				case 3: {
					target[targetBit >> 3] |= (source[1] >> 5 & 0x1) << 7 - targetBit % 8;
					break;
				}
				case 4: {
					target[targetBit >> 3] |= (source[1] >> 4 & 0x1) << 7 - targetBit % 8;
					break;
				}
				case 5: {
					target[targetBit >> 3] |= (source[1] >> 3 & 0x1) << 7 - targetBit % 8;
					break;
				}
				case 6: {
					target[targetBit >> 3] |= (source[1] >> 2 & 0x1) << 7 - targetBit % 8;
					break;
				}
				case 7: {
					break;
				}
				default: {
					return -2;
				}
				}
				++headerCount;
				break;
			}
			default: {
				continue;
			}
			}
			++targetBit;
		}
		return 0;
	}

	private static final void drawSymbol(final ImageBuffer imageBuffer, final byte[] bits, final byte[] layout, final int flags, final Dimension topLeft, final Dimension bottomRight) {
		final int size = bottomRight.width - topLeft.width;
		int nextRowStart = 0;
		final int columns = countRuns(layout) + 1;
		final int halfRows = (columns + 2) / 2 + (columns + 2) % 2;
		final int halfColumns = columns / 2 + columns % 2;
		// For size 300 and 10 columns: unit 13, gap 11, border 16, inner 246, columnStep 24,
		// rowStep 20. halfRows is 6 and halfColumns is 5.
		final int unit = size * 10000 / (17320 * ((columns * 10000 + 17800) / 10000) + 25400);
		int bitIndex = 0;
		final int gap = unit * 8900 / 10000;
		final int border = unit * 12700 / 10000;
		final int inner = size - border * 2 - gap * 2;
		final int columnStep = inner / columns;
		final int rowStep = inner / (columns + 2);
		drawFrame(imageBuffer, topLeft, bottomRight, border, border + gap + columnStep);
		final Dimension center = new Dimension(topLeft.width + (size >> 1), topLeft.height + (size >> 1));
		final Dimension cursor = new Dimension();
		int flagIndex = 0;
		int row = 0;
		int column = 0;
		QrRenderer.endPoint = null;
		QrRenderer.startPoint = null;
		for (int index = 0; index < 149; ++index) {
			// Rows alternate between columns-1 and columns cells, starting with the shorter one;
			// with 10 columns, rows start at cells 0, 9, 19, 28 and so on.
			if (index == nextRowStart) {
				if (row < halfRows) {
					cursor.height = center.height - (halfRows - 1 - row) * rowStep;
				}
				else {
					cursor.height = center.height + (row - (halfRows - 1)) * rowStep;
				}
				// odd rows hold one module more than even rows
				nextRowStart += ((row++ % 2 != 0) ? columns : (columns - 1));
				column = 0;
			}
			if (column < columns / 2) {
				cursor.width = center.width - (halfColumns - 1 - column) * columnStep;
			}
			else {
				cursor.width = center.width + (column - (halfColumns - 1)) * columnStep;
			}
			// row has already been incremented here, so cells of the longer rows (second, fourth,
			// ...) move left by half a step, 12 pixels when columnStep is 24.
			cursor.width -= (1 - row % 2) * columnStep / 2;
			++column;
			switch (layout[index]) {
			case 0: {
				if (QrRenderer.startPoint == null) {
					QrRenderer.startPoint = new Dimension(cursor.width, cursor.height);
					QrRenderer.endPoint = new Dimension(cursor.width, cursor.height);
					continue;
				}
				QrRenderer.endPoint.width = cursor.width;
				QrRenderer.endPoint.height = cursor.height;
				continue;
			}
			case 1:
			case 5:
			case 6: {
				int filled;
				// Bits are consumed in the same order decodeBits wrote them, one per type 1, 5 or
				// 6 cell.
				if ((bits[bitIndex >> 3] & 1 << 7 - bitIndex % 8) != 0x0) {
					filled = 1;
				}
				else {
					filled = 0;
				}
				// Markers are drawn at 90% of the column step.
				drawHexMarker(imageBuffer, cursor, columnStep * 9000 / 10000, filled);
				++bitIndex;
				continue;
			}
			case 3: {
				drawHexMarker(imageBuffer, cursor, columnStep * 9000 / 10000, 1);
				continue;
			}
			case 4: {
				int filled;
				// Flag bits are used lowest first, one per type-4 cell.
				if ((flags & 1 << flagIndex) != 0x0) {
					filled = 1;
				}
				else {
					filled = 0;
				}
				drawHexMarker(imageBuffer, cursor, columnStep * 9000 / 10000, filled);
				++flagIndex;
				continue;
			}
			default: {
				continue;
			}
			}
		}
		if (QrRenderer.endPoint == null || QrRenderer.startPoint == null) {
			QrRenderer.startPoint = new Dimension(cursor.width, cursor.height);
			QrRenderer.endPoint = new Dimension(cursor.width, cursor.height);
		}
	}

	/**
	 * A black rounded rectangle is filled, then a white one inset by border, leaving a black ring
	 * border pixels wide whose inner corner radius is smaller by border.
	 */
	private static final void drawFrame(final ImageBuffer imageBuffer, final Dimension topLeft, final Dimension bottomRight, final int border, final int radius) {
		imageBuffer.setColor(0);
		imageBuffer.fillRoundRect(topLeft.width, topLeft.height, bottomRight.width - topLeft.width, bottomRight.height - topLeft.height, radius, radius);
		imageBuffer.setColor(0xFFFFFF);
		imageBuffer.fillRoundRect(topLeft.width + border, topLeft.height + border, bottomRight.width - topLeft.width - border * 2, bottomRight.height - topLeft.height - border * 2, radius - border, radius - border);
	}

	/**
	 * Vertices run top, upper-left, lower-left, bottom, lower-right, upper-right around the
	 * centre. A filled marker is drawn in black as a top triangle, a middle rectangle and a bottom
	 * triangle. An empty marker gets a grey outline, but none when side is 1 or less; e.g. size 21
	 * gives half 10, side 12 and halfSide 6.
	 */
	private static final void drawHexMarker(final ImageBuffer imageBuffer, final Dimension center, final int size, final int filled) {
		final int side = size * 10000 / 17320;
		final int halfSide = size * 10000 / 17320 / 2;
		final int half = size / 2;
		QrRenderer.hexCorners[0].setSize(center.width, center.height - half);
		QrRenderer.hexCorners[1].setSize(center.width - half, center.height - halfSide);
		QrRenderer.hexCorners[2].setSize(center.width - half, center.height + halfSide);
		QrRenderer.hexCorners[3].setSize(center.width, center.height + half);
		QrRenderer.hexCorners[4].setSize(center.width + half, center.height + halfSide);
		QrRenderer.hexCorners[5].setSize(center.width + half, center.height - halfSide);
		if (filled == 1) {
			imageBuffer.setColor(0);
			imageBuffer.fillTriangle(QrRenderer.hexCorners[0].width, QrRenderer.hexCorners[0].height, QrRenderer.hexCorners[1].width, QrRenderer.hexCorners[1].height, QrRenderer.hexCorners[5].width, QrRenderer.hexCorners[5].height);
			imageBuffer.fillRect(QrRenderer.hexCorners[1].width, QrRenderer.hexCorners[1].height, QrRenderer.hexCorners[4].width - QrRenderer.hexCorners[1].width, QrRenderer.hexCorners[4].height - QrRenderer.hexCorners[1].height, imageBuffer.getColor());
			imageBuffer.fillTriangle(QrRenderer.hexCorners[2].width, QrRenderer.hexCorners[2].height, QrRenderer.hexCorners[4].width, QrRenderer.hexCorners[4].height, QrRenderer.hexCorners[3].width, QrRenderer.hexCorners[3].height);
			return;
		}
		if (side <= 1) {
			return;
		}
		imageBuffer.setColor(0xCCCCCC);
		for (int i = 0; i < 5; ++i) {
			imageBuffer.drawLine(QrRenderer.hexCorners[i].width, QrRenderer.hexCorners[i].height, QrRenderer.hexCorners[i + 1].width, QrRenderer.hexCorners[i + 1].height);
		}
		imageBuffer.drawLine(QrRenderer.hexCorners[5].width, QrRenderer.hexCorners[5].height, QrRenderer.hexCorners[0].width, QrRenderer.hexCorners[0].height);
	}

	/**
	 * Bit 0 of data[0] and the top two bits of data[1] form the layout index, e.g. data[0]=1 and
	 * data[1]=0x80 give 4|2 = 6. The result is null when decodeBits reports a bad layout.
	 * Otherwise the image matches the rectangle's size and starts white.
	 */
	public static ImageBuffer render(final byte[] data, final Dimension topLeft, final Dimension bottomRight) {
		int high;
		int low;
		if (bottomRight.width - topLeft.width < bottomRight.height - topLeft.height) {
			high = bottomRight.width;
			low = topLeft.width;
		}
		else {
			high = bottomRight.height;
			low = topLeft.height;
		}
		// square area centred in the image of the given rectangle
		final int half = high - low >> 1;
		final Dimension squareTopLeft = new Dimension();
		final Dimension squareBottomRight = new Dimension();
		// Coordinates are relative to the new image, not to topLeft; e.g. rectangle
		// (0,0)-(200,100) gives half 50 and a square from (50,0) to (150,100).
		squareTopLeft.width = (bottomRight.width - topLeft.width >> 1) - half;
		squareTopLeft.height = (bottomRight.height - topLeft.height >> 1) - half;
		squareBottomRight.width = (bottomRight.width - topLeft.width >> 1) + half;
		squareBottomRight.height = (bottomRight.height - topLeft.height >> 1) + half;
		byte[] layout = QrTables.LAYOUTS[(data[0] & 0x1) << 2 | (data[1] & 0xC0) >> 6];
		final int dataModules = countDataModules(layout);
		// One byte per module is allocated, which covers the packed bits. A fresh array starts all
		// zero, as decodeBits requires.
		final byte[] bits = new byte[dataModules + 1];
		if (decodeBits(data, layout, bits) != 0) {
			return null;
		}
		final ImageBuffer imageBuffer = new ImageBuffer(bottomRight.width - topLeft.width, bottomRight.height - topLeft.height);
		imageBuffer.fillRect(0, 0, imageBuffer.width, imageBuffer.height, 0xFFFFFF);
		int flags;
		// The blank sentinel draws layout 0 with every check flag clear.
		if (data == QrRenderer.blankData) {
			flags = 0;
			layout = QrTables.LAYOUTS[0];
		}
		else {
			flags = computeBch(bits, countCheckBits(layout), dataModules);
		}
		drawSymbol(imageBuffer, bits, layout, flags, squareTopLeft, squareBottomRight);
		return imageBuffer;
	}
}
