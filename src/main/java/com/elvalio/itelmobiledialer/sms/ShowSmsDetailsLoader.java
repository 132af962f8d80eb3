/*
 * Loads the conversation cursor for ShowSMSDetailsActivity's static number on a background thread.
 * Before returning, it stores the row count in the activity's messageCount, which onLoadFinished
 * then reads. A SQLException is printed and yields a null cursor, which leaves messageCount
 * unchanged.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import database.TopUpDatabase;
import app.video.ui.AsyncCursorLoader;

final class ShowSmsDetailsLoader extends AsyncCursorLoader {

     final ShowSMSDetailsActivity activity;

    ShowSmsDetailsLoader(ShowSMSDetailsActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final Object loadInBackground() {

        Cursor cursor = null;
        try {
            cursor = activity.dbManager.getMessages(ShowSMSDetailsActivity.number);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
         activity.messageCount = cursor.getCount();
            // Hands the cursor to the base loader with TopUpDatabase.CONTENT_URI, so that base can
            // watch changes under that URI.
            registerObserver(cursor, TopUpDatabase.CONTENT_URI);
        }
        
        return cursor;
    }
}
