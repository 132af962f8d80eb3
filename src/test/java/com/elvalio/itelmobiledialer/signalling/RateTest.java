/*
 * Checks that per-minute rates held by the operator switch reach two screens of a registered app:
 * the Rates screen opened from the More tab, and the dialpad. Each test registers through a fresh
 * harness, types a number, then polls the views until the switch's answer shows. The switch's
 * event log confirms that the rate query went out, and tearDown stops the harness.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.dialer.RateActivity;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 3, jobs 2 and 3: per-minute rates from the switch on the Rates screen and the dialpad. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

	/**
	 * Rebuilt before each test and stopped after it, so no test sees another's registration or
	 * switch state.
	 */
	private AppHarness h;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
	}

	@After
	public void tearDown() {
		h.stop();
	}

	/**
	 * Casts the found view to TextView, so an id that names another kind of view fails with
	 * ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theRatesScreenShowsTheSwitchRateAndTheBalance() {
		h.launchRegistered("15550001", "secret1");
		Activity more = h.showTab(4);
		SipSteps.clickMoreItem(more, R.string.menu_rates);
		// The Rates screen is built from the intent that the More tap started, so it gets whatever
		// extras the app put there; setup drives it to resumed.
		ActivityController<RateActivity> rates = Robolectric.buildActivity(RateActivity.class, SipSteps.nextStarted(more))
				.setup();
		try {
			RateActivity screen = rates.get();
			// Runs pending main-looper work so the balance line is filled in before it is checked.
			AppHarness.idle();
			assertEquals("Balance: 12.50 USD", text(screen, R.id.info));
			((EditText) screen.findViewById(R.id.input)).setText("4471234");
			// The rate arrives asynchronously, so this polls instead of asserting once.
			waitUntil("rate", () -> text(screen, R.id.output).equals("0.0350"));
			SipSteps.awaitEvent(h.operatorSwitch, "RATE 4471234 0.0350");
			((EditText) screen.findViewById(R.id.input)).setText("999");
			waitUntil("no rate", () -> text(screen, R.id.output).equals("Rate Not Available"));
		} finally {
			// Tears the activity down even when an assertion fails, so it cannot outlive the test.
			rates.pause().stop().destroy();
		}
	}

	@Test
	public void theDialpadShowsRateAndTalkTimeAndNothingForAnUnratedNumber() {
		h.launchRegistered("15550001", "secret1");
		Activity dialpad = h.showTab(2);
		// 357.14 minutes shows as 357:08 because 0.14 of a minute is 8.4 seconds.
		SipSteps.typeOnDialpad(dialpad, "4471234");
		// 12.50 USD at 0.0350 a minute lasts 357.14 minutes
		waitUntil("rate on the dialpad", () -> text(dialpad, R.id.rate).equals("Rate: 0.0350")
				&& text(dialpad, R.id.duration).equals("Duration: 357:08 min"));

		// A long press on delete clears the whole number, and the rate line empties with it.
		dialpad.findViewById(R.id.delete).performLongClick();
		AppHarness.idle();
		assertEquals("", text(dialpad, R.id.rate));
		SipSteps.typeOnDialpad(dialpad, "999");
		// For 999 the switch answers undefined; unlike the Rates screen, the dialpad shows nothing
		// rather than a message.
		SipSteps.awaitEvent(h.operatorSwitch, "RATE 999 undefined");
		AppHarness.idle();
		assertEquals("", text(dialpad, R.id.rate));
		assertEquals("", text(dialpad, R.id.duration));
	}
}
