/*
 * Starts the call-log loader from a posted Runnable; initLoader reuses an existing loader with the
 * same id instead of creating a new one.
 */
package app.calllog;

import androidx.loader.app.LoaderManager;

final class InitLoaderTask implements Runnable
{
    final AllCallLogFragment fragment;
    @Override
    public final void run()
    {
        LoaderManager.getInstance(fragment).initLoader(AllCallLogFragment.LOADER_ID, null, fragment);
    }
    InitLoaderTask(AllCallLogFragment callLogFragment)
    {
        fragment = callLogFragment;
    }
}
