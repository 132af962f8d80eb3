package com.elvalio.itelmobiledialer.signalling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import stubs.OperatorSwitch;

/** Steps a user takes, shared by the SIP and call tests. */
public final class SipSteps {

	private SipSteps() {
	}

	/** The next activity the app, or one of the given activities, started. */
	public static Intent nextStarted(Activity... from) {
		Intent intent = shadowOf(AppHarness.app()).getNextStartedActivity();
		for (int i = 0; intent == null && i < from.length; i++) {
			intent = shadowOf(from[i]).getNextStartedActivity();
		}
		return intent;
	}

	/** Waits for the stand-in switch to log the event. */
	public static void awaitEvent(OperatorSwitch sw, String event) {
		AppHarness.waitUntil(event + " in " + sw.events, () -> sw.events.contains(event));
	}

	/** Presses the dialpad keys of the digits. */
	public static void typeOnDialpad(Activity dialpad, String digits) {
		for (char c : digits.toCharArray()) {
			int id = c == '*' ? R.id.button_star : c == '#' ? R.id.button_hash : keyId(c);
			dialpad.findViewById(id).performClick();
		}
		AppHarness.idle();
	}

	private static int keyId(char digit) {
		int[] keys = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5,
				R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
		return keys[digit - '0'];
	}

	/** Taps the More page's item with the label. */
	public static void clickMoreItem(Activity more, int label) {
		GridView grid = (GridView) more.findViewById(R.id.more_menu_list);
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.View cell = adapter.getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.menu_icon_text)).getText().toString().equals(more.getString(label))) {
				cell.findViewById(R.id.menu_icon).performClick();
				AppHarness.idle();
				return;
			}
		}
		throw new AssertionError("no More item " + more.getString(label));
	}
}
