/*
 * Handles touches on the side index. It stores the touch point in ContactsFragment's static
 * coordinates, shows the pressed look and the section preview while touching, and restores both on
 * release. Every event also goes to the fragment's gesture detector.
 */
package app.contacts;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class SideIndexTouchListener implements View.OnTouchListener{
	final ContactsFragment fragment;
	public final boolean onTouch(View view, MotionEvent event) {
		ContactsFragment.touchX = event.getX();
		ContactsFragment.touchY = event.getY();
		if(event.getAction()== MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
			fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
		fragment.showSideIndexPreview();
		if(event.getAction() == MotionEvent.ACTION_UP){
			fragment.scrollText.setVisibility(View.INVISIBLE);
			fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
		}
		// The detector's onDown returns true, so the down event is consumed and the following move
		// events reach this view.
		return fragment.gestureDetector.onTouchEvent(event);

	}

	SideIndexTouchListener(ContactsFragment contactsFragment) {
		fragment = contactsFragment;
	}
}
