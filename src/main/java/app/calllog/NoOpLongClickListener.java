/*
 * Long-click listener that returns false, leaving the long press unconsumed.
 */
package app.calllog;

import android.view.View;

final class NoOpLongClickListener implements View.OnLongClickListener {

    public final boolean onLongClick(View arg0) {
        return false;
    }

}
