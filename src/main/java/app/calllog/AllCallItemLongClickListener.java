/*
 * Returns false for every long press, so the event is not consumed.
 */
package app.calllog;

import android.view.View;

final class AllCallItemLongClickListener implements View.OnLongClickListener
{     
    @Override
    public final boolean onLongClick(View v)
    {
        return false;
    }
}
