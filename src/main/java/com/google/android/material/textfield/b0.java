package com.google.android.material.textfield;

import android.content.Intent;

/**
 * The app's own helper (not a material class): an Intent for an action carrying one string extra.
 */
public final class b0 {

    public static Intent a(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        return intent;
    }
}
