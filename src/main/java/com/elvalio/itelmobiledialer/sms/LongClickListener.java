package com.elvalio.itelmobiledialer.sms;

import android.view.View;

/**
 * Lets a long press on a message row fall through, so the list's context menu opens.
 */
final class LongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View v) {
        return false;
    }
}
