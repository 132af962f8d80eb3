// Stand-in for the far party's video media (RTP) in a video call, for the switch stand-in; loopback only.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the other party's video media in a video call (the switch stand-in uses it as the
 * far end of the SDP's video line). Bound to loopback only.
 * It receives the app's H.264 RTP (RFC 6184 single units and FU-A, as worker.QueueDrainer sends),
 * gathers each access unit (ended by the marker bit) in Annex-B form, and can send video to the
 * app's video socket in the packing the app's receivers read: codec 0 H.263+ (2-byte payload
 * header, P bit = buf[12] & 0x04, start code's two zero bytes left out), codec 2 H.263 (4-byte
 * payload header, same start flag), codec 1 H.264 (the app's own packets sent back as they are).
 * With echo set, every access unit received is sent back to the address it came from (the app's
 * video socket). Once it has given the answer to a call's offer, it takes only packets of the
 * payload type that the answer names, and only when that answer names H.264, the one codec it reads.
 */
public final class VideoPeer implements Closeable {
	private static final int MAX_PAYLOAD = 1400;

	private final DatagramSocket socket;
	private final List<byte[]> accessUnits = new ArrayList<byte[]>();
	private final ByteArrayOutputStream current = new ByteArrayOutputStream();
	private ByteArrayOutputStream fragment;
	private volatile int packetsReceived;
	private volatile boolean echo;
	private volatile int echoCodec;
	private int sequence = 1000;
	private final int ssrc = 0x5EED1234;
	private volatile boolean running = true;
	/** "<payload type> <codec>" of the answer given, null before any. */
	private volatile String answered;

	public VideoPeer() throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread t = new Thread(new Runnable() {
			public void run() {
				receiveLoop();
			}
		}, "VideoPeer");
		t.setDaemon(true);
		t.start();
	}

	public InetSocketAddress getAddress() {
		return (InetSocketAddress) socket.getLocalSocketAddress();
	}

	/** The video part of an SDP answer to the offer, at the port given: the offer's first video format. */
	public static String answer(String offer, int port) {
		String type = "", codec = "";
		for (String line : offer.split("\r?\n")) {
			if (line.startsWith("m=video ")) {
				type = line.split(" ")[3];
			} else if (type.length() > 0 && codec.length() == 0 && line.startsWith("a=rtpmap:" + type + " ")) {
				codec = line.substring(line.indexOf(' ') + 1);
			}
		}
		return "m=video " + port + " RTP/AVP " + type + "\r\na=rtpmap:" + type + " " + codec + "\r\n";
	}

	/** This peer's answer to the offer; the packets received must then match it. */
	public String answer(String offer) {
		String section = answer(offer, getAddress().getPort());
		answered = section.substring(section.indexOf("a=rtpmap:") + 9).trim();
		return section;
	}

	public void setEcho(int codecType) {
		echoCodec = codecType;
		echo = true;
	}

	public int getPacketsReceived() {
		return packetsReceived;
	}

	public synchronized List<byte[]> getAccessUnits() {
		return new ArrayList<byte[]>(accessUnits);
	}

	private void receiveLoop() {
		byte[] buf = new byte[2048];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			packetsReceived++;
			int len = p.getLength();
			String format = answered;
			if (len < 13 || (format != null && !format.equals((buf[1] & 0x7F) + " H264/90000")))
				continue;
			InetSocketAddress to = echo ? (InetSocketAddress) p.getSocketAddress() : null;
			if (to != null && echoCodec == 1)
				send(to, buf, len);
			byte[] au = take(buf, len);
			if (au != null && to != null && echoCodec != 1)
				sendFrame(to, echoCodec, au);
		}
	}

	/** Adds one H.264 RTP packet; returns the Annex-B access unit when the marker ends it. */
	private synchronized byte[] take(byte[] buf, int len) {
		int type = buf[12] & 0x1F;
		if (type >= 1 && type <= 23) {
			current.write(0);
			current.write(0);
			current.write(1);
			current.write(buf, 12, len - 12);
		} else if (type == 28 && len >= 14) {
			int fu = buf[13] & 0xFF;
			if ((fu & 0x80) != 0) {
				fragment = new ByteArrayOutputStream();
				fragment.write((buf[12] & 0xE0) | (fu & 0x1F));
			}
			if (fragment != null) {
				fragment.write(buf, 14, len - 14);
				if ((fu & 0x40) != 0) {
					current.write(0);
					current.write(0);
					current.write(1);
					byte[] unit = fragment.toByteArray();
					current.write(unit, 0, unit.length);
					fragment = null;
				}
			}
		}
		if ((buf[1] & 0x80) == 0 || current.size() == 0)
			return null;
		byte[] au = current.toByteArray();
		current.reset();
		accessUnits.add(au);
		return au;
	}

	/**
	 * Sends one Annex-B frame (starting with 00 00 01) to the app, for codec 0 (H.263+) or 2
	 * (H.263), in packets of at most 1400 payload bytes; the last carries the marker.
	 */
	public synchronized void sendFrame(InetSocketAddress app, int codecType, byte[] annexB) {
		int header = codecType == 2 ? 4 : 2;
		int from = codecType == 2 ? 0 : 2;
		byte[] pkt = new byte[12 + header + MAX_PAYLOAD];
		int pos = from;
		while (pos < annexB.length) {
			int n = Math.min(MAX_PAYLOAD, annexB.length - pos);
			boolean first = pos == from;
			boolean last = pos + n == annexB.length;
			for (int i = 12; i < 12 + header; i++)
				pkt[i] = 0;
			if (first)
				pkt[12] = 0x04;
			System.arraycopy(annexB, pos, pkt, 12 + header, n);
			rtpHeader(pkt, last, codecType == 2 ? 34 : 96);
			send(app, pkt, 12 + header + n);
			pos += n;
		}
	}

	private void rtpHeader(byte[] pkt, boolean marker, int payloadType) {
		long ts = System.currentTimeMillis() * 90;
		pkt[0] = (byte) 0x80;
		pkt[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
		pkt[2] = (byte) (sequence >> 8);
		pkt[3] = (byte) sequence;
		pkt[4] = (byte) (ts >> 24);
		pkt[5] = (byte) (ts >> 16);
		pkt[6] = (byte) (ts >> 8);
		pkt[7] = (byte) ts;
		pkt[8] = (byte) (ssrc >> 24);
		pkt[9] = (byte) (ssrc >> 16);
		pkt[10] = (byte) (ssrc >> 8);
		pkt[11] = (byte) ssrc;
		sequence = (sequence + 1) & 0xFFFF;
		if (sequence == 0)
			sequence = 1;
	}

	private void send(InetSocketAddress to, byte[] data, int len) {
		try {
			socket.send(new DatagramPacket(data, len, to));
		} catch (IOException e) {
			// the app's socket is gone: the call has ended
		}
	}

	public void close() {
		running = false;
		socket.close();
	}
}
