/*
 * Drives the call history tab end to end: each test writes call rows straight into the app's
 * database, launches a registered user through the harness and reads the history list back as row
 * texts. Calls carry a type code, 0 to 3 here; the tests show types 0 to 2 on the VoIP page and
 * type 3 only on the call-through page. Adding CALLTHROUGH to the operator's features gives the
 * history its three pages, and the tests cover ordering, paging, filtering, tapping through to the
 * dialpad and both delete modes. The harness is stopped after every test.
 */
package com.elvalio.itelmobiledialer.calllog;

import static com.elvalio.itelmobiledialer.AppHarness.texts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.phonebook.Lists;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import database.CallInfo;
import database.TopUpDatabase;
import stubs.OperatorSwitch;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	/**
	 * One day in milliseconds, used to date a call into yesterday's header.
	 */
	private static final long DAY = 86400000L;
	private AppHarness h;

	@Before
	public void setUp() throws Exception {
		PhoneContacts.install();
		h = new AppHarness();
	}

	@After
	public void tearDown() {
		// Runs even after a failed assertion, so the service has unregistered and the switch is
		// closed before the next test builds its own.
		h.stop();
	}

	/**
	 * Stores one call directly, with no real call made; date is epoch milliseconds and durationMs
	 * is shown later as minutes and seconds, so 65000 reads "01m:05s" and 5000 reads "05s".
	 */
	static void call(String number, int type, long date, long durationMs) {
		CallInfo call = new CallInfo();
		call.number = number;
		call.type = type;
		call.timestamp = date;
		call.duration = durationMs;
		call.minInSec = 60;
		TopUpDatabase.getInstance(AppHarness.app()).insertCallLog(call);
	}

	/**
	 * With threePages the default operator's feature list gains CALLTHROUGH; the history is tab 0
	 * of the root.
	 */
	private CallLogActivity history(boolean threePages) {
		if (threePages) {
			// This must come before launchRegistered below, which is where the app first connects
			// to the switch.
			h.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("features", "VOIP,IM,SMS,CALLTHROUGH");
		}
		h.launchRegistered("15550001", "secret1");
		return (CallLogActivity) h.showTab(0);
	}

	/**
	 * Returns null while the page has no view yet, for example before its pager tab has been laid
	 * out, so the waits can poll a page that is not built.
	 */
	static ListView list(Fragment page) {
		return page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.list_call_logs);
	}

	static int count(Fragment page) {
		return Lists.count(list(page));
	}

	/**
	 * The list is laid out with a large size first so that row i has a child view to return; a
	 * ListView only builds views for the rows it has room for.
	 */
	static View rowView(Fragment page, int i) {
		Lists.layout(list(page), 20000);
		return list(page).getChildAt(i);
	}

	@Test
	public void historyShowsCallsNewestFirstUnderDayHeadersWithContactNamePhotoTypeAndDuration() throws Exception {
		long contact = PhoneContacts.add("Alice Smith", "15550101");
		PhoneContacts.photo(contact);
		long now = System.currentTimeMillis();
		call("15550101", 0, now - DAY, 65000);
		call("15550202", 1, now - 60000, 5000);
		call("15550303", 2, now, 0);
		CallLogActivity history = history(false);
		// Contact names can arrive after the rows, so the test waits a second time for Alice's
		// name on the oldest row.
		waitUntil("three rows", () -> count(history.allCallFragment) == 3);
		waitUntil("names", () -> Lists.rows(list(history.allCallFragment)).get(2).contains("Alice Smith"));
		List<List<String>> rows = Lists.rows(list(history.allCallFragment));
		assertEquals("Today", rows.get(0).get(0));
		assertEquals("15550303", rows.get(0).get(1));
		// 15550303 matches no contact, so its row shows "Unknown" in place of a name.
		assertEquals("Unknown", rows.get(0).get(2));
		assertEquals("15550202", rows.get(1).get(0));
		assertTrue(rows.get(1).toString(), rows.get(1).contains("Duration: 05s"));
		assertEquals("Yesterday", rows.get(2).get(0));
		assertTrue(rows.get(2).toString(), rows.get(2).contains("Duration: 01m:05s"));
		// Row 2 is Alice's type 0 call: its type image is the platform's outgoing call icon and
		// her photo shows as a bitmap, while row 0's unknown number gets the placeholder picture.
		View outgoing = rowView(history.allCallFragment, 2);
		assertEquals(android.R.drawable.sym_call_outgoing,
				shadowOf(outgoing.findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId());
		assertTrue(((ImageView) outgoing.findViewById(R.id.contact_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.pic_phonebook_no_image, shadowOf(((ImageView) list(history.allCallFragment)
				.getChildAt(0).findViewById(R.id.contact_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void reachingTheEndLoadsFiftyMore() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 60; i++) {
			call("1555" + (1000 + i), 0, now - i * 1000, 1000);
		}
		CallLogActivity history = history(false);
		waitUntil("first page", () -> count(history.allCallFragment) == 50);
		ListView list = list(history.allCallFragment);
		list.setSelection(49);
		Lists.layout(list, 1000);
		waitUntil("second page", () -> count(history.allCallFragment) == 60);
	}

	@Test
	public void eachPageShowsItsOwnCalls() {
		long now = System.currentTimeMillis();
		call("15550100", 0, now, 1000);
		call("15550101", 1, now, 1000);
		call("15550102", 2, now, 0);
		call("15550103", 3, now, 7);
		CallLogActivity history = history(true);
		assertEquals(View.VISIBLE, history.findViewById(R.id.calllog_tabs).getVisibility());
		waitUntil("all page", () -> count(history.allCallFragment) == 4);
		history.findViewById(R.id.access_number_tab).performClick();
		// A page tab click only moves the pager; the pager is laid out so the chosen page builds
		// its view and list.
		Lists.layout(history.viewPager, 2000);
		waitUntil("call-through page", () -> count(history.accessNumberFragment) == 1);
		assertTrue(Lists.rows(list(history.accessNumberFragment)).get(0).contains("15550103"));
		// The call-through page sits at pager index 2.
		assertEquals(2, history.viewPager.getCurrentItem());
		history.findViewById(R.id.voip_call_tab).performClick();
		Lists.layout(history.viewPager, 2000);
		waitUntil("VoIP page", () -> count(history.voipFragment) == 3);
		assertTrue(Lists.rows(list(history.voipFragment)).toString().indexOf("15550103") < 0);
	}

	@Test
	public void tappingARowOfTheAllOrVoipPagePutsItsNumberOnTheDialpad() {
		call("15550777", 0, System.currentTimeMillis(), 1000);
		CallLogActivity history = history(true);
		waitUntil("row", () -> count(history.allCallFragment) == 1);
		rowView(history.allCallFragment, 0).findViewById(R.id.log_item).performClick();
		AppHarness.idle();
		assertEquals(2, h.tabs().getCurrentTab());
		assertTrue(texts(h.root.getCurrentActivity().findViewById(R.id.number)).contains("15550777"));
		h.showTab(0);
		history.findViewById(R.id.voip_call_tab).performClick();
		Lists.layout(history.viewPager, 2000);
		waitUntil("VoIP row", () -> count(history.voipFragment) == 1);
		((ITelMobileDialerGUI) h.showTab(2)).setNumber("");
		h.showTab(0);
		rowView(history.voipFragment, 0).findViewById(R.id.log_item).performClick();
		AppHarness.idle();
		assertEquals(2, h.tabs().getCurrentTab());
		assertTrue(texts(h.root.getCurrentActivity().findViewById(R.id.number)).contains("15550777"));
	}

	@Test
	public void longPressDeletesOneRow() {
		long now = System.currentTimeMillis();
		call("15550001", 0, now, 1000);
		call("15550002", 0, now - 1000, 1000);
		CallLogActivity history = history(false);
		waitUntil("rows", () -> count(history.allCallFragment) == 2);
		rowView(history.allCallFragment, 0).findViewById(R.id.log_item).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitUntil("one row left", () -> count(history.allCallFragment) == 1);
		assertTrue(Lists.rows(list(history.allCallFragment)).get(0).contains("15550002"));
	}

	@Test
	public void selectModeDeletesTheCheckedRowsOrAllAndNothingWhenNoneIsChecked() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			call("1555000" + i, 0, now - i * 1000, 1000);
		}
		CallLogActivity history = history(false);
		waitUntil("rows", () -> count(history.allCallFragment) == 3);
		View page = history.allCallFragment.getView();
		history.findViewById(R.id.delete_call_log).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.select_all_header).getVisibility());
		page.findViewById(R.id.take_action).performClick();
		AppHarness.idle();
		assertEquals(3, count(history.allCallFragment));

		history.findViewById(R.id.delete_call_log).performClick();
		rowView(history.allCallFragment, 1).findViewById(R.id.item_select).performClick();
		page.findViewById(R.id.take_action).performClick();
		waitUntil("two rows left", () -> count(history.allCallFragment) == 2);
		assertTrue(Lists.rows(list(history.allCallFragment)).toString().indexOf("15550001") < 0);

		history.findViewById(R.id.delete_call_log).performClick();
		page.findViewById(R.id.edit_option_select_all).performClick();
		page.findViewById(R.id.take_action).performClick();
		waitUntil("empty", () -> count(history.allCallFragment) == 0);
		assertEquals(View.GONE, page.findViewById(R.id.select_all_header).getVisibility());
	}

	@Test
	public void rowsCheckedBeforeLeavingSelectModeAreNotDeletedLater() {
		long now = System.currentTimeMillis();
		call("15550100", 0, now, 1000);
		call("15550101", 3, now - 1000, 7);
		call("15550102", 3, now - 2000, 7);
		CallLogActivity history = history(true);
		waitUntil("all page", () -> count(history.allCallFragment) == 3);
		checkLeaveAndDelete(history, history.allCallFragment);
		history.findViewById(R.id.access_number_tab).performClick();
		Lists.layout(history.viewPager, 2000);
		waitUntil("call-through page", () -> count(history.accessNumberFragment) == 2);
		checkLeaveAndDelete(history, history.accessNumberFragment);
	}

	private static void checkLeaveAndDelete(CallLogActivity history, Fragment page) {
		history.findViewById(R.id.delete_call_log).performClick();
		rowView(page, 1).findViewById(R.id.item_select).performClick();
		// The first click leaves select mode and the second enters it again, this time with no row
		// checked.
		history.findViewById(R.id.delete_call_log).performClick();
		history.findViewById(R.id.delete_call_log).performClick();
		page.getView().findViewById(R.id.take_action).performClick();
		// getCallLogs(100) counts calls of every type, so this proves nothing was deleted on any
		// page.
		assertEquals(3, TopUpDatabase.getInstance(AppHarness.app()).getCallLogs(100).getCount());
	}

	@Test
	public void selectAllOnAFilteredPageDeletesThatPagesCallsOnly() {
		long now = System.currentTimeMillis();
		call("15550100", 0, now, 1000);
		call("15550101", 1, now - 1000, 1000);
		call("15550102", 3, now - 2000, 7);
		call("15550103", 3, now - 3000, 7);
		CallLogActivity history = history(true);
		waitUntil("all page", () -> count(history.allCallFragment) == 4);
		selectAllAndDelete(history, R.id.access_number_tab, history.accessNumberFragment, 2);
		history.findViewById(R.id.all_tab).performClick();
		Lists.layout(history.viewPager, 2000);
		waitUntil("VoIP calls left", () -> count(history.allCallFragment) == 2);
		assertTrue(Lists.rows(list(history.allCallFragment)).toString().indexOf("15550102") < 0);

		// Stored while the history is open; the last test shows such a call reaching the open
		// pages.
		call("15550104", 3, now - 4000, 7);
		selectAllAndDelete(history, R.id.voip_call_tab, history.voipFragment, 2);
		history.findViewById(R.id.all_tab).performClick();
		Lists.layout(history.viewPager, 2000);
		waitUntil("the call-through call left", () -> count(history.allCallFragment) == 1);
		assertTrue(Lists.rows(list(history.allCallFragment)).get(0).contains("15550104"));
	}

	private static void selectAllAndDelete(CallLogActivity history, int tab, Fragment page, int rows) {
		history.findViewById(tab).performClick();
		Lists.layout(history.viewPager, 2000);
		waitUntil("page rows", () -> count(page) == rows);
		history.findViewById(R.id.delete_call_log).performClick();
		page.getView().findViewById(R.id.edit_option_select_all).performClick();
		page.getView().findViewById(R.id.take_action).performClick();
		waitUntil("page emptied", () -> count(page) == 0);
	}

	@Test
	public void aCallStoredWhileTheHistoryIsOpenShowsAtOnce() {
		CallLogActivity history = history(true);
		waitUntil("empty list", () -> count(history.allCallFragment) == 0);
		// The call-through page is opened first, so its list already exists when the call is
		// stored.
		history.findViewById(R.id.access_number_tab).performClick();
		Lists.layout(history.viewPager, 2000);
		waitUntil("empty call-through page", () -> count(history.accessNumberFragment) == 0);
		call("15550999", 3, System.currentTimeMillis(), 3);
		waitUntil("new row", () -> count(history.allCallFragment) == 1);
		waitUntil("call-through page", () -> count(history.accessNumberFragment) == 1);
	}
}
