package com.elvalio.itelmobiledialer.topup;

import static com.elvalio.itelmobiledialer.AppHarness.app;
import static com.elvalio.itelmobiledialer.AppHarness.idle;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The screens the app opens over the main tabs, started, paused and closed as the system would. */
public final class ScreenStack {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();

	/**
	 * AsyncTasks run in order on one real thread. Those an activity starts while it is being set up run once it
	 * is resumed: on a device onCreate to onResume takes far less than a server's answer, under Robolectric not
	 * always, and a screen listens for the answers from onResume on.
	 */
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), r -> {
				Thread thread = new Thread(r, "ScreenStack-AsyncTask");
				thread.setDaemon(true);
				return thread;
			});
	{
		worker.allowCoreThreadTimeOut(true);
	}
	private final List<Runnable> held = new ArrayList<Runnable>();
	private boolean holding;
	private final Executor tasks = task -> {
		synchronized (held) {
			if (holding) {
				held.add(task);
				return;
			}
		}
		worker.execute(task);
	};

	private void hold(boolean on) {
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		synchronized (held) {
			holding = on;
			if (!on) {
				for (Runnable task : held) {
					worker.execute(task);
				}
				held.clear();
			}
		}
	}

	/** Taps the More tab's grid item with this label. */
	public static void clickMoreItem(AppHarness harness, int label) {
		Activity more = harness.showTab(4);
		GridView grid = (GridView) more.findViewById(R.id.more_menu_list);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (more.getString(label).equals(((TextView) cell.findViewById(R.id.menu_icon_text)).getText().toString())) {
				cell.findViewById(R.id.menu_icon).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no More item " + more.getString(label));
	}

	/** Waits until a toast with this text has shown (other screens may toast after it). */
	public static void waitForToast(String text) {
		waitUntil("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/** A history list as drawn: each header's day; each row's texts and its status icon. */
	public static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			String line = AppHarness.texts(row).toString();
			ImageView icon = (ImageView) row.findViewById(R.id.pcl_type);
			if (icon != null) {
				int id = shadowOf(icon.getBackground()).getCreatedFromResId();
				line += id == R.drawable.ic_mtu_success ? " success" : id == R.drawable.ic_mtu_failure ? " failed" : " pending";
			}
			out.add(line);
		}
		return out;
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
		hold(true);
		ActivityController<T> controller = Robolectric.buildActivity(type, found[0]).setup();
		hold(false);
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
