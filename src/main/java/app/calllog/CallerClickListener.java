package app.calllog;

import android.view.View;

final class CallerClickListener implements View.OnClickListener {

    final CallLogFragment.CallLogAdapter adapter;
    final CallLogFragment.ViewHolder holder;
    final String number;


    CallerClickListener(CallLogFragment.CallLogAdapter adapter, String number, CallLogFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    public void onClick(View arg0) {
        // Case-insensitive match on "unknown"; in that case the number is taken from the name line
        // instead.
        if (number.equalsIgnoreCase("unknown")) {
            CallLogFragment.callNumber(adapter.fragment, holder.nameText.getText().toString());
        } else {
            CallLogFragment.callNumber(adapter.fragment, (String) number);
        }
    }

}
