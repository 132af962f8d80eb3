/*
 * Turns incoming RTP payloads into H263_PLUS frames for a VideoPlayer, with picture data starting
 * 14 bytes into the packet. RtpReceiver.run parses the header into timestamp, lastSeq and length
 * before calling processPayload. A start packet that also has the marker becomes a frame on its
 * own. Other packets are gathered in a FrameFragmentBuffer and assembled when a non-start packet
 * with the marker arrives.
 */
package video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.NalFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263PlusReceiver extends RtpReceiver {
    private VideoFrame frame = null;
    private NalFragment fragment = null;
    private FrameFragmentBuffer fragmentBuffer;

    public H263PlusReceiver(VideoPlayer videoPlayer) {
        this.player = videoPlayer;
        this.fragmentBuffer = new FrameFragmentBuffer();
    }

    @Override
    protected final void processPayload(byte[] payload) {
        Log.d("ProcessData", "H263+");
        this.fragmentBuffer.setTimestamp(this.timestamp);
        // Shorter packets are ignored entirely, since byte 12 is read and the payload starts at
        // 14; e.g. length 100 gives 86 bytes from offset 14.
        if (this.length >= 14) {
            // bit 2 of byte 12 marks a starting fragment
            int startBit = (payload[12] & 4) >> 2;
            if (startBit == 1) {
                // A start drops the fragments of a frame whose marker packet was lost. Without the
                // marker a start opens a multi-packet frame; with it the packet holds a whole frame.
                this.fragmentBuffer.reset();
                if (!hasMarker()) {
                    this.fragment = new NalFragment(payload, 14, this.length - 14);
                    this.fragment.markStarted();
                    // lastSeq orders this fragment among the others of the frame.
                    this.fragmentBuffer.addFragment(this.fragment, this.lastSeq);
                    return;
                }
                this.frame = new VideoFrame(14, payload, this.length - 14, VideoFrame.H263_PLUS);
            } else if (startBit == 0) {
                this.fragment = new NalFragment(payload, 14, this.length - 14);
                if (!hasMarker()) {
                    this.fragmentBuffer.addFragment(this.fragment, this.lastSeq);
                    return;
                }
                // Assembly does not wait for isComplete, so the frame is built from whatever
                // fragments were collected.
                this.fragment.markFinished();
                this.fragmentBuffer.addFragment(this.fragment, this.lastSeq);
                byte[] assemble = this.fragmentBuffer.assemble();
                this.frame = new VideoFrame(VideoFrame.H263_PLUS, assemble);
                this.fragmentBuffer.reset();
            }
            // Both marker paths set frame before this point, so the player receives each completed
            // frame.
            if (this.frame != null) {
                this.player.addFrame(this.frame);
            }
            // startPlayback checks the flag again and stays idle while state is PAUSED.
            if (!VideoPlayer.playing) {
                startPlayback();
            }
        }
    }
}
