package dtmf;

import android.media.ToneGenerator;

/**
 * Plays the dial pad key tones. Tones 0-9 are the digits, 10 is '*' and 11 is '#', the same
 * numbering as ToneGenerator's DTMF tones.
 */
public final class DtmfGenerator {

    private static final int TONE_VOLUME = 80;
    private static final int TONE_DURATION_MS = 150;

    private ToneGenerator toneGenerator;

    public DtmfGenerator(int streamType) {
        try {
            toneGenerator = new ToneGenerator(streamType, TONE_VOLUME);
        } catch (RuntimeException e) {
            // No audio device for tones: the keys stay silent.
            toneGenerator = null;
        }
    }

    public void play(int tone) {
        if (toneGenerator == null)
            return;
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_0 + tone, TONE_DURATION_MS);
    }
}
