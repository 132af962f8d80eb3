package video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263Receiver extends RtpReceiver {
    private VideoFrame frame = null;
    private NalFragment frgmtd = null;
    private FrameFragmentBuffer frgmtdBuf;

    public H263Receiver(VideoPlayer videoPlayer) {
        this.player = videoPlayer;
        this.frgmtdBuf = new FrameFragmentBuffer();
    }

    @Override
    protected final void processPayload(byte[] payload) {
        this.frgmtdBuf.setTimestamp(this.timestamp);
        int packetLength = this.length;
        // Payload starts after 16 bytes, the 12-byte RTP header plus 4 more; shorter packets are
        // ignored entirely.
        if (packetLength >= 16) {
            // bit 2 of byte 12 marks a starting fragment
            int startBit = (payload[12] & 4) >> 2;
            if (startBit == 1) {
                // A start drops the fragments of a frame whose marker packet was lost. Without the
                // marker a start opens a multi-packet frame; with it the packet holds a whole frame.
                this.frgmtdBuf.reset();
                if (!hasMarker()) {
                    this.frgmtd = new NalFragment(payload, 16, this.length - 16);
                    this.frgmtd.markStarted();
                    this.frgmtdBuf.addFragment(this.frgmtd, this.lastSeq);
                    return;
                }
                this.frame = new VideoFrame(16, payload, this.length - 16, 2);
            } else if (startBit == 0) {
                this.frgmtd = new NalFragment(payload, 16, packetLength - 16);
                // Middle fragments are only buffered; the marker packet ends the frame.
                if (!hasMarker()) {
                    this.frgmtdBuf.addFragment(this.frgmtd, this.lastSeq);
                    return;
                }
                this.frgmtd.markFinished();
                this.frgmtdBuf.addFragment(this.frgmtd, this.lastSeq);
                // Assembly follows the marker alone, without checking isComplete, and assemble
                // itself resets the buffer.
                byte[] assemble = this.frgmtdBuf.assemble();
                this.frgmtdBuf.getClass();
                this.frame = new VideoFrame(2, assemble);
                this.frgmtdBuf.reset();
            }
            VideoFrame current = this.frame;
            if (current != null) {
                this.player.addFrame(current);
            }
            if (!VideoPlayer.playing) {
                startPlayback();
            }
        }
    }
}
