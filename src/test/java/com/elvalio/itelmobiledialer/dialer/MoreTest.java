/*
 * Tests of the More tab's menu grid, the About screen it opens and the update dialog, all driven
 * through AppHarness against the operator switch stub. Each test fills the switch's map for
 * operator "7788" (features, version and similar entries) before open or launch is called, and
 * those entries decide which grid items appear and whether an update is offered. open registers
 * and shows tab 4; labels, item and tap read the grid through its adapter, and start builds
 * whichever activity the last tap launched. Every controller start builds is kept in opened so
 * tearDown can destroy it before stopping the harness.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.idle;
import static com.elvalio.itelmobiledialer.AppHarness.prefs;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab's grid, the About screen it opens, and the update dialog of RootActivity. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	private AppHarness harness;
	private MorePageActivity more;
	/**
	 * Filled only by start; tearDown walks it so no activity built here outlives its test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		harness.stop();
	}

	private void open() {
		harness.launchRegistered("15550001", "secret1");
		more = (MorePageActivity) harness.showTab(4);
	}

	private GridView grid() {
		return (GridView) more.findViewById(R.id.more_menu_list);
	}

	private List<String> labels() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			labels.add(((TextView) item(i).findViewById(R.id.menu_icon_text)).getText().toString());
		}
		return labels;
	}

	private View item(int position) {
		return grid().getAdapter().getView(position, null, grid());
	}

	/** Taps the icon of the item with this label. */
	private void tap(String label) {
		// The position comes from the label, so a tap does not depend on where the operator's
		// features put the item in the grid.
		item(labels().indexOf(label)).findViewById(R.id.menu_icon).performClick();
		// idle lets the click's posted work run, so a started intent or toast is recorded before
		// the test asserts on it.
		idle();
	}

	private <T extends android.app.Activity> T start(Class<T> type) {
		Intent intent = DialerTestKit.nextStarted(type);
		// A missing launch fails here with the class name instead of failing later inside
		// buildActivity.
		assertNotNull(type.getSimpleName() + " not started", intent);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	@Test
	public void gridShowsTheOperatorsItemsAndEachOpensItsScreen() {
		open();
		// With the switch's default features the grid shows nine items in this order, laid out in
		// three columns.
		assertEquals("[SMS, Invite, Top-up, IVR, Support, Voice mail, Rates, Settings, About]", labels().toString());
		assertEquals(3, grid().getNumColumns());
		tap("SMS");
		assertNotNull(DialerTestKit.nextStarted(SMSHistoryFragmentActivity.class));
		tap("Invite");
		assertNotNull(DialerTestKit.nextStarted(InviteFriendsActivity.class));
		tap("Rates");
		assertNotNull(DialerTestKit.nextStarted(RateActivity.class));
		tap("Settings");
		assertNotNull(DialerTestKit.nextStarted(Options.class));
		tap("About");
		assertNotNull(DialerTestKit.nextStarted(AboutActivity.class));
		tap("Voice mail");
		// Voice mail opens no screen; it places a call, which shows up as an event in the switch's
		// log.
		waitUntil("voice mail call", () -> harness.operatorSwitch.events.stream().anyMatch(e -> e.startsWith("CALL 1002")));
	}

	@Test
	public void fewItemsTakeTwoColumnsAndUnregisteredItemsSayNotRegistered() {
		// A reduced feature list with empty support and voice-mail entries leaves three items; the
		// wrong password set below makes the switch refuse registration.
		harness.operatorSwitch.operator("7788").put("features", "VOIP,RATE");
		harness.operatorSwitch.operator("7788").put("ivr", "1");
		harness.operatorSwitch.operator("7788").put("support", "");
		harness.operatorSwitch.operator("7788").put("voicemail", "");
		prefs().edit().putString("op_code", "7788").putString("username", "15550001").putString("password", "wrong").commit();
		harness.launch();
		// Waiting for five tabs as well as the refusal ensures tab 4 exists before showTab is
		// called.
		waitUntil("refused registration", () -> harness.operatorSwitch.events.contains("REGISTER 15550001 forbidden")
				&& harness.tabs() != null && harness.tabs().getTabWidget().getTabCount() == 5);
		more = (MorePageActivity) harness.showTab(4);
		assertEquals("[Invite, Rates, About]", labels().toString());
		assertEquals(2, grid().getNumColumns());
		tap("Rates");
		// While unregistered, Rates only shows the not-registered toast and starts no activity.
		assertEquals(more.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
		assertNull(DialerTestKit.nextStarted(RateActivity.class));
		// Back on the More tab is reported as handled and switches to tab 2 instead of closing.
		assertTrue(more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, harness.tabs().getCurrentTab());
	}

	@Test
	@Config(qualifiers = "land")
	public void manyItemsInLandscapeTakeFourColumns() {
		harness.operatorSwitch.operator("7788").put("features", "VOIP,IM,SMS,TOPUP,VAS,RATE");
		harness.operatorSwitch.operator("7788").put("money_ip", "127.0.0.1");
		open();
		assertEquals(11, grid().getAdapter().getCount());
		assertEquals(4, grid().getNumColumns());
	}

	@Test
	public void aboutShowsVersionYearLinksAndBalanceAndFindsNoUpdate() {
		// The switch advertises 4.3.30 while About shows 4.3.31, an older version than the app's,
		// so the check later reports no update.
		harness.operatorSwitch.operator("7788").put("dialer_version", "4.3.30");
		open();
		tap("About");
		AboutActivity about = start(AboutActivity.class);
		assertEquals("Version 4.3.31", ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());
		assertEquals(about.getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR)),
				((TextView) about.findViewById(R.id.copyrightText)).getText().toString());
		// idle lets pending work finish before the balance text is read.
		idle();
		assertEquals("Balance: 12.50 USD", ((TextView) about.findViewById(R.id.info)).getText().toString());
		about.findViewById(R.id.facebookpagelink_button).performClick();
		assertEquals(about.getString(R.string.facebook_page_link), DialerTestKit.nextStarted(Intent.ACTION_VIEW).getDataString());
		about.findViewById(R.id.twitterpagelink_button).performClick();
		assertEquals(about.getString(R.string.twitter_page_link), DialerTestKit.nextStarted(Intent.ACTION_VIEW).getDataString());
		DialerTestKit.withText(about.getWindow().getDecorView(), about.getString(R.string.check_for_update)).performClick();
		assertEquals(about.getString(R.string.no_update_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerDialerVersionOffersTheUpdateAtStart() {
		harness.operatorSwitch.operator("7788").put("dialer_version", "4.4.0");
		harness.launchRegistered("15550001", "secret1");
		// A newer advertised version (4.4.0) shows the update dialog at launch with the
		// don't-ask-again button visible; the update button opens the update page and closes the
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dont_ask_again_button).getVisibility());
		dialog.findViewById(R.id.update_button).performClick();
		assertEquals("http://localhost/update", DialerTestKit.nextStarted(Intent.ACTION_VIEW).getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noUpdateOfferAtStartOnceTheUserSaidDontAskAgain() {
		harness.operatorSwitch.operator("7788").put("dialer_version", "4.4.0");
		prefs().edit().putBoolean("check_update_automatically", false).commit();
		harness.launchRegistered("15550001", "secret1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Passes when there is no dialog at all, or when the latest dialog is not the update
		// dialog.
		assertTrue(dialog == null || dialog.findViewById(R.id.update_button) == null);
	}

	@Test
	public void dontAskAgainIsSavedAndAboutStillOffersTheUpdate() {
		harness.operatorSwitch.operator("7788").put("dialer_version", "5.0.0");
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.dont_ask_again_button).performClick();
		// The preference is written as soon as don't-ask-again is clicked, before the dialog is
		// closed.
		assertFalse(prefs().getBoolean("check_update_automatically", true));
		dialog.findViewById(R.id.dont_update_button).performClick();
		assertFalse(dialog.isShowing());
		// Declining closes the dialog without opening any page.
		assertNull(DialerTestKit.nextStarted(Intent.ACTION_VIEW));

		tap("About");
		AboutActivity about = start(AboutActivity.class);
		DialerTestKit.withText(about.getWindow().getDecorView(), about.getString(R.string.check_for_update)).performClick();
		idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A manual check from About opens a new update dialog, this time without the
		// don't-ask-again button.
		assertTrue(again != dialog && again.isShowing());
		assertEquals(View.GONE, again.findViewById(R.id.dont_ask_again_button).getVisibility());
	}
}
