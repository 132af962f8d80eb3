/*
 * Test helpers for the phone book lists. They lay a view out at a fixed 480-pixel width after
 * letting the app idle, count a list's adapter items, read each laid-out row's texts and take the
 * next activity the app started.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.AppHarness;

import java.util.ArrayList;
import java.util.List;

/** For the list tests (the tabs are not laid out on their own). */
public final class Lists {

	public static void layout(View view, int height) {
		AppHarness.idle();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, height);
	}

	public static int count(ListView list) {
		// Gives -1 while the list or its adapter is missing, so polls on a count keep failing
		// instead of throwing.
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	public static List<List<String>> rows(ListView list) {
		// Only laid-out rows are children, so a very tall height lets more rows be read.
		layout(list, 20000);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(AppHarness.texts(list.getChildAt(i)));
		}
		return rows;
	}

	public static Intent started() {
		AppHarness.idle();
		return shadowOf(AppHarness.app()).getNextStartedActivity();
	}
}
