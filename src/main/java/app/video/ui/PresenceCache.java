/*
 * Keeps a process-wide, in-memory cache of presence entries loaded from TopUpDatabase through an
 * AndroidX loader. init creates the single instance, and its constructor starts the loader. The
 * loader's callbacks fill two maps with the same entry objects, one keyed by id and one by number,
 * and track progress in loadState. A loader reset empties both maps and returns to not-loaded,
 * which lets a later init restart the load.
 */
package app.video.ui;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import database.PresenceEntry;
import database.TopUpDatabase;

public final class PresenceCache {
    private static PresenceCache instance;
    /**
     * Each map is locked on itself while it is written.
     */
    private HashMap<Long, PresenceEntry> cacheById = null;
    private HashMap<String, PresenceEntry> cacheByNumber = null;
    private Context context;
    private androidx.loader.app.LoaderManager loaderManager;
    private PresenceLoaderCallbacks loaderCallbacks;
    // -1: not loaded, 1: loading, 0: loaded
    private int loadState = -1;
    TopUpDatabase store;

    final class PresenceLoaderCallbacks implements androidx.loader.app.LoaderManager.LoaderCallbacks {
        final PresenceCache cache = PresenceCache.this;

        PresenceLoaderCallbacks() {
        }

        @Override
        public final androidx.loader.content.Loader onCreateLoader(int id, android.os.Bundle args) {
            // Marks the cache as loading as soon as the loader is created.
            this.cache.loadState = 1;
            return new PresenceCursorLoader(this, this.cache.context);
        }

        @Override
        public final void onLoadFinished(androidx.loader.content.Loader loader, Object result) {
            Cursor cursor = (Cursor) result;
            // Only the loader id passed to initLoader and restartLoader is handled.
            if (6276 == loader.getId()) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        PresenceEntry presence = new PresenceEntry();
                        presence.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        presence.number = cursor.getString(cursor.getColumnIndex("number"));
                        cursor.getInt(cursor.getColumnIndex("presencestate"));
                        cursor.getString(cursor.getColumnIndex("presencenote"));
                        synchronized (this.cache.cacheById) {
                            // The id is widened to a long key; a later row with the same id or
                            // number replaces the earlier entry.
                            this.cache.cacheById.put(Long.valueOf((long) presence.id), presence);
                        }
                        synchronized (this.cache.cacheByNumber) {
                            this.cache.cacheByNumber.put(presence.number, presence);
                        }
                    } while (cursor.moveToNext());
                }
                // The state becomes loaded even when the cursor is null or empty.
                this.cache.loadState = 0;
            }
        }

        @Override
        public final void onLoaderReset(androidx.loader.content.Loader loader) {
            if (6276 == loader.getId()) {
                this.cache.loadState = -1;
                this.cache.cacheById.clear();
                this.cache.cacheByNumber.clear();
            }
        }
    }

    /**
     * The first call builds the single instance and starts loading. Later calls keep the first
     * context and reload, with the caller's loader manager, only while the state is not-loaded.
     */
    public static void init(Context context, androidx.loader.app.LoaderManager loaderManager) {
        if (instance == null) {
            instance = new PresenceCache(context, loaderManager);
        } else if (instance.loadState == -1) {
            instance.loaderManager = loaderManager;
            // Reload uses the newest loader manager but keeps the context stored on the first
            // call.
            instance.loaderManager.restartLoader(6276, null, instance.loaderCallbacks);
        }
    }

    private PresenceCache(Context context, androidx.loader.app.LoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.store = TopUpDatabase.getInstance(context);
        // Both maps must exist before initLoader, because the callbacks write into them.
        this.cacheById = new HashMap<>();
        this.cacheByNumber = new HashMap<>();
        this.loaderCallbacks = new PresenceLoaderCallbacks();
        this.loaderManager.initLoader(6276, null, this.loaderCallbacks);
    }
}
