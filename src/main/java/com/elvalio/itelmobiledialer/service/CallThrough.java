package com.elvalio.itelmobiledialer.service;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The call-through helper: the digits the native dialer sends for
 * a call-through call. The access number is dialled first, then, each after a pause (','), the
 * IVR language, the PIN, the second password and the called number; empty parts are left out.
 */
public final class CallThrough {

    public static String dialString(String calledNumber, SharedPreferences prefs) {
        String access = prefs.getString("access", "");
        if (access.length() == 0)
            access = SIPProvider.getStunInfo().defaultAccessNumber;
        StringBuilder dial = new StringBuilder(access);
        appendPart(dial, prefs.getString("language", ""));
        appendPart(dial, prefs.getString("PIN", ""));
        appendPart(dial, prefs.getString("pass", ""));
        appendPart(dial, calledNumber);
        return dial.toString();
    }

    private static void appendPart(StringBuilder dial, String part) {
        if (part == null || part.length() == 0)
            return;
        dial.append(',').append(part);
    }
}
