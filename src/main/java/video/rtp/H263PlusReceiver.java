package video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.NalFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263PlusReceiver extends RtpReceiver {
    private VideoFrame frame = null;
    private NalFragment frgmtd = null;
    private FrameFragmentBuffer frgmtdBuf;

    public H263PlusReceiver(VideoPlayer videoPlayer) {
        this.player = videoPlayer;
        this.frgmtdBuf = new FrameFragmentBuffer();
    }

    @Override
    protected final void processPayload(byte[] payload) {
        Log.d("ProcessData", "H263+");
        this.frgmtdBuf.setTimestamp(this.timestamp);
        int packetLength = this.length;
        // Payload starts after 14 bytes, the 12-byte RTP header plus 2 more; shorter packets are
        // ignored entirely.
        if (packetLength >= 14) {
            // bit 2 of byte 12 marks a starting fragment
            int startBit = (payload[12] & 4) >> 2;
            if (startBit == 1) {
                // A start drops the fragments of a frame whose marker packet was lost. Without the
                // marker a start opens a multi-packet frame; with it the packet holds a whole frame.
                this.frgmtdBuf.reset();
                if (!hasMarker()) {
                    this.frgmtd = new NalFragment(payload, 14, this.length - 14);
                    this.frgmtd.markStarted();
                    this.frgmtdBuf.addFragment(this.frgmtd, this.lastSeq);
                    return;
                }
                this.frame = new VideoFrame(14, payload, this.length - 14, 0);
            } else if (startBit == 0) {
                this.frgmtd = new NalFragment(payload, 14, packetLength - 14);
                // Middle fragments are only buffered; the marker packet ends the frame.
                if (!hasMarker()) {
                    this.frgmtdBuf.addFragment(this.frgmtd, this.lastSeq);
                    return;
                }
                this.frgmtd.markFinished();
                this.frgmtdBuf.addFragment(this.frgmtd, this.lastSeq);
                // Assembly follows the marker alone; isComplete is not consulted.
                byte[] assemble = this.frgmtdBuf.assemble();
                this.frgmtdBuf.getClass();
                this.frame = new VideoFrame(0, assemble);
                // assemble has already reset the buffer; this only logs again.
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
