package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;

/**
 * The emoticons the app knows. Messages carry the shortcut text; addEmoticons shows each
 * shortcut as its icon. Several shortcuts may share one icon; the pad shows one per icon.
 */
public final class EmoticonUtils {

    /** Every shortcut; Emoticon.index is the position in this list. */
    public static ArrayList<Emoticon> emoticons = new ArrayList<Emoticon>();

    /** One entry per icon, for the emoticon pad. */
    public static ArrayList<Emoticon> padEmoticons = new ArrayList<Emoticon>();

    static {
        add("O:)", R.drawable.util_emo_angel, true);
        add(":)", R.drawable.util_emo_smile, true);
        add(":(", R.drawable.util_emo_sad, true);
        add(";)", R.drawable.util_emo_wink, true);
        add(":D", R.drawable.util_emo_laugh, true);
        add(":P", R.drawable.util_emo_tongue, true);
        add(":O", R.drawable.util_emo_surprised, true);
        add(":'(", R.drawable.util_emo_cry, true);
        add(":*", R.drawable.util_emo_kiss, true);
        add("<3", R.drawable.util_emo_heart, true);
        add("B)", R.drawable.util_emo_cool, true);
        add(":|", R.drawable.util_emo_neutral, true);
        add(":@", R.drawable.util_emo_angry, true);
        add("(y)", R.drawable.util_emo_thumbsup, true);
        add("(n)", R.drawable.util_emo_thumbsdown, true);
        add(":$", R.drawable.util_emo_blush, true);
        add(":-)", R.drawable.util_emo_smile, false);
        add(":-(", R.drawable.util_emo_sad, false);
        add(";-)", R.drawable.util_emo_wink, false);
        add(":-D", R.drawable.util_emo_laugh, false);
        add(":-P", R.drawable.util_emo_tongue, false);
    }

    private static void add(String shortcut, int iconRes, boolean onPad) {
        Emoticon emoticon = new Emoticon(shortcut, iconRes, emoticons.size());
        emoticons.add(emoticon);
        if (onPad)
            padEmoticons.add(emoticon);
    }

    /**
     * The text with every shortcut drawn as its icon, sized to about one line. Where shortcuts
     * overlap, the longest one starting at a position wins. Null gives "".
     */
    public static CharSequence addEmoticons(Context context, String text) {
        if (text == null)
            return "";
        SpannableString spannable = new SpannableString(text);
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        int pos = 0;
        while (pos < text.length()) {
            Emoticon match = null;
            for (Emoticon emoticon : emoticons) {
                if (text.startsWith(emoticon.shortcut, pos)
                        && (match == null || emoticon.shortcut.length() > match.shortcut.length())) {
                    match = emoticon;
                }
            }
            if (match == null) {
                pos++;
                continue;
            }
            Drawable icon = ContextCompat.getDrawable(context, match.iconRes);
            icon.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), pos,
                    pos + match.shortcut.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos += match.shortcut.length();
        }
        return spannable;
    }
}
