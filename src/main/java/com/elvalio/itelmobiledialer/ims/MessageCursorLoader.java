package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.video.ui.AsyncCursorLoader;
import storage.TopUpDatabase;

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
            // The group query needs a non-null group id; if it is null, even a group chat falls
            // back to the contact-number query.
            if (SendMessageActivity.isGroupChat && SendMessageActivity.groupId != null) {
                // The first argument grows in steps of 50 per page: page 2 passes 100.
                cursor = activity.database.queryGroupMessages(
                        activity.page * 50, SendMessageActivity.groupId);
            } else {
                cursor = activity.database.queryContactMessages(
                        activity.page * 50, SendMessageActivity.contactNumber);
            }
        } catch (SQLException e) {
            // A failed query is only logged; null is returned and totalCount keeps its previous
            // value.
            e.printStackTrace();
        }
        if (cursor != null) {
            activity.totalCount = cursor.getCount();
            attachCursor(cursor, TopUpDatabase.contentUri);
        }
        return cursor;
    }
}
