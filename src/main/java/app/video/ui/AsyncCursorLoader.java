package app.video.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader whose subclasses run a cursor query in loadInBackground and tie the result to a Uri
 * with registerObserver; a change notified on that Uri loads the query again. The result is a
 * Cursor, kept and delivered again when the loader restarts; the previous one is closed once a
 * new one is delivered.
 */
public abstract class AsyncCursorLoader extends AsyncTaskLoader<Object> {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Uri observedUri;
    private Cursor cursor;

    public AsyncCursorLoader(Context context) {
        super(context);
    }

    @Override
    public abstract Object loadInBackground();

    /**
     * Reloads whenever uri (or a Uri below it) is notified. Called from loadInBackground with the
     * loaded cursor; the observer is registered once per loader.
     */
    public void registerObserver(Cursor cursor, Uri uri) {
        synchronized (observer) {
            if (observedUri == null) {
                observedUri = uri;
                getContext().getContentResolver().registerContentObserver(uri, true, observer);
            }
        }
    }

    @Override
    public void deliverResult(Object data) {
        Cursor result = (Cursor) data;
        if (isReset()) {
            if (result != null && !result.isClosed()) {
                result.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = result;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != result && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
        synchronized (observer) {
            if (observedUri != null) {
                getContext().getContentResolver().unregisterContentObserver(observer);
                observedUri = null;
            }
        }
    }
}
