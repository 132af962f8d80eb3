package app.calllog;

import androidx.loader.app.LoaderManager;

/**
 * Posted by onActivityCreated to pass loader id 0, the id paging also uses.
 */
final class LoaderStarter implements Runnable {
    final VoipCallLogFragment fragment;

    @Override
    public final void run() {
        LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
    }

    LoaderStarter(VoipCallLogFragment fragment) {
        this.fragment = fragment;
    }
}
