/*
 * Leaves long presses on a row unconsumed by returning false.
 */
package app.calllog;

import android.view.View;

final class VoipItemLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return false;
    }
}
