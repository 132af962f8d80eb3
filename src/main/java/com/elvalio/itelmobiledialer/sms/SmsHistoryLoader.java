/*
 * Loads one page of SMS history for SMSHistoryFragmentActivity in the background. It writes the
 * result and its row count straight into the activity's cursor and cursorCount fields, which
 * SelectAllListener iterates. If the query throws, activity.cursor keeps whatever it held before,
 * and that cursor is returned.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.SQLException;

import database.TopUpDatabase;
import app.video.ui.AsyncCursorLoader;

final class SmsHistoryLoader extends AsyncCursorLoader {

    final SMSHistoryFragmentActivity activity;

    SmsHistoryLoader(SMSHistoryFragmentActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final Object loadInBackground() {
        try {
            // (startpoint should be multiple of 50)
             activity.cursor = TopUpDatabase.getInstance(getContext()).getHistoryPage(activity.page *
              50);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (activity.cursor != null) {
             activity.cursorCount = activity.cursor.getCount();
        registerObserver(activity.cursor, TopUpDatabase.CONTENT_URI);
        }
        return activity.cursor;
    }
}
