package com.elvalio.itelmobiledialer.topup;

import static com.elvalio.itelmobiledialer.AppHarness.app;
import static com.elvalio.itelmobiledialer.AppHarness.idle;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The screens the app opens over the main tabs, started, paused and closed as the system would. */
public final class ScreenStack {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();

	/** Taps the More tab's grid item with this label. */
	public static void clickMoreItem(AppHarness harness, int label) {
		Activity more = harness.showTab(4);
		GridView grid = (GridView) more.findViewById(R.id.more_menu_list);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (more.getString(label).equals(((TextView) cell.findViewById(R.id.menu_icon_text)).getText().toString())) {
				cell.findViewById(R.id.menu_icon).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no More item " + more.getString(label));
	}

	/** Waits until the app starts an activity of this type and starts it; the screen below is paused. */
	public <T extends Activity> T next(Class<T> type) {
		final Intent[] found = new Intent[1];
		waitUntil("start of " + type.getSimpleName(), () -> {
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
				if (type.getName().equals(intent.getComponent().getClassName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		if (!stack.isEmpty()) {
			stack.peek().pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, found[0]).setup();
		stack.push(controller);
		idle();
		return controller.get();
	}

	/** The top screen has finished: it goes, the one below gets its result (if it set one) and comes back. */
	public void closeTop() {
		Activity top = stack.pop().pause().stop().destroy().get();
		if (!stack.isEmpty()) {
			if (shadowOf(top).getResultCode() != Activity.RESULT_CANCELED || shadowOf(top).getResultIntent() != null) {
				shadowOf(stack.peek().get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
						shadowOf(top).getResultIntent());
			}
			stack.peek().resume();
		}
		idle();
	}

	public void closeAll() {
		boolean top = true;
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.pop();
			if (top) {
				controller.pause();
				top = false;
			}
			controller.stop().destroy();
		}
	}
}
