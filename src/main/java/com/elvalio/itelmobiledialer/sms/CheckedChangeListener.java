/*
 * Keeps the history activity's selected-number collection in step with one row's check box.
 * Ticking a row adds its number, unticking removes it and also clears the select-all box, so that
 * box stays ticked only while no row has been deselected.
 */
package com.elvalio.itelmobiledialer.sms;

import android.view.View;
import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    final SMSHistoryFragmentActivity.HistoryAdapter adapter;

    CheckedChangeListener(SMSHistoryFragmentActivity.HistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The check box sits two levels below the row view whose tag holds the ViewHolder, so
        // changing that nesting in the row layout breaks this cast.
        View row = (View) buttonView.getParent().getParent();
        SMSHistoryFragmentActivity.ViewHolder holder = (SMSHistoryFragmentActivity.ViewHolder) row.getTag();
        // Each branch also checks membership, so a number is never added twice and removal runs
        // only when the number is present.
        if (adapter.activity.selectedNumbers.contains(holder.number) && isChecked == false) {
            adapter.activity.selectedNumbers.remove(holder.number);
            if (adapter.activity.selectAllCheckBox.isChecked() == true) {
                adapter.activity.selectAllCheckBox.setChecked(false);
            }
        } else if (!adapter.activity.selectedNumbers.contains(holder.number) && isChecked == true) {
            adapter.activity.selectedNumbers.add(holder.number);
        }
    }
}
