package androidx.appcompat.view;

/**
 * The app's own string helper: the two parts joined in order.
 */
public final class g_2 {

    public static String a(String first, String second) {
        return first + second;
    }
}
