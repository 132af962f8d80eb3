/*
 * Handles clicks on the select-all box. Android toggles a check box before its click listener
 * runs, so isChecked already holds the new state. When ticked, it walks cursorCount rows from the
 * first row, collecting each "number" column into selectedNumbers, then rewinds the cursor. When
 * unticked, it empties the selection. Either way it refreshes the list.
 */
package com.elvalio.itelmobiledialer.sms;

import android.view.View;

final class SelectAllListener implements View.OnClickListener {

    final SMSHistoryFragmentActivity activity;

    SelectAllListener(SMSHistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.selectAllCheckBox.isChecked() == true) {
            activity.selectAllCheckBox.setChecked(true);
            activity.cursor.moveToFirst();

            activity.selectedNumbers.clear();
            // Relies on cursorCount matching the cursor the history loader stored. Otherwise
            // moveToNext runs past the end.
            for (int i = 0; i < activity.cursorCount; i++) {
                activity.selectedNumbers.add(activity.cursor.getString(activity.cursor.getColumnIndex(
                    "number")));
                activity.cursor.moveToNext();
            }
            activity.cursor.moveToFirst();
        } else {
            activity.selectAllCheckBox.setChecked(false);
            activity.selectedNumbers.clear();
        }
        activity.adapter.notifyDataSetChanged();
    }
}
