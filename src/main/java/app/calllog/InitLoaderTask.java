package app.calllog;

import androidx.loader.app.LoaderManager;

/**
 * Posted by the fragment so the LoaderManager call runs on a later handler turn.
 */
final class InitLoaderTask implements Runnable
{
    final CallLogFragment2 fragment;
    @Override
    public final void run()
    {
        LoaderManager.getInstance(fragment).initLoader(CallLogFragment2.LOADER_ID, null, fragment);
    }
    InitLoaderTask(CallLogFragment2 callLogFragment)
    {
        fragment = callLogFragment;
    }
}
