package unnamed;

import javax.microedition.lcdui.Image;

public final class PngEncoder
{

	private static int writePos;

	private static int totalLength;

	private static byte[] buffer;

	private static byte[] header = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0,
			13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };

	private static byte[] footer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
			-126 };

	public static Image createImage(int width, int height, int colors,
			byte[] pixels, byte[] palette, int trans, int pixelCRC,
			int paletteCRC, int headerCRC, int dataCRC)
	{
		return createImage(width, height, colors, pixels, palette, trans,
				pixelCRC, paletteCRC, headerCRC, dataCRC, 0);
	}

	/*
	 * Builds an indexed-color PNG from the palette indices in pixels, stored
	 * as a single uncompressed deflate block. All checksums are supplied by
	 * the caller. A filter value of 2 mirrors every row horizontally.
	 */
	public static Image createImage(int width, int height, int colors,
			byte[] pixels, byte[] palette, int trans, int pixelCRC,
			int paletteCRC, int headerCRC, int dataCRC, int filter)
	{

		// Determine total image length
		totalLength = (colors * 3) + (width + 1) * height + 80 + 13 + trans;

		// Create buffer to hold image
		buffer = new byte[totalLength];

		// Write header
		for (int i = 0; i < header.length; i++)
			buffer[i] = header[i];

		// Only the low byte of each dimension is written over zeroed header bytes, so width and
		// height must be below 256.
		buffer[19] = (byte) width;
		buffer[23] = (byte) height;

		// after the IHDR data
		writePos = 29;
		// The caller's IHDR CRC must match these header bytes, since nothing here computes it.
		writeInt(headerCRC);

		// PLTE
		writePos += 3;
		// Only the lowest length byte is set, so colors must be at most 85 for the PLTE length to
		// fit.
		buffer[writePos++] = (byte) (colors * 3);
		buffer[writePos++] = 'P';
		buffer[writePos++] = 'L';
		buffer[writePos++] = 'T';
		buffer[writePos++] = 'E';

		System.arraycopy(palette, 0, buffer, writePos, (colors * 3));
		writePos += (colors * 3);

		writeInt(paletteCRC);

		// tRNS
		writePos += 3;
		// The tRNS length byte is trans + 1 and only one alpha byte of 0 is written, so index 0 is
		// fully transparent.
		buffer[writePos++] = (byte) (trans + 1);
		buffer[writePos++] = 't';
		buffer[writePos++] = 'R';
		buffer[writePos++] = 'N';
		buffer[writePos++] = 'S';
		buffer[writePos++] = 0;

		// precomputed tRNS CRC
		writeInt(1088870502);

		// IDAT Len
		int pixelLen = (width + 1) * height;
		// The 11 extra bytes are 2 for the zlib header, 5 for the stored-block header and 4 for
		// the Adler-32.
		writeInt(pixelLen + 11); // zlib header, block header and Adler-32

		// IDAT
		buffer[writePos++] = 'I';
		buffer[writePos++] = 'D';
		buffer[writePos++] = 'A';
		buffer[writePos++] = 'T';
		// ZLIB Header
		buffer[writePos++] = 120;
		buffer[writePos++] = -38;

		// Uncompressed deflate block header
		buffer[writePos++] = 0x01;

		// Stored-block LEN is little-endian and one block holds at most 65535 bytes, so (width +
		// 1) * height must stay within that.
		buffer[writePos++] = (byte) ((pixelLen) & 0xff);
		buffer[writePos++] = (byte) ((pixelLen >>> 8) & 0xff);

		// NLEN is the ones' complement of LEN; each byte complements the one two places back.
		buffer[writePos] = (byte) ~buffer[writePos - 2];
		writePos++;
		buffer[writePos] = (byte) ~buffer[writePos - 2];
		writePos++;

		// Data, each row preceded by filter type 0
		switch (filter)
		{
			case 2:
				for (int y = 0; y < height; y++)
				{
					// The first pixel taken is the last one in row y; for width 4, row 1 reads
					// indices 7, 6, 5, 4.
					int pos = (y + 1) * width - 1;
					buffer[writePos++] = 0;
					for (int x = 0; x < width; x++)
						buffer[writePos++] = pixels[pos--];
				}
				break;
			default:
			{
				int pos = 0;
				for (int y = 0; y < height; y++)
				{
					buffer[writePos++] = 0;
					for (int x = 0; x < width; x++)
						buffer[writePos++] = pixels[pos++];
				}
				break;
			}
		}
		// Adler-32 and IDAT CRC
		writeInt(pixelCRC);
		// pixelCRC supplies the Adler-32 of the filtered rows and dataCRC the CRC of the IDAT
		// chunk; both must match the bytes written.
		writeInt(dataCRC);

		// IEND
		for (int i = 0; i < footer.length; i++)
			buffer[writePos++] = footer[i];

		// writePos, not totalLength, bounds the data, so any spare bytes in the buffer are
		// ignored.
		Image png = Image.createImage(buffer, 0, writePos);

		// Clear buffer for GC
		buffer = null;

		return png;
	}

	private static final void writeInt(int val)
	{
		buffer[writePos++] = (byte) ((val >>> 24) & 0xff);
		buffer[writePos++] = (byte) ((val >>> 16) & 0xff);
		buffer[writePos++] = (byte) ((val >>> 8) & 0xff);
		buffer[writePos++] = (byte) (val & 0xff);
	}

}
