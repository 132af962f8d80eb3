package video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class RtpReceiver extends Thread {
    /**
     * Per receiver, so a receiver of an ended call that is still blocked in receive stops after
     * its next packet instead of reading on beside the next call's receiver.
     */
    protected volatile boolean running = false;
    protected byte[] buffer;
    protected int lastSeq;
    protected int length;
    protected DatagramPacket packet;
    protected VideoPlayer player = null;
    protected int[] seenSequences;
    public String state = "INITIAL";
    protected int ssrc = -1;
    protected long timestamp = -1;
    protected int windowSize;

    @Override
    public final void run() {
        // The packet is re-pointed at the new buffer inside the loop, so this first array is never
        // filled.
        this.packet = new DatagramPacket(this.buffer, this.buffer.length);
        try {
            if (SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed()) {
                stopReceiving();
                return;
            }
            // 200 seconds; a timeout is caught below and the loop waits again.
            SIPProvider.videoSocket.setSoTimeout(200 * 1000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        this.buffer = new byte[2048];
        while (running) {
            try {
                // Header fields and hasMarker read this.buffer, so the packet must fill that same
                // array.
                this.packet.setData(this.buffer);
                this.packet.setLength(this.buffer.length);
                if (SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed()) {
                    running = false;
                    return;
                }
                try {
                    SIPProvider.videoSocket.receive(this.packet);
                    // A stop can arrive while receive blocks; the packet is then discarded.
                    if (!running) {
                        return;
                    }
                    byte[] data = this.packet.getData();
                    this.length = this.packet.getLength();
                    // The timestamp is built as a long, so a top byte of 0x80 or more stays
                    // unsigned, e.g. 0x80000000 is 2147483648.
                    if (this.length != 0) {
                        // sequence number at bytes 2-3, timestamp at 4-7, SSRC at 8-11
                        this.timestamp = (this.buffer[4] & 0xffL) << 24 | (this.buffer[5] & 0xff) << 16 | (this.buffer[6] & 0xff) << 8 | this.buffer[7] & 0xff;
                        // Taken from the first packet only and never compared afterwards.
                        if (this.ssrc == -1) {
                            this.ssrc = (this.buffer[8] & 0xff) << 24 | (this.buffer[9] & 0xff) << 16 | (this.buffer[10] & 0xff) << 8 | this.buffer[11] & 0xff;
                        }
                        int previousSeq = this.lastSeq;
                        this.lastSeq = this.buffer[3] & 0xff | (this.buffer[2] & 0xff) << 8;
                        Log.d("RtpReceiver", "Last Sequence No: " + previousSeq + " current Seq no: " + this.lastSeq);
                        // Logs gaps only for increasing numbers; the first packet, a wrap past
                        // 65535 and reordering log nothing.
                        for (int missingSeq = previousSeq + 1; missingSeq < this.lastSeq && previousSeq != -1; missingSeq++) {
                            Log.e("RtpReceiver", "Packet Missing! Sequence No: " + missingSeq);
                        }
                        if (running) {
                            // skip packets whose sequence number was already handled
                            // Slot is seq % 50, e.g. 120 uses slot 20 until 170 replaces it; a
                            // repeat is dropped only while its slot still holds it. Slots start at
                            // 0, so sequence 0 is skipped until slot 0 changes.
                            if (this.seenSequences[this.lastSeq % this.windowSize] != this.lastSeq) {
                                processPayload(data);
                                this.seenSequences[this.lastSeq % this.windowSize] = this.lastSeq;
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                    running = false;
                    return;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Other I/O errors end the thread while running stays true.
                return;
            }
        }
    }

    public RtpReceiver() {
        running = false;
        this.ssrc = -1;
        this.timestamp = -1;
        this.lastSeq = -1;
        this.length = -1;
        this.buffer = new byte[2048];
        this.windowSize = 50;
        this.seenSequences = new int[50];
    }

    // marker bit of the packet header
    protected final boolean hasMarker() {
        return (this.buffer[1] & 0x80) != 0;
    }

    protected abstract void processPayload(byte[] payload);

    protected final void startPlayback() {
        if (!VideoPlayer.playing && !this.state.equals("PAUSED")) {
            VideoPlayer.playing = true;
            this.player.prepare();
            this.player.play();
        }
    }

    public final void stopReceiving() {
        running = false;
        // Interrupts this object, not the wrapper thread that start launches.
        interrupt();
        VideoPlayer.playing = false;
        this.player.stopPlayback();
    }

    @Override
    public final void start() {
        running = true;
        // run executes on a new Thread wrapping this one; this Thread object itself is never
        // started.
        new Thread(this).start();
    }
}
