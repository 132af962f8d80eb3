package com.elvalio.itelmobiledialer.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;

/** Small helpers for the dialer tests: started intents, views by text. */
final class DialerTestKit {

	private DialerTestKit() {
	}

	/** The next activity the app started of the given class, skipping others; null if none. */
	static Intent nextStarted(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(AppHarness.app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** The next started intent with the given action, skipping others; null if none. */
	static Intent nextStarted(String action) {
		Intent intent;
		while ((intent = shadowOf(AppHarness.app()).getNextStartedActivity()) != null) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** The first visible view under root that shows exactly this text. */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
