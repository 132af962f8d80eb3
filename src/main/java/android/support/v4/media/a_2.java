package android.support.v4.media;

/**
 * The app's own string helper: text followed by a number.
 */
public final class a_2 {

    public static String b(String text, int number) {
        return text + number;
    }
}
