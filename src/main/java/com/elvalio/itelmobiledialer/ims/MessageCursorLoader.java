/*
 * Loads the conversation's messages on a background thread and passes pageCount * 50 to the query,
 * so page 3 asks with 150. It stores the cursor's row count on the activity, where
 * ScrollToEndRunnable reads it, and registers the cursor against TopUpDatabase.CONTENT_URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.video.ui.AsyncCursorLoader;
import database.TopUpDatabase;

final class MessageCursorLoader extends AsyncCursorLoader {
    final SendMessageActivity activity;

    MessageCursorLoader(SendMessageActivity messageActivity, Context ctx) {
        super(ctx);
        activity = messageActivity;
    }

    @Override
    public final Object loadInBackground() {
        Cursor cursor = null;
        try {
            // A group chat whose groupId is still null falls back to the contact query.
            if (SendMessageActivity.isGroupChat && SendMessageActivity.groupId != null) {
                cursor = activity.messageStore.queryGroupMessages(
                        activity.pageCount * 50, SendMessageActivity.groupId);
            } else {
                cursor = activity.messageStore.queryContactMessages(
                        activity.pageCount * 50, SendMessageActivity.contactNumber);
            }
        } catch (SQLException e) {
            // A failed query is only logged; null is returned and rowCount keeps its previous
            // value.
            e.printStackTrace();
        }
        // For a cursor holding 120 rows, rowCount becomes 120 before the cursor is returned.
        if (cursor != null) {
            activity.rowCount = cursor.getCount();
            registerObserver(cursor, TopUpDatabase.CONTENT_URI);
        }
        return cursor;
    }
}
