package app.compression;

import java.io.IOException;
import java.io.OutputStream;

// LZW encoder that writes the pixel data as length-prefixed data sub-blocks

final class LzwEncoder {
	private int pixelIndex;
	private int width, height;
	private int remaining;
	private byte[] pixels;
	private int minCodeSize;

	int initCodeSize;
	int codeSize;
	int clearCode;
	int endCode;
	int maxCode;
	int nextCode = 0;
	int[] hashTable = new int[HSIZE];
	int[] codeTable = new int[HSIZE];

	boolean clearPending = false;

	int bitBuffer = 0;
	int bitCount = 0;

	int[] bitMasks = { 0x00000000, 0x00000001, 0x00000003, 0x00000007,
			0x0000000F, 0x0000001F, 0x0000003F, 0x0000007F, 0x000000FF,
			0x000001FF, 0x000003FF, 0x000007FF, 0x00000FFF, 0x00001FFF,
			0x00003FFF, 0x00007FFF, 0x0000FFFF };

	byte[] block = new byte[256];
	int blockLength;

	// Accumulate bits into a block buffer
	final void writeCode(int code, OutputStream stream) throws IOException {
		// Keeps only the bitCount bits not yet flushed, so the new code is placed directly above
		// them.
		bitBuffer = (bitBuffer & bitMasks[bitCount]);
		if (bitCount > 0)
			bitBuffer |= (code << bitCount);
		else
			bitBuffer = code;
		bitCount += codeSize;
		while (bitCount >= 8) {
			// Whole bytes go out as sub-blocks of at most 254 bytes, each preceded by its length
			// byte.
			block[blockLength++] = (byte) (bitBuffer & 0xff);
			if (blockLength >= 254 && blockLength > 0) {
				stream.write(blockLength);
				stream.write(block, 0, blockLength);
				blockLength = 0;
			}
			bitBuffer >>= 8;
			bitCount -= 8;
		}

		// If the next entry is going to be too big for the code size,
		// then increase it, if possible.

		if (nextCode > maxCode || clearPending) {

			// After a clear code the width returns to the start size; the clear code itself was
			// written at the old width.
			if (clearPending) {
				codeSize = initCodeSize;
				maxCode = (1 << codeSize) - 1;
				clearPending = false;
			} else {
				codeSize++;
				// At 12 bits maxCode becomes 4096, which nextCode never exceeds, so the width
				// stays at 12.
				if (codeSize == MAXBITS)
					maxCode = MAXMAXCODE;
				else
					maxCode = (1 << codeSize) - 1;
			}
		}

		if (code == endCode) { // At EOF, write the rest of the buffer.
			// The end code also drains the partial last byte and writes the short final sub-block.
			while (bitCount > 0) {
				block[blockLength++] = (byte) (bitBuffer & 0xff);
				if (blockLength >= 254) {
					if (blockLength > 0) {
						stream.write(blockLength);
						stream.write(block, 0, blockLength);
						blockLength = 0;
					}
				}
				bitBuffer >>= 8;
				bitCount -= 8;
			}
			if (blockLength > 0) {
				stream.write(blockLength);
				stream.write(block, 0, blockLength);
				blockLength = 0;
			}
		}
	}

	final void encode(OutputStream stream) throws IOException {

		// Codes start one bit wider than this byte; a value below 2 was raised to 2 in the
		// constructor.
		stream.write(minCodeSize); // write "initial code size" byte

		remaining = width * height; // reset the pixel cursor
		pixelIndex = 0;

		compress(minCodeSize + 1, stream); // compress and write the pixel data

		stream.write(0); // write block terminator
	}

	final void compress(int initialCodeSize, OutputStream stream) throws IOException
	{
		int fcode, c, i, ent, disp, hPower, hShift;

		initCodeSize = initialCodeSize;
		codeSize = initCodeSize;
		maxCode = (1 << codeSize) - 1;
		// Parsed as 1 << (initCodeSize - 1): initCodeSize 9 gives clear code 256, end code 257,
		// first free code 258.
		clearCode = 1 << initCodeSize - 1;
		endCode = clearCode + 1;
		nextCode = clearCode + 2;
		clearPending = false;

		blockLength = 0;

		ent = nextPixel(); // first pixel

		// 5003 doubles four times before reaching 65536, so hShift is 4 and c << 4 ^ ent stays
		// below 4096.
		hShift = 0;
		for (fcode = HSIZE; fcode < 65536; fcode *= 2)
			++hShift;
		hShift = 8 - hShift; // shift used by the xor hash

		hPower = HSIZE;
		for (i = 0; i < hPower; ++i)
			// clear hash table
			hashTable[i] = -1;

		writeCode(clearCode, stream); // clear code first

		outer_loop: while ((c = nextPixel()) != -1) {

			// The key packs the pixel above a 12-bit prefix code, so it is never negative and -1
			// can mark an empty slot.
			fcode = (c << MAXBITS) + ent;
			i = c << hShift ^ ent; // xor hashing
			if (hashTable[i] == fcode) {
				ent = codeTable[i];
				continue;
			} else if (hashTable[i] >= 0) { // non-empty slot
				// Probes backwards by HSIZE - i with wraparound; slot 0 would give a step of
				// HSIZE, so it steps by 1.
				disp = hPower - i; // secondary hash
				if (i == 0)
					disp = 1;
				do {
					if ((i -= disp) < 0)
						i += hPower;
					if (hashTable[i] == fcode) {
						ent = codeTable[i];
						continue outer_loop;
					}
				} while (hashTable[i] >= 0);
			}
			writeCode(ent, stream);
			// At 4096 codes the table is emptied and a clear code is sent instead of adding an
			// entry.
			if (nextCode < MAXMAXCODE) {
				codeTable[i] = nextCode++;
				hashTable[i] = fcode;
			} else { // reset hash table, dict
				for (i = 0; i < hPower; ++i)
					hashTable[i] = -1;
				nextCode = clearCode + 2;
				clearPending = true;
				writeCode(clearCode, stream);
			}
			ent = c;
		}
		writeCode(ent, stream); // output remaining code
		writeCode(endCode, stream); // required at the end
	}

	// Return the next pixel from the image
	final private int nextPixel() {
		// Stops after width * height pixels, so pixels must hold at least that many.
		if (remaining == 0)
			return EOF;
		--remaining; // decrease pixel counter
		byte pix = pixels[pixelIndex++]; // fetch pixel
		return pix & 0xff; // convert byte to int
	}

	LzwEncoder(int width, byte[] pixels, int height, int minCodeSize) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		this.minCodeSize = Math.max(2, minCodeSize);
	}

	private static final int EOF = -1;
	private static final int HSIZE = 5003;
	private static final int MAXBITS = 12;
	private static final int MAXMAXCODE = 1 << MAXBITS;
}
