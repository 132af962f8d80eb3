/*
 * Robolectric tests of the invite screen, run against the contacts that setUp seeds through
 * PhoneContacts before each test. start builds InviteFriendsActivity and waits until its list
 * holds both contacts; row, openDialog and findEdit then reach a contact's row, the invite dialog
 * and the dialog's text field. One test reaches the screen from the More grid and checks that a
 * ticked contact's number goes out as an SMS through the harness's operator switch. The other
 * checks which number the field shows after ticks and unticks, and that e-mail starts a send
 * intent only once an address is typed.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.idle;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** More → Invite: the phone's contacts with check boxes, and the invitation by SMS or e-mail. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	private AppHarness harness;
	private ActivityController<InviteFriendsActivity> controller;
	private InviteFriendsActivity invite;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		PhoneContacts.install();
		PhoneContacts.add("Ann", "+1 555-0002");
		PhoneContacts.add("Bob", "+44 20 7946 0000");
	}

	@After
	public void tearDown() {
		// controller stays null when a test ends before start is called, so only a built activity
		// is taken through pause, stop and destroy.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		harness.stop();
	}

	private void start(Intent intent) {
		controller = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup();
		invite = controller.get();
		// Rows are read only after the adapter exists and counts both seeded contacts; asserting
		// earlier could read an empty or partial list.
		waitUntil("contacts", () -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
	}

	private ListView list() {
		// The list is taken as the container's first child rather than by its own id, so the
		// layout must keep the ListView at index 0.
		return (ListView) ((ViewGroup) invite.findViewById(R.id.invite_list_container)).getChildAt(0);
	}

	/** The row of the friend at this position, as the list shows it. */
	private View row(int position) {
		// A null convert view asks the adapter for a fresh row each call, so a row fetched before
		// a change is not refreshed by it.
		return list().getAdapter().getView(position, null, list());
	}

	private AlertDialog openDialog() {
		invite.findViewById(R.id.invite_button).performClick();
		// idle runs the click's posted work first; without it the latest dialog could still be an
		// earlier one or null.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null if the tree holds
	 * none, so the dialog's field is found without knowing its id.
	 */
	private static EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEdit(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void tickedFriendGetsTheInvitationBySmsThroughTheSwitch() {
		harness.launchRegistered("15550001", "secret1");
		MorePageActivity more = (MorePageActivity) harness.showTab(4);
		GridView grid = (GridView) more.findViewById(R.id.more_menu_list);
		// Each grid item is built and matched by its label text; there is no break, so every item
		// labelled Invite gets its icon clicked.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if ("Invite".contentEquals(((TextView) item.findViewById(R.id.menu_icon_text)).getText())) {
				item.findViewById(R.id.menu_icon).performClick();
			}
		}
		// The activity is built from the intent the menu click launched, so it starts with the
		// same extras as a real launch.
		start(DialerTestKit.nextStarted(InviteFriendsActivity.class));
		View ann = row(0);
		assertEquals("Ann", ((TextView) ann.findViewById(R.id.invite_name)).getText().toString());
		ann.findViewById(R.id.invite_check).performClick();
		AlertDialog dialog = openDialog();
		assertEquals("+1 555-0002", findEdit(dialog.getWindow().getDecorView()).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("invitation SMS", () -> harness.operatorSwitch.smsLog.size() == 1);
		// A logged SMS holds the sender account, the destination and the body; the destination is
		// the ticked number in digits only, so "+1 555-0002" arrives as "15550002".
		assertArrayEquals(new String[] { "15550001", "15550002", invite.getString(R.string.sms_content) },
				harness.operatorSwitch.smsLog.get(0));
	}

	@Test
	public void lastTickedFriendFillsTheFieldAndEmailGoesToTheMailApp() {
		start(new Intent());
		// Tick the second contact, then tick and untick the first; the field then shows the second
		// contact's number, the only one still ticked.
		row(1).findViewById(R.id.invite_check).performClick();
		View ann = row(0);
		ann.findViewById(R.id.invite_check).performClick();
		ann.findViewById(R.id.invite_check).performClick();
		AlertDialog dialog = openDialog();
		EditText field = findEdit(dialog.getWindow().getDecorView());
		assertEquals("+44 20 7946 0000", field.getText().toString());
		// The negative button closes the dialog without sending anything.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		// A second click on the same check box unticks it, so with nothing ticked the dialog opens
		// with an empty field.
		row(1).findViewById(R.id.invite_check).performClick();
		dialog = openDialog();
		field = findEdit(dialog.getWindow().getDecorView());
		assertEquals("", field.getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// Pressing the e-mail button with the field empty starts no ACTION_SEND intent.
		assertNull(DialerTestKit.nextStarted(Intent.ACTION_SEND));
		field.setText("ann@example.com");
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent mail = DialerTestKit.nextStarted(Intent.ACTION_SEND);
		assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(invite.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The dialog is shown again after a send: it starts with the friend ticked since.
		row(0).findViewById(R.id.invite_check).performClick();
		assertEquals("+1 555-0002", findEdit(openDialog().getWindow().getDecorView()).getText().toString());
	}
}
