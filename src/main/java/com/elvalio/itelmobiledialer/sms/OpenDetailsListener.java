/*
 * Opens ShowSMSDetailsActivity for one history entry when the row is clicked. The number, text,
 * status and date are captured when the listener is built.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.view.View;

final class OpenDetailsListener implements View.OnClickListener {

    final SMSHistoryFragmentActivity.HistoryAdapter adapter;
    final String number;
    final String message;
    final long status;
    final long date;

    OpenDetailsListener(SMSHistoryFragmentActivity.HistoryAdapter adapter, String number, String message, long status,
                               long date) {
        this.adapter = adapter;
        this.number = number;
        this.message = message;
        this.status = status;
        this.date = date;
    }

    @Override
    public void onClick(View v) {
        // ShowSMSDetailsActivity reads the "number" extra from the bundle. The other extras only
        // travel with the intent.
        Intent ShowSMSIntent = new Intent(adapter.activity, ShowSMSDetailsActivity.class);
        ShowSMSIntent.putExtra("number", number);
        ShowSMSIntent.putExtra("message", message);
        ShowSMSIntent.putExtra("status", status);
        ShowSMSIntent.putExtra("date", date);
        adapter.activity.startActivity(ShowSMSIntent);
    }
}
