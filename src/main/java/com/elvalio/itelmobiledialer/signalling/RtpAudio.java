/*
 * start launches three threads that share the volatile running flag: one records, encodes and
 * sends a frame every 20 ms, one filters received packets into the jitter buffer, and one takes
 * packets out, decodes them and plays them. sequence and timestamp are shared by the send thread
 * and sendDtmf and change only under this object's lock. stop clears running and feeds the buffer
 * so the player wakes; the receiver notices within its 200 ms socket timeout. The socket is not
 * closed here.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import app.media.send.MediaPacket;

/**
 * The RTP audio of one call: G.711 µ-law (payload type 0, 8 kHz, 20 ms packets) from the
 * microphone to the peer's address of the SDP, and from the peer through the jitter buffer
 * (PriorityPacketQueue) to the earpiece. Nothing is sent while muted. DTMF digits go out as RTP
 * telephone-events (RFC 4733, payload type 101).
 */
final class RtpAudio {

	private static final String TAG = "RtpAudio";
	/**
	 * 160 samples are 20 ms at 8000 Hz, and also the µ-law payload size, at one byte per sample.
	 */
	private static final int SAMPLES = 160;

	private final DatagramSocket socket;
	private final InetSocketAddress peer;
	private final SIPProvider provider;
	private final PriorityPacketQueue jitterBuffer = new PriorityPacketQueue(50, SAMPLES, 3);
	/**
	 * Random per call, so each stream has its own SSRC.
	 */
	private final int ssrc = new SecureRandom().nextInt();
	private int sequence;
	/**
	 * Advances by 160 every frame even while muted, so the peer sees the gap in time.
	 */
	private int timestamp;
	private volatile boolean running;
	private Thread sender;
	private Thread receiver;
	private Thread player;

	RtpAudio(DatagramSocket socket, InetSocketAddress peer, SIPProvider provider) {
		this.socket = socket;
		this.peer = peer;
		this.provider = provider;
	}

	void start() {
		running = true;
		sender = new Thread("RTP send") {
			@Override
			public void run() {
				sendLoop();
			}
		};
		receiver = new Thread("RTP receive") {
			@Override
			public void run() {
				receiveLoop();
			}
		};
		player = new Thread("RTP play") {
			@Override
			public void run() {
				playLoop();
			}
		};
		sender.start();
		receiver.start();
		player.start();
	}

	void stop() {
		running = false;
		// wakes the player, which waits until the buffer holds its jitter of three packets
		for (int i = 0; i < 3; i++) {
			jitterBuffer.enqueue(new MediaPacket(0));
		}
	}

	/** One 20 ms frame every 20 ms; silence when the microphone gives nothing. */
	private void sendLoop() {
		AudioRecord record = null;
		try {
			// At least 1280 bytes, which is four 20 ms frames of 16-bit samples.
			int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 2 * 4);
			record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			if (record.getState() == AudioRecord.STATE_INITIALIZED) {
				record.startRecording();
			} else {
				// A recorder that fails to start is released, and the loop then sends silence.
				record.release();
				record = null;
			}
		} catch (Exception e) {
			Log.w(TAG, "no microphone: " + e);
			record = null;
		}
		short[] pcm = new short[SAMPLES];
		byte[] packet = new byte[12 + SAMPLES];
		long next = System.currentTimeMillis();
		while (running) {
			// A negative read, which is an error code, counts as zero samples, so the whole frame
			// is zeroed.
			int read = record == null ? 0 : record.read(pcm, 0, SAMPLES);
			for (int i = Math.max(read, 0); i < SAMPLES; i++) {
				pcm[i] = 0;
			}
			// Read every frame; gain 5 leaves samples as they are, and gain 10 doubles them, with
			// clamp capping the result at the 16-bit range.
			int gain = provider.orgVoiceGain;
			for (int i = 0; i < SAMPLES; i++) {
				packet[12 + i] = linearToUlaw(clamp(pcm[i] * gain / 5));
			}
			if (!provider.mediaController.muted) {
				send(packet, 0, false, SAMPLES);
			}
			// sendDtmf runs on another thread, so the timestamp changes under the same lock that
			// send holds.
			synchronized (this) {
				timestamp += SAMPLES;
			}
			// Deadlines advance from the start time, not from now, so a late frame is caught up:
			// after a 30 ms stall, wait is negative and the next frame goes out at once.
			next += 20;
			long wait = next - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		if (record != null) {
			record.stop();
			record.release();
		}
	}

	/** Writes the RTP header (version 2) in front of length payload bytes at packet[12] and sends it. */
	private synchronized void send(byte[] packet, int payloadType, boolean marker, int length) {
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
		// Sequence wraps at 16 bits, so 65535 is followed by 0.
		packet[2] = (byte) (sequence >> 8);
		packet[3] = (byte) sequence;
		packet[4] = (byte) (timestamp >> 24);
		packet[5] = (byte) (timestamp >> 16);
		packet[6] = (byte) (timestamp >> 8);
		packet[7] = (byte) timestamp;
		packet[8] = (byte) (ssrc >> 24);
		packet[9] = (byte) (ssrc >> 16);
		packet[10] = (byte) (ssrc >> 8);
		packet[11] = (byte) ssrc;
		sequence = (sequence + 1) & 0xffff;
		try {
			socket.send(new DatagramPacket(packet, 12 + length, peer));
		} catch (Exception e) {
			if (running) {
				Log.w(TAG, "send: " + e);
			}
		}
	}

	/** A digit as RFC 4733 telephone-event: three packets, the last three with the end bit, one timestamp. */
	void sendDtmf(char digit) {
		// '5' maps to 5, '*' to 10 and '#' to 11; any other character sends nothing.
		int event = digit >= '0' && digit <= '9' ? digit - '0' : digit == '*' ? 10 : digit == '#' ? 11 : -1;
		if (event < 0) {
			return;
		}
		byte[] packet = new byte[16];
		for (int i = 0; i < 6; i++) {
			// Durations are 160, 320, 480, then 640 three times.
			int duration = SAMPLES * Math.min(i + 1, 4);
			packet[12] = (byte) event;
			// The low six bits carry the volume field, here 10; the end bit 0x80 is set from the
			// fourth packet on.
			packet[13] = (byte) ((i >= 3 ? 0x80 : 0) | 10);
			packet[14] = (byte) (duration >> 8);
			packet[15] = (byte) duration;
			// Only the first packet has the marker. send does not advance timestamp, so all six
			// share one timestamp, and the mute flag is not checked for digits.
			send(packet, 101, i == 0, 4);
		}
	}

	/** Payload type 0 packets of the peer go into the jitter buffer by sequence number. */
	private void receiveLoop() {
		byte[] buffer = new byte[2048];
		try {
			// The timeout lets the loop recheck running at least every 200 ms.
			socket.setSoTimeout(200);
		} catch (Exception e) {
			return;
		}
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				int length = packet.getLength();
				// Drops packets shorter than a header, packets not of version 2, and any payload
				// type but 0; the 0x7f mask ignores the marker bit.
				if (length < 12 || (buffer[0] & 0xc0) != 0x80 || (buffer[1] & 0x7f) != 0) {
					continue;
				}
				// The header grows by four bytes per CSRC: a CSRC count of 2 gives 20 bytes.
				int header = 12 + 4 * (buffer[0] & 0x0f);
				int seq = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
				// Packets with no payload and sequence numbers the buffer already holds are
				// dropped.
				if (length <= header || !jitterBuffer.isUniqueSequence(seq)) {
					continue;
				}
				MediaPacket media = new MediaPacket(length - header);
				System.arraycopy(buffer, header, media.data, 0, length - header);
				media.length = length - header;
				media.setSequence(seq);
				// 0xffL keeps the top byte from sign-extending: a first byte of 0x80 gives
				// 2147483648, not a negative value.
				media.setTimestamp(((buffer[4] & 0xffL) << 24) | ((buffer[5] & 0xff) << 16) | ((buffer[6] & 0xff) << 8)
						| (buffer[7] & 0xff));
				jitterBuffer.enqueue(media);
			} catch (SocketTimeoutException e) {
				// checks running again
			} catch (Exception e) {
				if (running) {
					Log.w(TAG, "receive: " + e);
				}
				// Any other error, such as a closed socket, ends receiving for good.
				break;
			}
		}
	}

	private void playLoop() {
		AudioTrack track = null;
		try {
			int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 2 * 4);
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
		} catch (Exception e) {
			Log.w(TAG, "no audio output: " + e);
			track = null;
		}
		// Room for 320 samples; a longer payload is cut to that.
		short[] pcm = new short[SAMPLES * 2];
		while (running) {
			MediaPacket media = jitterBuffer.dequeue();
			// After stop, the filler packets come out here and the running check drops them.
			if (media == null || !running) {
				continue;
			}
			int count = Math.min(media.length, pcm.length);
			int gain = provider.terVoiceGain;
			for (int i = 0; i < count; i++) {
				// Gain 3 leaves the level unchanged; gain 6 doubles it.
				pcm[i] = clamp(ulawToLinear(media.data[i]) * gain / 3);
			}
			if (track != null) {
				track.write(pcm, 0, count);
			}
		}
		if (track != null) {
			track.stop();
			track.release();
		}
	}

	private static short clamp(int sample) {
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
	}

	/** G.711 µ-law encoding of one 16-bit sample. */
	static byte linearToUlaw(short sample) {
		int pcm = sample;
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0) {
			pcm = -pcm;
		}
		// The cap keeps the value under 0x8000 after the 0x84 bias is added: 32635 + 132 = 32767.
		if (pcm > 32635) {
			pcm = 32635;
		}
		pcm += 0x84;
		int exponent = 7;
		// The exponent is the position of the highest set bit from bit 14 down to bit 7: 1000 plus
		// the bias gives 1132 (0x46C), whose bit 10 gives exponent 3 and mantissa 1.
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0f;
		// The bits are inverted as G.711 requires: the example above gives ~0x31, which is 0xCE.
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	/** G.711 µ-law decoding of one byte. */
	static short ulawToLinear(byte ulaw) {
		int u = ~ulaw & 0xff;
		int sign = u & 0x80;
		int exponent = (u >> 4) & 0x07;
		int mantissa = u & 0x0f;
		// For 0xCE, u is 0x31, so ((1 << 3) + 132) << 3 is 1120, and removing the bias gives 988.
		int sample = ((mantissa << 3) + 0x84) << exponent;
		sample -= 0x84;
		return (short) (sign != 0 ? -sample : sample);
	}
}
