package androidx.core.graphics;

/**
 * The app's own string helper: the three parts joined in order.
 */
public final class e_2 {

    public static String a(String first, String second, String third) {
        return first + second + third;
    }
}
