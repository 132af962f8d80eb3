// Stand-in for the native FFmpeg video codec (JNI behind FFMPEGInterface), for runs and tests on the JVM.
package com.elvalio.itelmobiledialer.ffmpeg;

/**
 * STAND-IN for the native FFmpeg video codec that FFMPEGInterface reaches through JNI (no native
 * library can be loaded under Robolectric). Install it with
 * FFMPEGInterface.setInstance(new StandInVideoCodec()).
 *
 * It keeps the contract FFmpegEncoder parses: Annex-B output with 00 00 01 start codes, an SPS
 * (type 7) and PPS (type 8) before every key frame, then one slice (5 = key frame, 1 = other),
 * emulation-prevention bytes so no 00 00 0x (x <= 3) appears inside a unit, far fewer bytes than
 * the raw frame. The picture itself is not H.264: a slice holds the average Y of each 8x8 block
 * and the average U and V of each 16x16 block of the I420 frame. The decoder reads the same
 * stream (from any of the RTP receivers) and gives ARGB at the size set by initdecoder.
 */
public class StandInVideoCodec extends FFMPEGInterface {
	private static final int KEY_FRAME_INTERVAL = 10;

	private int encWidth;
	private int encHeight;
	private int frameCount;

	private int outWidth;
	private int outHeight;
	private int srcWidth;
	private int srcHeight;

	@Override
	public int initencoder(int codec, int width, int height, int fps, int bitrate) {
		encWidth = width;
		encHeight = height;
		frameCount = 0;
		return 0;
	}

	@Override
	public int encode(byte[] in, int inLen, byte[] out) {
		if (encWidth == 0 || inLen < encWidth * encHeight * 3 / 2)
			return 0;
		int pos = 0;
		boolean key = frameCount % KEY_FRAME_INTERVAL == 0;
		frameCount++;
		if (key) {
			byte[] sps = {(byte) 0x67, (byte) (encWidth >> 8), (byte) encWidth, (byte) (encHeight >> 8), (byte) encHeight};
			pos = writeUnit(sps, sps.length, out, pos);
			byte[] pps = {(byte) 0x68, (byte) 0xCE};
			pos = writeUnit(pps, pps.length, out, pos);
		}
		int bw = encWidth / 8, bh = encHeight / 8;
		int cw = encWidth / 16, ch = encHeight / 16;
		byte[] slice = new byte[1 + bw * bh + 2 * cw * ch];
		slice[0] = (byte) (key ? 0x65 : 0x41);
		int s = 1;
		for (int by = 0; by < bh; by++)
			for (int bx = 0; bx < bw; bx++)
				slice[s++] = (byte) average(in, 0, encWidth, bx * 8, by * 8, 8);
		int uBase = encWidth * encHeight;
		int vBase = uBase + uBase / 4;
		for (int by = 0; by < ch; by++)
			for (int bx = 0; bx < cw; bx++)
				slice[s++] = (byte) average(in, uBase, encWidth / 2, bx * 8, by * 8, 8);
		for (int by = 0; by < ch; by++)
			for (int bx = 0; bx < cw; bx++)
				slice[s++] = (byte) average(in, vBase, encWidth / 2, bx * 8, by * 8, 8);
		return writeUnit(slice, s, out, pos);
	}

	@Override
	public void closeencoder() {
		encWidth = 0;
		encHeight = 0;
	}

	@Override
	public int initdecoder(int codec, int width, int height) {
		outWidth = width;
		outHeight = height;
		srcWidth = 0;
		srcHeight = 0;
		return 0;
	}

	@Override
	public int decode(byte[] in, int inLen, int[] argbOut) {
		int result = 0;
		int start = nextStart(in, 0, inLen);
		while (start >= 0) {
			int next = nextStart(in, start, inLen);
			int end = next < 0 ? inLen : next - 3;
			byte[] unit = unescape(in, start, end);
			if (unit.length > 0) {
				int type = unit[0] & 0x1F;
				if (type == 7 && unit.length >= 5) {
					srcWidth = ((unit[1] & 0xFF) << 8) | (unit[2] & 0xFF);
					srcHeight = ((unit[3] & 0xFF) << 8) | (unit[4] & 0xFF);
				} else if ((type == 5 || type == 1) && srcWidth > 0) {
					if (drawSlice(unit, argbOut))
						result = outWidth * outHeight;
				}
			}
			start = next;
		}
		return result;
	}

	@Override
	public void closedecoder() {
		srcWidth = 0;
		srcHeight = 0;
	}

	private boolean drawSlice(byte[] unit, int[] argbOut) {
		int bw = srcWidth / 8, bh = srcHeight / 8;
		int cw = srcWidth / 16, ch = srcHeight / 16;
		if (unit.length < 1 + bw * bh + 2 * cw * ch || outWidth == 0)
			return false;
		int uBase = 1 + bw * bh;
		int vBase = uBase + cw * ch;
		for (int y = 0; y < outHeight; y++) {
			int sy = y * srcHeight / outHeight;
			for (int x = 0; x < outWidth; x++) {
				int sx = x * srcWidth / outWidth;
				int luma = unit[1 + (sy / 8) * bw + sx / 8] & 0xFF;
				int chromaIndex = Math.min(sy / 16, ch - 1) * cw + Math.min(sx / 16, cw - 1);
				int u = (unit[uBase + chromaIndex] & 0xFF) - 128;
				int v = (unit[vBase + chromaIndex] & 0xFF) - 128;
				int r = clamp(luma + (int) (1.402f * v));
				int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
				int b = clamp(luma + (int) (1.772f * u));
				argbOut[y * outWidth + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return true;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	private static int average(byte[] plane, int base, int stride, int x0, int y0, int size) {
		int sum = 0;
		for (int y = y0; y < y0 + size; y++)
			for (int x = x0; x < x0 + size; x++)
				sum += plane[base + y * stride + x] & 0xFF;
		return sum / (size * size);
	}

	/** Writes 00 00 01 and the unit with emulation-prevention bytes; returns the new position. */
	private static int writeUnit(byte[] unit, int len, byte[] out, int pos) {
		out[pos++] = 0;
		out[pos++] = 0;
		out[pos++] = 1;
		int zeros = 0;
		for (int i = 0; i < len; i++) {
			int b = unit[i] & 0xFF;
			if (zeros >= 2 && b <= 3) {
				out[pos++] = 3;
				zeros = 0;
			}
			out[pos++] = (byte) b;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		// A unit may not end in 00, or that byte would join the next start code.
		if (len > 0 && unit[len - 1] == 0)
			out[pos++] = 3;
		return pos;
	}

	/** Index just after the next 00 00 01 at or after from, or -1. */
	private static int nextStart(byte[] in, int from, int len) {
		for (int i = from; i + 2 < len; i++) {
			if (in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1)
				return i + 3;
		}
		return -1;
	}

	private static byte[] unescape(byte[] in, int start, int end) {
		byte[] out = new byte[Math.max(0, end - start)];
		int n = 0, zeros = 0;
		for (int i = start; i < end; i++) {
			int b = in[i] & 0xFF;
			if (zeros >= 2 && b == 3) {
				zeros = 0;
				continue;
			}
			out[n++] = (byte) b;
			zeros = b == 0 ? zeros + 1 : 0;
		}
		byte[] unit = new byte[n];
		System.arraycopy(out, 0, unit, 0, n);
		return unit;
	}
}
