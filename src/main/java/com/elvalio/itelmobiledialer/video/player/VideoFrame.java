package com.elvalio.itelmobiledialer.video.player;

/**
 * One received video frame. The type is the codec_type numbering of the call screens:
 * 0 = H.263+ (RFC 4629 payload), 1 = H.264, 2 = H.263 (RFC 2190 payload).
 */
public final class VideoFrame {
	public static final int H263_PLUS = 0;
	public static final int H264 = 1;
	public static final int H263 = 2;

	private final byte[] data;
	private final int type;

	/**
	 * Copies length bytes of the packet from offset.
	 */
	public VideoFrame(int offset, byte[] packet, int length, int codecType) {
		data = new byte[length];
		System.arraycopy(packet, offset, data, 0, length);
		type = codecType;
	}

	public VideoFrame(int codecType, byte[] data) {
		this.data = data;
		type = codecType;
	}

	public byte[] getData() {
		return data;
	}

	public int getType() {
		return type;
	}
}
