/*
 * Holds up to 400 NalUnit objects sorted by sequence number, with a completeness flag that only
 * the caller sets. toArray copies the stored units out in order, and isContiguous reports whether
 * their sequence numbers run without gaps. Reset empties the buffer for the next group.
 */
package video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

public final class NalUnitBuffer {
    private int[] sequences = new int[400];
    private boolean complete = false;
    private int count = 0;
    private NalUnit[] nalUnits = new NalUnit[400];

    /**
     * Units past 400 are dropped silently; each new unit moves back past larger sequence numbers,
     * so arrivals 5, 7, 6 end as 5, 6, 7.
     */
    public final void add(NalUnit nalUnit, int sequence) {
        if (this.count >= this.nalUnits.length) {
            return;
        }
        this.nalUnits[this.count] = nalUnit;
        this.sequences[this.count] = sequence;
        this.count++;
        // move the new unit back until the units are ordered by sequence number
        for (int index = this.count - 1; index > 0 && this.sequences[index - 1] > this.sequences[index]; index--) {
            NalUnit previous = this.nalUnits[index - 1];
            this.nalUnits[index - 1] = this.nalUnits[index];
            this.nalUnits[index] = previous;
            int previousIndex = index - 1;
            this.sequences[previousIndex] = this.sequences[previousIndex] ^ this.sequences[index];
            this.sequences[index] = this.sequences[index] ^ this.sequences[previousIndex];
            this.sequences[previousIndex] = this.sequences[previousIndex] ^ this.sequences[index];
        }
    }

    /**
     * The returned array is new and exactly count long, so later adds or a reset leave it
     * unchanged.
     */
    public final NalUnit[] toArray() {
        NalUnit[] units = new NalUnit[this.count];
        System.arraycopy(this.nalUnits, 0, units, 0, this.count);
        return units;
    }

    /**
     * True for zero or one unit; 5, 6, 8 fails at 8, a duplicate such as 6, 6 fails, and a wrap
     * from 65535 to 0 sorts to 0, 65535 and fails.
     */
    public final boolean isContiguous() {
        for (int i = 1; i < this.count; i++) {
            if (this.sequences[i] != this.sequences[i - 1] + 1) {
                return false;
            }
        }
        return true;
    }

    public final boolean isComplete() {
        return this.complete;
    }

    /**
     * add never touches this flag; only reset clears it.
     */
    public final void markComplete() {
        this.complete = true;
    }

    public final void reset() {
        this.count = 0;
        this.complete = false;
    }
}
