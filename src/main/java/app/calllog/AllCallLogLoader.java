/*
 * Loads the call log on a background thread for AllCallLogFragment. The cursor and its row count
 * are written straight into the fragment's shared fields and also returned.
 */
package app.calllog;

import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import database.TopUpDatabase;
import app.video.ui.AsyncCursorLoader;

final class AllCallLogLoader extends AsyncCursorLoader
{
    final AllCallLogFragment fragment;
    
    AllCallLogLoader(AllCallLogFragment callLogFragment, FragmentActivity activity)
    {
        super(activity);
        fragment = callLogFragment;
    }
    
    @Override
    public final Object loadInBackground()
    {           
        // Runs in a background thread; loads page * 50 call logs
        
        try 
        {
            // The limit grows with the page, so each load re-reads all earlier rows plus 50 more.
            fragment.cursor = TopUpDatabase.getInstance(getContext()).getCallLogs(fragment.page * 50);
        }
        catch (SQLException e)
        {
            // On failure the cursor field keeps its earlier value, and that cursor is recounted
            // and returned.
            e.printStackTrace();
        }
        
        if (fragment.cursor != null) 
        {
            fragment.itemCount = fragment.cursor.getCount();
            registerObserver(fragment.cursor, TopUpDatabase.CONTENT_URI);
        }   
        
        return fragment.cursor;
    }
}
