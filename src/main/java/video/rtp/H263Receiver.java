/*
 * Turns incoming RTP payloads into H263 frames for a VideoPlayer, with picture data starting 16
 * bytes into the packet. The base receiver's run loop supplies timestamp, lastSeq and length
 * before each call. Single-packet frames (start bit plus marker) go straight to the player.
 * Multi-packet frames collect in a FrameFragmentBuffer until a non-start packet carries the
 * marker.
 */
package video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263Receiver extends RtpReceiver {
    private VideoFrame frame = null;
    private NalFragment fragment = null;
    private FrameFragmentBuffer fragmentBuffer;

    public H263Receiver(VideoPlayer videoPlayer) {
        this.player = videoPlayer;
        this.fragmentBuffer = new FrameFragmentBuffer();
    }

    @Override
    protected final void processPayload(byte[] payload) {
        this.fragmentBuffer.setTimestamp(this.timestamp);
        // Packets under 16 bytes are skipped; e.g. length 16 still passes, giving a fragment of 0
        // bytes.
        if (this.length >= 16) {
            // bit 2 of byte 12 marks a starting fragment
            int startBit = (payload[12] & 4) >> 2;
            if (startBit == 1) {
                // A start drops the fragments of a frame whose marker packet was lost. Without the
                // marker a start opens a multi-packet frame; with it the packet holds a whole frame.
                this.fragmentBuffer.reset();
                if (!hasMarker()) {
                    this.fragment = new NalFragment(payload, 16, this.length - 16);
                    this.fragment.markStarted();
                    // Sequence order, not arrival order, decides where the fragment lands in the
                    // assembled frame.
                    this.fragmentBuffer.addFragment(this.fragment, this.lastSeq);
                    return;
                }
                // The 16-byte offset and length minus 16 pass the packet's bytes without the
                // header.
                this.frame = new VideoFrame(16, payload, this.length - 16, VideoFrame.H263);
            } else if (startBit == 0) {
                this.fragment = new NalFragment(payload, 16, this.length - 16);
                if (!hasMarker()) {
                    this.fragmentBuffer.addFragment(this.fragment, this.lastSeq);
                    return;
                }
                // The frame is assembled here even if middle fragments were lost, since no
                // contiguity check is made.
                this.fragment.markFinished();
                this.fragmentBuffer.addFragment(this.fragment, this.lastSeq);
                byte[] assemble = this.fragmentBuffer.assemble();
                this.frame = new VideoFrame(VideoFrame.H263, assemble);
                this.fragmentBuffer.reset();
            }
            if (this.frame != null) {
                this.player.addFrame(this.frame);
            }
            // The static playing flag is shared by every receiver, so only the first frame across
            // them starts playback.
            if (!VideoPlayer.playing) {
                startPlayback();
            }
        }
    }
}
