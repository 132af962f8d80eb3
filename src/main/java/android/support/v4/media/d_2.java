package android.support.v4.media;

/**
 * The app's own string helper: a builder holding first followed by second.
 */
public final class d_2 {

    public static StringBuilder a(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
