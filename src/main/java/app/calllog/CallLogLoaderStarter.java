/*
 * Runnable that initialises loader 0 with the fragment as its callbacks; initLoader reuses an
 * existing loader with that id instead of creating one.
 */
package app.calllog;

import androidx.loader.app.LoaderManager;

final class CallLogLoaderStarter implements Runnable {
    final AccessNumberCallLogFragment fragment;

    CallLogLoaderStarter(AccessNumberCallLogFragment fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        LoaderManager.getInstance(this.fragment).initLoader(0, null, this.fragment);
    }
}
