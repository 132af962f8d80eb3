package com.elvalio.itelmobiledialer.util;

/**
 * One emoticon: the text typed for it, its icon, and its position in EmoticonUtils.emoticons.
 */
public final class Emoticon {

    public final String shortcut;
    public final int iconRes;
    public final int index;

    Emoticon(String shortcut, int iconRes, int index) {
        this.shortcut = shortcut;
        this.iconRes = iconRes;
        this.index = index;
    }
}
