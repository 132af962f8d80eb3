/*
 * Exercises the SMS screens: composing to one or more recipients, having no gateway, the history
 * list opened from More with its paging and select-and-delete, and a conversation thread with
 * reply and deletes. Sent messages reach the switch's SMS gateway, whose smsLog keeps each one as
 * sender, recipient and text. Stored messages live in the sms table of TopUpDatabase, which some
 * tests fill directly before launch. Screens are built from the intents the app started and
 * collected in opened, and tearDown destroys those still alive before stopping the harness.
 */
package com.elvalio.itelmobiledialer.sms;

import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static com.elvalio.itelmobiledialer.AppHarness.texts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.phonebook.Lists;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import database.TopUpDatabase;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	private AppHarness h;
	/**
	 * Every controller a test builds, so tearDown can shut them all down.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		PhoneContacts.install();
		h = new AppHarness();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : opened) {
			// Activities already destroyed are skipped.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		h.stop();
	}

	private static TopUpDatabase db() {
		return TopUpDatabase.getInstance(AppHarness.app());
	}

	private <T extends Activity> T open(Class<T> type) {
		// Takes the next started intent and asserts that it is for the expected screen before
		// building that screen.
		Intent intent = Lists.started();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		AppHarness.idle();
		return controller.get();
	}

	private SMSHistoryFragmentActivity historyFromMore() {
		Activity more = h.showTab(4);
		GridView menu = (GridView) more.findViewById(R.id.more_menu_list);
		// Lays the grid out at a height of 2000 so that child views exist; getChildAt returns
		// nothing before layout.
		Lists.layout(menu, 2000);
		assertTrue(texts(menu.getChildAt(0)).contains("SMS"));
		menu.getChildAt(0).findViewById(R.id.menu_icon).performClick();
		return open(SMSHistoryFragmentActivity.class);
	}

	/**
	 * Counts the stored messages for one number and type, with the number bound as an argument.
	 * Type 0 is the sent rows the tests insert and 1 the failed one, shown with the sms_failed
	 * icon.
	 */
	private static long rows(String number, int type) {
		return DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "sms", "number = ? AND type = " + type,
				new String[] {number});
	}

	@Test
	public void composeSendsToEachRecipientThroughTheGatewayAndStoresTheSms() {
		h.launchRegistered("15550001", "secret1");
		SMSHistoryFragmentActivity history = historyFromMore();
		history.findViewById(R.id.new_sms).performClick();
		NewSMSActivity compose = open(NewSMSActivity.class);
		((EditText) compose.findViewById(R.id.recipient_number)).setText("15550002");
		// Adding the typed number to the recipients frees the field for a second one, so two
		// messages go out.
		compose.findViewById(R.id.add_contact).performClick();
		((EditText) compose.findViewById(R.id.recipient_number)).setText("15550003");
		((EditText) compose.findViewById(R.id.message_body)).setText("Hello :-)");
		compose.findViewById(R.id.send_sms).performClick();
		// The screen finishes as soon as Send is pressed; delivery and storage happen later, hence
		// the polling below.
		assertTrue(compose.isFinishing());
		waitUntil("both SMS at the gateway", () -> h.operatorSwitch.smsLog.size() == 2);
		// The sender is the registered user, 15550001.
		assertEquals("[15550001, 15550002, Hello :-)]", Arrays.toString(h.operatorSwitch.smsLog.get(0)));
		assertEquals("15550003", h.operatorSwitch.smsLog.get(1)[1]);
		waitUntil("stored as sent", () -> rows("15550002", 0) == 1 && rows("15550003", 0) == 1);
		ListView list = (ListView) history.findViewById(R.id.sms_history);
		waitUntil("history rows", () -> Lists.count(list) == 2);
	}

	@Test
	public void composeWithoutRecipientSaysNoNumberThenTakesOnePickedFromContacts() {
		PhoneContacts.add("Bob", "+1 555 0002");
		h.launchRegistered("15550001", "secret1");
		// Opened directly without an intent, so the screen starts with no recipient.
		opened.add(Robolectric.buildActivity(NewSMSActivity.class).setup());
		NewSMSActivity compose = (NewSMSActivity) opened.get(0).get();
		((EditText) compose.findViewById(R.id.message_body)).setText("Hello");
		compose.findViewById(R.id.send_sms).performClick();
		assertEquals(AppHarness.app().getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
		assertFalse(compose.isFinishing());
		compose.findViewById(R.id.add_contact).performClick();
		Intent pick = shadowOf(compose).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns a phone row with id 1 as the picked contact; Bob is the only contact added.
		shadowOf(compose).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 1)));
		assertEquals(List.of("Bob"), texts(compose.findViewById(R.id.numbers)).subList(0, 1));
		compose.findViewById(R.id.send_sms).performClick();
		waitUntil("SMS at the gateway", () -> h.operatorSwitch.smsLog.size() == 1);
		// The contact's "+1 555 0002" goes out as 15550002.
		assertEquals("15550002", h.operatorSwitch.smsLog.get(0)[1]);
	}

	@Test
	public void smsFromAContactSaysMissingWithoutGateway() {
		h.launchRegistered("15550001", "secret1");
		// A gateway on port 0 counts as missing, so the startsms request opens no screen and shows
		// a toast instead.
		SIPProvider.smsGateway = new InetSocketAddress(0);
		LocalBroadcastManager.getInstance(AppHarness.app()).sendBroadcast(
				new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startsms", "15550002"));
		assertNull(Lists.started());
		assertEquals(AppHarness.app().getString(R.string.sms_missing_prompt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyShowsOneRowPerNumberWithItsLastTextAndTheHeader() throws Exception {
		// The short sleeps keep the inserts apart in time, so "second" is the newest text for
		// 15550002 and its row comes first.
		db().insertSms("15550002", "first", 0);
		Thread.sleep(5);
		db().insertSms("15550003", "failed one", 1);
		Thread.sleep(5);
		db().insertSms("15550002", "second", 0);
		h.launchRegistered("15550001", "secret1");
		SMSHistoryFragmentActivity history = historyFromMore();
		ListView list = (ListView) history.findViewById(R.id.sms_history);
		// Three stored messages give two rows, one per number.
		waitUntil("rows", () -> Lists.count(list) == 2);
		Lists.layout(list, 5000);
		List<String> first = texts(list.getChildAt(0));
		assertTrue(first.toString(), first.contains("second") && first.contains("15550002"));
		assertTrue(texts(list.getChildAt(1)).contains("failed one"));
		assertEquals(R.drawable.sms_failed,
				shadowOf(list.getChildAt(1).findViewById(R.id.pcl_type).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.active,
				shadowOf(history.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId());
		waitUntil("balance", () -> screenTexts(history).toString().contains("12.50"));
	}

	@Test
	public void historyLoadsFiftyMoreAtTheEnd() {
		for (int i = 0; i < 60; i++) {
			// Sixty distinct numbers, 16661000 to 16661059, give sixty history rows.
			db().insertSms("1666" + (1000 + i), "text " + i, 0);
		}
		h.launchRegistered("15550001", "secret1");
		SMSHistoryFragmentActivity history = historyFromMore();
		ListView list = (ListView) history.findViewById(R.id.sms_history);
		waitUntil("first page", () -> Lists.count(list) == 50);
		// Selecting the last loaded row and laying out reaches the list's end, which loads the
		// next page; only 10 remain, so the count reaches 60.
		list.setSelection(49);
		Lists.layout(list, 5000);
		waitUntil("second page", () -> Lists.count(list) == 60);
	}

	@Test
	public void selectModeDeletesByNumberOrAll() {
		db().insertSms("15550002", "a", 0);
		db().insertSms("15550003", "b", 0);
		db().insertSms("15550004", "c", 0);
		h.launchRegistered("15550001", "secret1");
		SMSHistoryFragmentActivity history = historyFromMore();
		ListView list = (ListView) history.findViewById(R.id.sms_history);
		waitUntil("rows", () -> Lists.count(list) == 3);
		history.findViewById(R.id.delete_sms_log).performClick();
		Lists.layout(list, 5000);
		// Ticks the first row; take_action then deletes every message for that number.
		list.getChildAt(0).findViewById(R.id.item_select).performClick();
		history.findViewById(R.id.take_action).performClick();
		waitUntil("two numbers left", () -> Lists.count(list) == 2);
		// The total of 2 across the three numbers proves that exactly one number's message was
		// removed.
		assertEquals(2L, rows("15550002", 0) + rows("15550003", 0) + rows("15550004", 0));
		history.findViewById(R.id.delete_sms_log).performClick();
		history.findViewById(R.id.edit_option_select_all).performClick();
		history.findViewById(R.id.take_action).performClick();
		waitUntil("empty", () -> Lists.count(list) == 0);
	}

	@Test
	public void conversationListsRepliesAndDeletesMessagesAndTheThread() throws Exception {
		PhoneContacts.add("Bob", "15550002");
		db().insertSms("15550002", "one", 0);
		Thread.sleep(5);
		db().insertSms("15550002", "two", 0);
		h.launchRegistered("15550001", "secret1");
		SMSHistoryFragmentActivity history = historyFromMore();
		ListView list = (ListView) history.findViewById(R.id.sms_history);
		waitUntil("row", () -> Lists.count(list) == 1);
		Lists.layout(list, 5000);
		list.getChildAt(0).performClick();
		ShowSMSDetailsActivity thread = open(ShowSMSDetailsActivity.class);
		// The thread shows the contact's name, Bob, for the number.
		assertTrue(screenTexts(thread).toString(), screenTexts(thread).contains("Bob"));
		ListView messages = (ListView) thread.findViewById(R.id.sms_list);
		waitUntil("messages", () -> Lists.count(messages) == 2);

		thread.findViewById(R.id.button_emoticon).performClick();
		assertEquals(View.VISIBLE, thread.findViewById(R.id.emo_pad).getVisibility());
		((EditText) thread.findViewById(R.id.sms_message_text)).setText("three");
		thread.findViewById(R.id.send_sms).performClick();
		// Sending hides the emoticon pad that was opened just before.
		assertEquals(View.GONE, thread.findViewById(R.id.emo_pad).getVisibility());
		waitUntil("reply at the gateway", () -> h.operatorSwitch.smsLog.size() == 1);
		// Index 2 of a gateway entry is the message text.
		assertEquals("three", h.operatorSwitch.smsLog.get(0)[2]);
		waitUntil("reply listed", () -> Lists.count(messages) == 3);

		Lists.layout(messages, 5000);
		// A long press on the first message, "one", then item 0 of the dialog deletes that
		// message.
		messages.getChildAt(0).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitUntil("one deleted", () -> Lists.count(messages) == 2);
		assertFalse(texts(messages).contains("one"));

		// Deleting the thread closes the screen and leaves the history list empty.
		thread.findViewById(R.id.delete_sms_thread).performClick();
		assertTrue(thread.isFinishing());
		waitUntil("thread gone", () -> Lists.count(list) == 0);
	}
}
