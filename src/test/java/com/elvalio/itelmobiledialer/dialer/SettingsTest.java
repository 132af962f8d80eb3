/*
 * Tests of the Settings tab (Options) and of the change-password screen it opens. setUp marks the
 * first launch as done so OK and Cancel take their usual path; open registers and shows tab 3, and
 * press clicks a button found by its visible text and then idles. The operator map "7788" decides
 * which parts Options shows (PIN, pass bar, access and language spinners), and the tests check
 * that OK refuses blank fields with a toast and leaves stored preferences unchanged, and that
 * otherwise it saves them, registers again and returns to tab 2. The change-password tests drive
 * SettingsChangeActivity directly and check each validation message and the saved result.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.idle;
import static com.elvalio.itelmobiledialer.AppHarness.prefs;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Settings tab (Options) and the change-password screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private AppHarness harness;
	private Options options;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		// The first-launch test removes this key to get the other path.
		prefs().edit().putBoolean("first_launch", false).commit();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private Map<String, String> operator() {
		return harness.operatorSwitch.operator("7788");
	}

	private void open() {
		harness.launchRegistered("15550001", "secret1");
		options = (Options) harness.showTab(3);
	}

	private EditText field(int id) {
		return (EditText) options.findViewById(id);
	}

	private void press(String label) {
		DialerTestKit.withText(options.getWindow().getDecorView(), label).performClick();
		idle();
	}

	@Test
	public void settingsShowTheAccountAndOkSavesAndRegistersAgain() {
		// countries and access_numbers are parallel lists split on "|", as are languages and
		// language_ids; "12000000" sits at index 1, so the spinner starts on USA, and "fr" selects
		// French.
		operator().put("features", "VOIP,SMS,RATE,CALLTHROUGH");
		operator().put("did_auth", "1");
		operator().put("countries", "UK|USA");
		operator().put("access_numbers", "442000000|12000000");
		operator().put("languages", "English|French");
		operator().put("language_ids", "en|fr");
		operator().put("default_access", "12000000");
		operator().put("default_language", "fr");
		prefs().edit().putString("PIN", "4321").commit();
		open();
		assertEquals("15550001", field(R.id.username).getText().toString());
		assertEquals("secret1", field(R.id.password).getText().toString());
		assertEquals("4321", field(R.id.pin).getText().toString());
		assertEquals("USA", ((Spinner) options.findViewById(R.id.access_number)).getSelectedItem());
		assertEquals("French", ((Spinner) options.findViewById(R.id.language)).getSelectedItem());
		// The pass bar is hidden with this operator setup and shown with the next test's.
		assertEquals(View.GONE, options.findViewById(R.id.passbar).getVisibility());

		field(R.id.username).setText("15550002");
		field(R.id.password).setText("secret2");
		field(R.id.pin).setText("");
		press("OK");
		// A blank PIN is refused with a toast and nothing is saved, so the stored username is
		// still the old one.
		assertEquals(options.getString(R.string.blank_pin_alert), ShadowToast.getTextOfLatestToast());
		assertEquals("15550001", prefs().getString("username", ""));

		field(R.id.pin).setText("1111");
		((Spinner) options.findViewById(R.id.access_number)).setSelection(0);
		press("OK");
		// The test waits for both the switch's REGISTER event for the new user and SIPProvider's
		// flag; the old account's UNREGISTER must be in the log as well.
		waitUntil("registration as 15550002",
				() -> harness.operatorSwitch.events.contains("REGISTER 15550002") && SIPProvider.registered);
		assertTrue(harness.operatorSwitch.events.toString(), harness.operatorSwitch.events.contains("UNREGISTER 15550001"));
		assertEquals("secret2", prefs().getString("password", ""));
		assertEquals("1111", prefs().getString("PIN", ""));
		assertEquals("442000000", prefs().getString("access", ""));
		assertEquals("fr", prefs().getString("language", ""));
		// After a successful OK the tab host is back on the dialpad tab, index 2.
		assertEquals(2, harness.tabs().getCurrentTab());
	}

	@Test
	public void okRefusesBlankFieldsAndRadiosCancelAndPrivacyLinkWork() {
		operator().put("features", "VOIP,CALLTHROUGH,AUTO_PROVISION");
		operator().put("did_auth", "2");
		// Stored values are seeded so the test can check that refused saves leave "pass"
		// unchanged.
		prefs().edit().putString("PIN", "1").putString("pass", "2").commit();
		open();
		assertEquals(View.VISIBLE, options.findViewById(R.id.passbar).getVisibility());
		field(R.id.password).setText("");
		press("OK");
		assertEquals(options.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
		field(R.id.password).setText("secret1");
		field(R.id.callThrough_pass).setText("");
		press("OK");
		assertEquals(options.getString(R.string.blank_pin_pass_alert), ShadowToast.getTextOfLatestToast());
		assertEquals("2", prefs().getString("pass", ""));

		options.findViewById(R.id.always_ask_yes).performClick();
		// The preference stores the checked radio button's view id itself, not a position.
		assertEquals(R.id.always_ask_yes, prefs().getInt("alwaysask", 0));
		// Choosing yes hides the wi-fi bar.
		assertEquals(View.GONE, options.findViewById(R.id.wifionbar).getVisibility());

		TextView privacy = (TextView) options.findViewById(R.id.privacyTV);
		((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
		Intent page = DialerTestKit.nextStarted(Intent.ACTION_VIEW);
		assertEquals("http://localhost/billing/7788/privacy-policy.html", page.getDataString());

		press(options.getString(R.string.cancel));
		assertEquals(2, harness.tabs().getCurrentTab());
	}

	@Test
	public void onFirstLaunchTheSettingsTabGoesBackToTheDialpadInsteadOfClosing() {
		// Removing the key restores first-launch behaviour: both Cancel and OK return to tab 2
		// without finishing Options or the root, and OK records that the first launch is done.
		prefs().edit().remove("first_launch").commit();
		operator().put("features", "VOIP,SMS");
		open();
		press(options.getString(R.string.cancel));
		assertEquals(2, harness.tabs().getCurrentTab());
		options = (Options) harness.showTab(3);
		press("OK");
		assertEquals(2, harness.tabs().getCurrentTab());
		assertTrue(!options.isFinishing() && !harness.root.isFinishing());
		assertTrue(!prefs().getBoolean("first_launch", true));
	}

	@Test
	public void changePasswordTextOpensTheScreenThatSavesTheNewPassword() {
		operator().put("features", "VOIP,AUTO_PROVISION");
		open();
		options.findViewById(R.id.change_pass_text).performClick();
		Intent intent = DialerTestKit.nextStarted(SettingsChangeActivity.class);
		// The screen is built from the intent the text click launched.
		ActivityController<SettingsChangeActivity> controller = Robolectric.buildActivity(SettingsChangeActivity.class, intent).setup();
		SettingsChangeActivity change = controller.get();
		assertEquals("15550001", ((TextView) change.findViewById(R.id.registered_number)).getText().toString());
		((EditText) change.findViewById(R.id.cur_pass)).setText("secret1");
		((EditText) change.findViewById(R.id.new_pass)).setText("newpass");
		((EditText) change.findViewById(R.id.retype_pass)).setText("newpass");
		change.findViewById(R.id.save_button).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("newpass", prefs().getString("password", ""));
		assertTrue(change.isFinishing());
		controller.destroy();
	}

	@Test
	public void changePasswordChecksEachFieldAndClearsThemOnError() {
		prefs().edit().putString("username", "15550001").putString("password", "secret1").commit();
		// Built without an intent, so the screen works only from the username and password written
		// to the preferences just above.
		ActivityController<SettingsChangeActivity> controller = Robolectric.buildActivity(SettingsChangeActivity.class).setup();
		SettingsChangeActivity change = controller.get();
		// Each row holds current, new and retyped password plus the expected message's string
		// resource name; each row breaks one rule, so the second row, with a wrong current
		// password but matching new ones, must give current_password_does_not_match.
		String[][] cases = { { "", "a", "a", "current_password_can_not_be_empty" },
				{ "wrong", "a", "a", "current_password_does_not_match" },
				{ "secret1", "", "a", "new_password_can_not_be_empty" },
				{ "secret1", "a", "", "please_retype_new_password" },
				{ "secret1", "a", "b", "password_do_not_match" } };
		for (String[] c : cases) {
			((EditText) change.findViewById(R.id.cur_pass)).setText(c[0]);
			((EditText) change.findViewById(R.id.new_pass)).setText(c[1]);
			((EditText) change.findViewById(R.id.retype_pass)).setText(c[2]);
			change.findViewById(R.id.save_button).performClick();
			// The resource name is turned into an id at run time so the cases can be kept as plain
			// strings.
			int message = change.getResources().getIdentifier(c[3], "string", change.getPackageName());
			assertEquals(change.getString(message), ShadowToast.getTextOfLatestToast());
			// After every error the current and retyped fields are emptied; the new-password field
			// is not checked.
			assertEquals("", ((EditText) change.findViewById(R.id.cur_pass)).getText().toString());
			assertEquals("", ((EditText) change.findViewById(R.id.retype_pass)).getText().toString());
		}
		// None of the refused saves changed the stored password.
		assertEquals("secret1", prefs().getString("password", ""));
		change.findViewById(R.id.cancel_button).performClick();
		assertTrue(change.isFinishing());
		controller.destroy();
	}
}
