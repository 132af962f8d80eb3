/*
 * Collects the fragments of one video frame as packets arrive, keeps them sorted by sequence
 * number, and joins their bytes into one array. Receivers call setTimestamp and addFragment for
 * each packet, then call assemble when a fragment carrying the marker arrives. Assemble resets the
 * count and flags for the next frame.
 */
package video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.NalFragment;

public final class FrameFragmentBuffer {
    private boolean hasEnd = false;
    private boolean hasStart = false;
    /**
     * Room for 400 fragments; sequences holds each fragment's sequence number at the same index,
     * and the two arrays are swapped in step.
     */
    private NalFragment[] fragments = new NalFragment[400];
    private int[] sequences = new int[400];
    private int fragmentCount = 0;
    private long timestamp = -1;
    private int totalLength = 0;

    /**
     * A 401st fragment is dropped with a log entry before totalLength or the flags change.
     */
    public final void addFragment(NalFragment nalFragment, int sequence) {
        if (this.fragmentCount >= this.fragments.length) {
            Log.d("FrameFragmentBuffer", "frameFragment buffer full, dropping fragment");
            return;
        }
        this.totalLength += nalFragment.getLength();
        this.fragments[this.fragmentCount] = nalFragment;
        this.sequences[this.fragmentCount] = sequence;
        this.fragmentCount++;
        // A fragment flagged both started and finished sets only hasStart, because the else branch
        // is then skipped.
        if (nalFragment.isStarted()) {
            this.hasStart = true;
        } else if (nalFragment.isFinished()) {
            this.hasEnd = true;
        }
        // move the new fragment back until the fragments are ordered by sequence number
        for (int index = this.fragmentCount - 1; index > 0 && this.sequences[index - 1] > this.sequences[index]; index--) {
            NalFragment previous = this.fragments[index - 1];
            this.fragments[index - 1] = this.fragments[index];
            this.fragments[index] = previous;
            int previousIndex = index - 1;
            // These three XOR assignments swap the two sequence numbers without a temporary, e.g.
            // 7 and 5 become 5 and 7; index never equals previousIndex, so neither value is
            // zeroed.
            this.sequences[previousIndex] = this.sequences[previousIndex] ^ this.sequences[index];
            this.sequences[index] = this.sequences[index] ^ this.sequences[previousIndex];
            this.sequences[previousIndex] = this.sequences[previousIndex] ^ this.sequences[index];
        }
    }

    public final byte[] assemble() {
        // The size comes from getLength, while the copy uses getData().length, so the two must
        // agree for the fragments to fill the array exactly.
        byte[] frameData = new byte[this.totalLength];
        int offset = 0;
        for (int i = 0; i < this.fragmentCount; i++) {
            byte[] data = this.fragments[i].getData();
            System.arraycopy(data, 0, frameData, offset, data.length);
            offset += data.length;
        }
        // With no fragments stored this returns an empty array; the timestamp is kept across the
        // reset.
        reset();
        return frameData;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final boolean isComplete() {
        return this.hasStart && this.hasEnd;
    }

    /**
     * Stored references stay in the arrays and are overwritten by later adds.
     */
    public final void reset() {
        Log.d("FrameFragmentBuffer", "resetting frameFragment buffer");
        this.totalLength = 0;
        this.fragmentCount = 0;
        this.hasStart = false;
        this.hasEnd = false;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
