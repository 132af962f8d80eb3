/*
 * Loads the VoIP call-log cursor in the background and writes it, with its row count, straight
 * into the owning fragment's cursor and totalCount fields, which the fragment reads alongside the
 * returned value.
 */
package app.calllog;

import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import app.video.ui.AsyncCursorLoader;
import database.TopUpDatabase;

final class VoipCallLogLoader extends AsyncCursorLoader {

    VoipCallLogLoader(VoipCallLogFragment fragment, FragmentActivity fragmentActivity) {

        super(fragmentActivity);
        this.fragment = fragment;
    }

    @Override
    public final Object loadInBackground() {
        try {
            // The argument is pageNumber times 50, so page 2 passes 100.
            fragment.cursor = TopUpDatabase.getInstance(getContext()).getVoipCallLogs(fragment.pageNumber * 50);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        if (fragment.cursor != null) {
            fragment.totalCount = fragment.cursor.getCount();
            registerObserver(fragment.cursor, TopUpDatabase.CONTENT_URI);
        }
        return fragment.cursor;
    }

    final VoipCallLogFragment fragment;

}
