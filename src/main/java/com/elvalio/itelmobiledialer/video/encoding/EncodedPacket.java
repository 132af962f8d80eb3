/*
 * Holds one encoded unit's bytes, capture time and status flags.
 */
package com.elvalio.itelmobiledialer.video.encoding;

public final class EncodedPacket {
	public byte[] data;
	public long timestampMillis;
	public boolean valid = false;
	public boolean endOfAccessUnit = false;
	
}
