/*
 * Runs the presence query from the cache's store on the loader's background thread and hands the
 * cursor to PresenceCache's callbacks.
 */
package app.video.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import database.TopUpDatabase;

final class PresenceCursorLoader extends AsyncCursorLoader {
    final PresenceCache.PresenceLoaderCallbacks callbacks;

    PresenceCursorLoader(PresenceCache.PresenceLoaderCallbacks callbacks, Context context) {
        super(context);
        this.callbacks = callbacks;
    }

    @Override
    public final Object loadInBackground() {
        Cursor cursor = null;
        try {
            cursor = this.callbacks.cache.store.getPresenceCursor();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.getCount();
            // Only a non-null cursor is registered against CONTENT_URI.
            registerObserver(cursor, TopUpDatabase.CONTENT_URI);
        }
        return cursor;
    }
}
