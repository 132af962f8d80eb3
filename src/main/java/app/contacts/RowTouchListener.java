/*
 * Records where each contact row is touched and returns false, leaving the event to the row's
 * other handlers.
 */
package app.contacts;

import android.view.MotionEvent;
import android.view.View;

final class RowTouchListener implements View.OnTouchListener{
	public final boolean onTouch(View view, MotionEvent event) {
		ContactsFragment.rowTouchX = event.getX();
		ContactsFragment.rowTouchY = event.getY();

		return false;
	}
}
