/*
 * Rebuilds H.264 access units from RTP payloads. Each packet adds a whole NAL unit or an FU-A
 * piece to a buffer. The marker packet joins the buffered units, each behind a 3-byte start code,
 * into one frame for the player and then empties the buffer.
 */
package video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalFragment;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.util.ArrayList;

/**
 * H.264 over RTP (RFC 6184): single NAL unit packets and FU-A fragments are gathered into NAL
 * units; the marker packet ends the access unit, which goes to the player in Annex-B form.
 */
public final class H264Receiver extends RtpReceiver {
    private final NalUnitBuffer units = new NalUnitBuffer();
    private final ArrayList<NalFragment> fragments = new ArrayList<NalFragment>();
    private int fragmentSeq = -1;

    public H264Receiver(VideoPlayer videoPlayer) {
        this.player = videoPlayer;
    }

    @Override
    protected final void processPayload(byte[] payload) {
        // The NAL header is at byte 12, after the fixed RTP header, so shorter packets carry no
        // unit.
        if (this.length < 13) {
            return;
        }
        int type = payload[12] & 0x1F;
        if (type >= 1 && type <= 23) {
            this.units.add(new NalUnit(payload, 12, this.length - 12), this.lastSeq);
        } else if (type == 28 && this.length >= 14) {
            int fuHeader = payload[13] & 0xFF;
            if ((fuHeader & 0x80) != 0) {
                // The unit's own header is rebuilt from the indicator's F/NRI and the FU type.
                this.fragments.clear();
                // Example: indicator 0x7C and FU header 0x85 give header 0x65, a type 5 unit.
                this.fragments.add(new NalFragment(new byte[]{(byte) ((payload[12] & 0xE0) | (fuHeader & 0x1F))}));
                this.fragmentSeq = this.lastSeq;
            } else if (this.fragments.isEmpty()) {
                // A middle or end piece with no start piece before it is dropped.
                return;
            }
            this.fragments.add(new NalFragment(payload, 14, this.length - 14));
            if ((fuHeader & 0x40) != 0) {
                // The whole unit is filed under the sequence number of its start packet.
                this.units.add(new NalUnit(this.fragments.toArray(new NalFragment[0])), this.fragmentSeq);
                this.fragments.clear();
            }
        }
        if (hasMarker()) {
            this.units.markComplete();
            NalUnit[] nalUnits = this.units.toArray();
            int size = 0;
            for (NalUnit unit : nalUnits) {
                // Each unit takes 3 start-code bytes plus its data: units of 10 and 5 bytes make a
                // 21-byte frame.
                size += 3 + unit.getLength();
            }
            byte[] frame = new byte[size];
            int pos = 0;
            for (NalUnit unit : nalUnits) {
                // The first two start-code bytes are already zero in the new array.
                frame[pos + 2] = 1;
                System.arraycopy(unit.getNalUnitData(), 0, frame, pos + 3, unit.getLength());
                pos += 3 + unit.getLength();
            }
            this.units.reset();
            if (size > 0) {
                this.player.addFrame(new VideoFrame(VideoFrame.H264, frame));
            }
            // Playback is started on a marker packet even when the frame was empty.
            if (!VideoPlayer.playing) {
                startPlayback();
            }
        }
    }
}
