package com.elvalio.itelmobiledialer.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ActivityResultParser;

/**
 * Opens the contact picker; the number comes back to onActivityResult with code 12321.
 */
final class PhonebookClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    PhonebookClickListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        ActivityResultParser.getInstance().pickContact(activity, 12321);
    }
}
