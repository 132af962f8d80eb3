/*
 * Row click handler that dials the row's number through AccessNumberCallLogFragment.callNumber.
 */
package app.calllog;

import android.view.View;

final class CallerClickListener implements View.OnClickListener {

    final AccessNumberCallLogFragment.CallLogAdapter adapter;
    final AccessNumberCallLogFragment.ViewHolder holder;
    final String number;


    CallerClickListener(AccessNumberCallLogFragment.CallLogAdapter adapter, String number, AccessNumberCallLogFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    public void onClick(View arg0) {
        // A number stored as the text unknown, in any letter case, dials whatever the name line
        // shows instead.
        if (number.equalsIgnoreCase("unknown")) {
            AccessNumberCallLogFragment.callNumber(adapter.fragment, holder.nameText.getText().toString());
        } else {
            AccessNumberCallLogFragment.callNumber(adapter.fragment, number);
        }
    }

}
