package androidx.fragment.app;

/**
 * The app's own string helper: a builder holding text, a number and more text.
 */
public final class v_2 {

    public static StringBuilder b(String first, int number, String second) {
        return new StringBuilder(first).append(number).append(second);
    }
}
