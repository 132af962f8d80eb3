package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own TabHost and TabActivity shadows keep tab specs in a list and never start the tabs'
 * activities. These shadows take their place (robolectric.properties): the framework's TabHost and
 * TabActivity code runs as on a device, and LocalActivityManager, which needs the device's ActivityThread,
 * starts each tab's activity through Robolectric with the tab activity as its parent.
 */
public final class RealTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> controller = started.get(id);
			if (controller == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				controller = Robolectric.buildActivity(type, intent);
				Shadows.shadowOf(controller.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
				// Not made visible: the tab host shows the activity's decor view inside its own content.
				controller.create().start().postCreate(null).resume();
				started.put(id, controller);
			} else if (current != controller.get()) {
				controller.resume();
			}
			if (current != null && current != controller.get()) {
				controllerOf(current).pause();
			}
			current = controller.get();
			return current.getWindow();
		}

		private ActivityController<? extends Activity> controllerOf(Activity activity) {
			return started.values().stream().filter(c -> c.get() == activity).findFirst().get();
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null) {
				controllerOf(current).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null) {
				controllerOf(current).pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : started.values()) {
				controller.stop().destroy();
			}
			started.clear();
			current = null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}
	}
}
