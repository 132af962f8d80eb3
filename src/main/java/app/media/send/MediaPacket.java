package app.media.send;

/**
 * One media packet slot of a jitter buffer: a payload buffer allocated once for the given
 * bandwidth, the number of bytes in use, and the RTP sequence number and timestamp.
 */
public class MediaPacket {
	public byte[] data;
	public int length;
	private int sequence;
	private long timestamp;

	public MediaPacket(int bandwidth) {
		data = new byte[bandwidth];
		length = 0;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
