/*
 * Robolectric tests for instant messaging: the chat screen, the conversation list on the IM tab,
 * the unread badge and notification, multipart and file messages, and the offline queue. Messages
 * reach the app from a SipPeer that registers a second user on the switch stub, and from the
 * service's local "startims" broadcast; some tests instead seed rows straight into TopUpDatabase.
 * Two kinds of helpers read the screen back. rows and rowWith draw every adapter row, off-screen
 * ones included. deliveryIcon and the long-press test look only at list children that are
 * currently laid out. tearDown closes the chat controller, then the peer, then the harness.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import android.app.Activity;
import android.net.Uri;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;

import database.ChatMessage;
import database.TopUpDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.nio.file.Files;

import stubs.OperatorSwitch;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImsChatTest {

	private AppHarness h;
	/**
	 * Null unless launchWithPeer ran; with no peer, 15550002 is absent on the switch and sends to
	 * it fail.
	 */
	private SipPeer peer;
	/**
	 * The chat controller opened last, either by openChat or by the test itself; tearDown closes
	 * it.
	 */
	private ActivityController<SendMessageActivity> chat;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
	}

	@After
	public void tearDown() {
		if (chat != null) {
			chat.pause().stop().destroy();
		}
		if (peer != null) {
			peer.close();
		}
		h.stop();
	}

	private void launchWithPeer() throws Exception {
		// The app registers before the peer is created, so both users are online when a test
		// starts.
		h.launchRegistered("15550001", "secret1");
		peer = new SipPeer(h.operatorSwitch, "15550002", "secret2");
	}

	/** Opens the chat the way contact details do: the "startims" broadcast to the service. */
	private SendMessageActivity openChat(String number) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("startims", number);
		LocalBroadcastManager.getInstance(AppHarness.app()).sendBroadcast(intent);
		AppHarness.idle();
		// Takes the next started activity off the queue and fails unless it is the chat screen.
		Intent started = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), started.getComponent().getClassName());
		// Built from the started Intent, so the chat receives the number exactly as the service
		// passed it.
		chat = Robolectric.buildActivity(SendMessageActivity.class, started).setup();
		return chat.get();
	}

	@Test
	public void imTabShowsMessagesGroupsAndStatusPages() {
		h.launchRegistered("15550001", "secret1");
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		assertTrue(screenTexts(ims).containsAll(java.util.Arrays.asList("Messages", "Group messages", "Status")));
		ViewPager pager = (ViewPager) ims.findViewById(R.id.viewPager);
		ims.findViewById(R.id.status).performClick();
		AppHarness.idle();
		// Status is page 2 and group messages page 1 of the pager.
		assertEquals(2, pager.getCurrentItem());
		ims.findViewById(R.id.group_messages).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void sentMessageReachesTheOtherUserAndShowsDelivered() throws Exception {
		launchWithPeer();
		SendMessageActivity activity = openChat("15550002");
		((EditText) activity.findViewById(R.id.message_out)).setText("hello there");
		activity.findViewById(R.id.button_send).performClick();
		// Waits for a MESSAGE request to 15550002 and returns its text; the body comes last.
		String got = peer.await("MESSAGE sip:15550002@");
		assertTrue(got, got.endsWith("hello there"));
		waitUntil("delivered row", () -> deliveryIcon(activity, "hello there") == R.drawable.ims_sending_success);
	}

	@Test
	public void messageToAnAbsentUserShowsFailed() throws Exception {
		// No peer is created here, so the message cannot be delivered and the row must end up
		// marked failed.
		h.launchRegistered("15550001", "secret1");
		SendMessageActivity activity = openChat("15550002");
		((EditText) activity.findViewById(R.id.message_out)).setText("anyone?");
		activity.findViewById(R.id.button_send).performClick();
		waitUntil("failed row", () -> deliveryIcon(activity, "anyone?") == R.drawable.ims_sending_failed);
	}

	@Test
	public void longTextGoesInPartsThatArriveAsOneRow() throws Exception {
		launchWithPeer();
		SendMessageActivity activity = openChat("15550002");
		// 430 letters plus "END" make 433 characters. The first part carries 425 of them, so the
		// second holds the last 5 letters and END, which is 8 characters.
		String text = new String(new char[430]).replace('\0', 'a') + "END";
		((EditText) activity.findViewById(R.id.message_out)).setText(text);
		activity.findViewById(R.id.button_send).performClick();
		String second = peer.await("X-iTelMultiPartIM: 2/2");
		assertTrue(second, second.endsWith("aaaaEND"));
		assertTrue(peer.await("X-iTelMultiPartIM: 1/2").contains("Content-Length: 425\r\n"));
		// the same two parts sent to the app are joined into one row
		String stamp = "Timestamp: " + System.currentTimeMillis() + "\r\n";
		peer.message("15550001", stamp + "X-iTelMultiPartIM: 1/2\r\n", "first half ");
		peer.message("15550001", stamp + "X-iTelMultiPartIM: 2/2\r\n", "second half");
		waitUntil("joined row", () -> screenTexts(activity).contains("first half second half"));
	}

	@Test
	public void receivedMessageShowsWithUnreadCountUntilTheChatOpens() throws Exception {
		launchWithPeer();
		peer.message("15550001", "", "hi app");
		// The IM tab badge must show exactly one unread message before the tab is opened.
		waitUntil("im badge", () -> "1".equals(badge().getText().toString()) && badge().getVisibility() == View.VISIBLE);
		NotificationManager nm = (NotificationManager) h.service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		View list = ims.messagesFragment.getView();
		// The list row must show the text, the sender and the unread count of 1.
		waitShows(list, "hi app", "15550002", "1");
		// Showing the IM tab has removed the message notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// Clicking the row starts the chat; the test then builds that activity itself from the
		// started Intent.
		list.findViewById(R.id.pcl_content).performClick();
		Intent started = shadowOf(ims).getNextStartedActivity();
		assertEquals("15550002", started.getStringExtra("number"));
		chat = Robolectric.buildActivity(SendMessageActivity.class, started).setup();
		waitUntil("chat shows it", () -> screenTexts(chat.get()).contains("hi app"));
		// Opening the chat sets the stored unread count back to 0 and hides the badge.
		assertEquals(0, TopUpDatabase.getInstance(ims).getUnreadCount("15550002"));
		assertEquals(View.GONE, badge().getVisibility());
	}

	private TextView badge() {
		// The badge is the R.id.notification view inside tab 3's indicator.
		return (TextView) h.tabs().getTabWidget().getChildTabViewAt(3).findViewById(R.id.notification);
	}

	@Test
	public void conversationListSearchesAndDeletesSelected() throws Exception {
		// The third user must exist on the switch before it can register below.
		h.operatorSwitch.addUser("15550003", "secret3", "1.00", "USD");
		launchWithPeer();
		SipPeer third = new SipPeer(h.operatorSwitch, "15550003", "secret3");
		peer.message("15550001", "", "lunch today");
		third.message("15550001", "", "meeting moved");
		// Closed right after sending, because the list only needs the message the app already
		// received.
		third.close();
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		View list = ims.messagesFragment.getView();
		ListView rows = (ListView) list.findViewById(R.id.ims_history);
		// One row per conversation: two senders give two rows.
		waitUntil("both rows", () -> rows.getAdapter().getCount() == 2);
		EditText search = (EditText) list.findViewById(R.id.searchText);
		search.setText("lunch");
		waitUntil("filtered", () -> rows.getAdapter().getCount() == 1);
		assertTrue(rowsText(rows), rows(rows).get(0).contains("lunch today"));
		search.setText("");
		waitUntil("both rows again", () -> rows.getAdapter().getCount() == 2);
		// Enters selection mode; the next test presses this twice to leave the mode and enter it
		// again.
		ims.findViewById(R.id.delete_ims_log).performClick();
		for (int i = 0; i < 2; i++) {
			// A fresh row view is built for each index, so the check must reach the adapter's
			// state and not only this view.
			View row = rows.getAdapter().getView(i, null, rows);
			if (AppHarness.texts(row).contains("meeting moved")) {
				((CheckBox) row.findViewById(R.id.item_select)).setChecked(true);
			}
		}
		// Deletes the checked conversations, so only the unchecked row must remain.
		list.findViewById(R.id.take_action).performClick();
		waitUntil("deleted", () -> rows.getAdapter().getCount() == 1);
		assertTrue(rowsText(rows), rows(rows).get(0).contains("lunch today"));
	}

	/** A stored conversation row: one-to-one when groupId is null. */
	private static void storeMessage(String number, String groupId, String text) {
		// Direction 1, status 200 and read 1 describe a received, delivered message that has been
		// read. callId is the text, so every call with a different text gives a different id.
		ChatMessage m = new ChatMessage();
		m.sender = number;
		m.content = text;
		m.timestamp = System.currentTimeMillis();
		m.direction = 1;
		m.status = 200;
		m.read = 1;
		m.callId = text;
		m.groupId = groupId;
		if (groupId == null) {
			TopUpDatabase.getInstance(AppHarness.app()).insertSingle(m);
		} else {
			TopUpDatabase.getInstance(AppHarness.app()).insertGroup(m);
		}
	}

	/**
	 * Redraws every row on each step and fails with the whole list when no row contains the text.
	 */
	private static int rowWith(ListView rows, String text) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows(rows).get(i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in " + rowsText(rows));
	}

	@Test
	public void deleteRemovesOnlyTheRowsCheckedNowEvenOnRecycledRowViews() throws Exception {
		h.launchRegistered("15550001", "secret1");
		// The group row stays separate from the one-to-one row of the same sender, so three
		// conversations show.
		TopUpDatabase.getInstance(AppHarness.app()).addGroup(1, "g1", "Team", "15550002;15550003");
		storeMessage("15550002", null, "just us");
		storeMessage("15550002", "g1", "team news");
		storeMessage("15550003", null, "from carol");
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		View list = ims.messagesFragment.getView();
		ListView rows = (ListView) list.findViewById(R.id.ims_history);
		waitUntil("three rows", () -> rows.getAdapter().getCount() == 3);
		// checked in selection mode, then left without deleting: not selected any more
		ims.findViewById(R.id.delete_ims_log).performClick();
		((CheckBox) rows.getAdapter().getView(rowWith(rows, "from carol"), null, rows).findViewById(R.id.item_select)).setChecked(true);
		// The first press leaves selection mode and the second enters it again; the earlier check
		// must not carry over.
		ims.findViewById(R.id.delete_ims_log).performClick();
		ims.findViewById(R.id.delete_ims_log).performClick();
		// the group row is checked, then drawn on a view that last showed the unchecked one-to-one row
		View recycled = rows.getAdapter().getView(rowWith(rows, "just us"), null, rows);
		int group = rowWith(rows, "team news");
		((CheckBox) rows.getAdapter().getView(group, null, rows).findViewById(R.id.item_select)).setChecked(true);
		rows.getAdapter().getView(group, recycled, rows);
		list.findViewById(R.id.take_action).performClick();
		// Only the group row goes, so the count drops from 3 to 2.
		waitUntil("group deleted", () -> rows.getAdapter().getCount() == 2);
		assertTrue(rowsText(rows), rowsText(rows).contains("just us") && rowsText(rows).contains("from carol"));
	}

	@Test
	public void chatResumedAfterASecondChatSendsToItsOwnContact() throws Exception {
		h.operatorSwitch.addUser("15550003", "secret3", "1.00", "USD");
		launchWithPeer();
		PhoneContacts.install();
		// The returned id builds the contact URI handed back as the picker's result.
		long carol = PhoneContacts.add("Carol", "15550003");
		SendMessageActivity first = openChat("15550002");
		// a second chat started from the contact picker, then closed
		first.onActivityResult(100, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, carol)));
		// Request code 100 with a contact URI must start a second chat for that contact's number.
		Intent second = shadowOf(first).getNextStartedActivity();
		assertEquals("15550003", second.getStringExtra("number"));
		// Follows the lifecycle of going to the second chat and coming back. The first chat is
		// stopped, the second is set up and paused, the first resumes, and the second is
		// destroyed.
		chat.pause().stop();
		ActivityController<SendMessageActivity> other = Robolectric.buildActivity(SendMessageActivity.class, second).setup();
		other.pause();
		chat.restart().resume();
		other.stop().destroy();
		((EditText) first.findViewById(R.id.message_out)).setText("back to bob");
		first.findViewById(R.id.button_send).performClick();
		// `[\s\S]*` spans the request's lines, and `$` requires the text at the very end.
		assertTrue(peer.await("MESSAGE sip:15550002@[\\s\\S]*back to bob$") != null);
	}

	@Test
	public void cancelledVideoLeavesTheEarlierPhoto() throws Exception {
		Map<String, String> op = h.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE);
		// File transfer is switched on for the default operator before launch, so the chat offers
		// the sharing grid.
		op.put("features", op.get("features") + ",FILE_TRANSFER");
		h.launchRegistered("15550001", "secret1");
		SendMessageActivity activity = openChat("15550002");
		for (String action : new String[]{"android.media.action.IMAGE_CAPTURE", "android.media.action.VIDEO_CAPTURE"}) {
			// One fake camera for each action, so both capture Intents resolve and can be started.
			ResolveInfo camera = new ResolveInfo();
			camera.activityInfo = new ActivityInfo();
			camera.activityInfo.packageName = "camera";
			camera.activityInfo.name = "camera.Capture";
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
		}
		activity.findViewById(R.id.button_filetransfer).performClick();
		AppHarness.idle();
		GridView grid = (GridView) activity.findViewById(R.id.multimedia_share_grid_view);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.sharing_icon).performClick();
		Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The capture Intent's "output" extra names the file; writing bytes to it stands for the
		// photo the camera would save.
		File taken = new File(((Uri) photo.getParcelableExtra("output")).getPath());
		Files.write(taken.toPath(), new byte[]{1, 2, 3});
		shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.sharing_icon).performClick();
		Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.VIDEO_CAPTURE", video.getAction());
		// Cancelling the video must leave the earlier photo file in place.
		shadowOf(activity).receiveResult(video, Activity.RESULT_CANCELED, null);
		assertTrue(taken.exists());
	}

	@Test
	public void longPressDeletesARowAndHeaderFollowsTheService() throws Exception {
		launchWithPeer();
		SendMessageActivity activity = openChat("15550002");
		// Both messages arrive while the chat is open, so they show up as new rows.
		peer.message("15550001", "", "keep me");
		peer.message("15550001", "", "drop me");
		waitUntil("rows", () -> screenTexts(activity).containsAll(Arrays.asList("keep me", "drop me")));
		// The rows sit under a "today" date header.
		assertTrue(screenTexts(activity).contains(activity.getString(R.string.today)));
		ListView list = (ListView) activity.findViewById(R.id.message_list);
		// Only laid-out children are searched; R.id.he is the view that takes the long press.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHarness.texts(list.getChildAt(i)).contains("drop me")) {
				list.getChildAt(i).findViewById(R.id.he).performLongClick();
			}
		}
		assertTrue(activity.messagePopup.isShowing());
		activity.messagePopup.getContentView().findViewById(R.id.im_popup_me_copy_textview).performClick();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("drop me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// The last shown row is "drop me", since it arrived last.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.he).performLongClick();
		activity.messagePopup.getContentView().findViewById(R.id.im_popup_me_delete_textview).performClick();
		waitUntil("row deleted", () -> !screenTexts(activity).contains("drop me"));
		assertTrue(screenTexts(activity).contains("keep me"));
		// A balance broadcast from the service must replace the chat header's info text.
		h.service.get().broadcastBalance("Balance: 9.99 USD");
		AppHarness.idle();
		assertEquals("Balance: 9.99 USD", ((TextView) activity.findViewById(R.id.info)).getText().toString());
	}

	@Test
	public void chatShowsFiftyRowsAPageAndTheNextPageAtTheTop() throws Exception {
		h.launchRegistered("15550001", "secret1");
		TopUpDatabase db = TopUpDatabase.getInstance(AppHarness.app());
		for (int i = 0; i < 60; i++) {
			ChatMessage m = new ChatMessage();
			m.sender = "15550002";
			m.content = "old " + i;
			// Three days back, plus i milliseconds, so the order follows i and "old 59" is the
			// newest.
			m.timestamp = System.currentTimeMillis() - 86400000L * 3 + i;
			m.direction = 1;
			m.status = 200;
			m.read = 1;
			m.callId = "c" + i;
			// Empty rather than null; insertSingle is called directly here.
			m.groupId = "";
			db.insertSingle(m);
		}
		SendMessageActivity activity = openChat("15550002");
		ListView list = (ListView) activity.findViewById(R.id.message_list);
		waitUntil("first page", () -> list.getAdapter().getCount() > 0);
		// The first page ends with the newest message at the bottom.
		assertTrue(rowsText(list), rows(list).get(rows(list).size() - 1).contains("old 59"));
		// With 60 messages the first page is not all of them, so an older page must load at the
		// top and bring the total to 60.
		waitUntil("older page", () -> list.getAdapter().getCount() == 60);
		assertTrue(rowsText(list), rows(list).get(0).contains("old 0"));
	}

	@Test
	public void emoticonPadInsertsTheEmoticonText() throws Exception {
		h.launchRegistered("15550001", "secret1");
		SendMessageActivity activity = openChat("15550002");
		EditText input = (EditText) activity.findViewById(R.id.message_out);
		input.setText("hi ");
		activity.findViewById(R.id.button_emoticon).performClick();
		AppHarness.idle();
		GridView grid = (GridView) activity.findViewById(R.id.emo_pad_grid);
		// Measure and layout make the GridView create its children; without them getChildAt
		// returns null.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 1000);
		grid.getChildAt(3).performClick();
		// The emoticon's shortcut is added after the text already typed.
		assertEquals("hi " + EmoticonUtils.emoticons.get(3).shortcut, input.getText().toString());
	}

	@Test
	public void queuedMessageIsKeptAndResentUntilTheSwitchAnswers() throws Exception {
		launchWithPeer();
		SendMessageActivity activity = openChat("15550002");
		// Ports are saved, so the switch restarts on the same ones the app uses.
		int prov = h.operatorSwitch.getProvisioningPort(), sip = h.operatorSwitch.getSipPort(), sms = h.operatorSwitch.getSmsPort();
		h.operatorSwitch.stop();
		((EditText) activity.findViewById(R.id.message_out)).setText("while offline");
		activity.findViewById(R.id.button_send).performClick();
		File queue = new File(activity.getFilesDir(), "MSG_QUEUE.txt");
		// ISO-8859-1 maps each byte to one character, so any file content decodes without error.
		waitUntil("queued to file", () -> queue.exists() && new String(readAll(queue), StandardCharsets.ISO_8859_1).contains("while offline"));
		waitUntil("trying row", () -> deliveryIcon(activity, "while offline") == R.drawable.ims_sending_trying);
		// After the restart the queued message must be resent and then marked delivered.
		h.operatorSwitch.start(prov, sip, sms);
		assertTrue(peer.await("MESSAGE sip:15550002@").endsWith("while offline"));
		waitUntil("delivered", () -> deliveryIcon(activity, "while offline") == R.drawable.ims_sending_success);
	}

	@Test
	public void fileChosenInTheChatReachesTheOtherUserAndAReceivedFileShows() throws Exception {
		Map<String, String> op = h.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE);
		op.put("features", op.get("features") + ",FILE_TRANSFER");
		launchWithPeer();
		SendMessageActivity activity = openChat("15550002");
		activity.findViewById(R.id.button_filetransfer).performClick();
		AppHarness.idle();
		GridView grid = (GridView) activity.findViewById(R.id.multimedia_share_grid_view);
		// Grid item 3 opens the file chooser, while items 0 and 1 start the photo and video
		// captures.
		grid.getAdapter().getView(3, null, grid).findViewById(R.id.sharing_icon).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The chooser starts its own picker. The picker's result goes back to the chooser, and the
		// chooser's result is then forwarded to the chat.
		Activity picker = Robolectric.buildActivity(FileChooserActivity.class, chooser).setup().get();
		File note = new File(activity.getExternalFilesDir(null), "note.txt");
		byte[] data = new byte[700];
		Arrays.fill(data, (byte) 'x');
		Files.write(note.toPath(), data);
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(note)));
		shadowOf(activity).receiveResult(chooser, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		String last = peer.await("X-iTelMultiPartIM: 3/3");
		// 700 bytes go in three parts; the first begins with the "[file]:" header giving size,
		// name, then encoded content.
		assertTrue(last, peer.await("X-iTelMultiPartIM: 1/3").contains("[file]:700:note.txt:eHh4"));
		// Own rows are type 0, and status 200 marks the file as sent.
		waitUntil("own file row delivered", () -> note.getAbsolutePath().equals(fileRow(activity, 0, 200)));
		// a received file: shown as being received until its last part is in, then written
		String stamp = "Timestamp: " + System.currentTimeMillis() + "\r\n";
		// Wire format "[file]:size:name:content", here size 3.
		String wire = "[file]:3:a.txt:" + Base64.getEncoder().encodeToString("abc".getBytes(StandardCharsets.UTF_8));
		// The first 12 characters are "[file]:3:a.t", so the split falls inside the file name.
		peer.message("15550001", stamp + "X-iTelMultiPartIM: 1/2\r\n", wire.substring(0, 12));
		// A received row (type 1) with status 1000 means the file is still coming in.
		waitUntil("receiving", () -> fileRow(activity, 1, 1000) != null);
		peer.message("15550001", stamp + "X-iTelMultiPartIM: 2/2\r\n", wire.substring(12));
		waitUntil("received", () -> fileRow(activity, 1, 200) != null);
		// Once the file is complete, the row's path must name a written file holding "abc".
		assertEquals("abc", new String(Files.readAllBytes(new File(fileRow(activity, 1, 200)).toPath()), StandardCharsets.UTF_8));
	}

	/** The path of the file row of that type (0 own, 1 received) with that status, or null. */
	private static String fileRow(SendMessageActivity activity, int type, int status) {
		// Always reads the 15550002 conversation, whatever chat the activity shows.
		android.database.Cursor c = TopUpDatabase.getInstance(activity).queryContactMessages(50, "15550002");
		try {
			while (c.moveToNext()) {
				String content = c.getString(c.getColumnIndex("messagecontent"));
				if (c.getInt(c.getColumnIndex("messagetype")) == type && content.startsWith("[file]:")
						&& c.getInt(c.getColumnIndex("deliverystatus")) == status) {
					// Drops the 7-character "[file]:" prefix, which leaves the stored file path.
					return content.substring(7);
				}
			}
			return null;
		} finally {
			c.close();
		}
	}

	private static byte[] readAll(File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			// An unreadable file yields an empty array, so a polling wait keeps trying instead of
			// throwing.
			return new byte[0];
		}
	}

	/** Every row of the list as the adapter draws it (rows scrolled out of view too), by row. */
	static List<List<String>> rows(ListView list) {
		List<List<String>> out = new ArrayList<List<String>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convert view makes the adapter build a new view, so rows outside the screen
			// are drawn too.
			out.add(AppHarness.texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	static String rowsText(ListView list) {
		return rows(list).toString();
	}

	/** Waits until the view shows every text; the failure says what it showed. */
	static void waitShows(View view, String... texts) {
		try {
			waitUntil("texts " + Arrays.toString(texts), () -> AppHarness.texts(view).containsAll(Arrays.asList(texts)));
		} catch (AssertionError e) {
			// Adds the texts the view showed to the timeout message.
			throw new AssertionError(e.getMessage() + ", shown: " + AppHarness.texts(view));
		}
	}

	/** The delivery icon (drawable id) of the shown row with that text, 0 when not shown. */
	static int deliveryIcon(SendMessageActivity activity, String text) {
		// Looks only at laid-out children, so a row scrolled away reads as 0. A row with no
		// drawable also reads as 0.
		ListView list = (ListView) activity.findViewById(R.id.message_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View row = list.getChildAt(i);
			if (AppHarness.texts(row).contains(text)) {
				android.graphics.drawable.Drawable d = ((android.widget.ImageView) row.findViewById(R.id.delivery_status)).getDrawable();
				return d == null ? 0 : shadowOf(d).getCreatedFromResId();
			}
		}
		return 0;
	}
}
