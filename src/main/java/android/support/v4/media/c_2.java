package android.support.v4.media;

/**
 * The app's own string helper: a builder that starts with the given text.
 */
public final class c_2 {

    public static StringBuilder a(String text) {
        return new StringBuilder(text);
    }
}
