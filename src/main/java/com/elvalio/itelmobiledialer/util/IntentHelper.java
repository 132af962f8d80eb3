package com.elvalio.itelmobiledialer.util;

import android.content.Intent;

/**
 * An Intent for an action carrying one string extra.
 */
public final class IntentHelper {

    public static Intent withExtra(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        return intent;
    }
}
