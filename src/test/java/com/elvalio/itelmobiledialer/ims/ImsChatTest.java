package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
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

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;

import database.TopUpDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
	private SipPeer peer;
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
		h.launchRegistered("15550001", "secret1");
		peer = new SipPeer(h.operatorSwitch, "15550002", "secret2");
	}

	/** Opens the chat the way contact details do: the "startims" broadcast to the service. */
	private SendMessageActivity openChat(String number) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("startims", number);
		LocalBroadcastManager.getInstance(AppHarness.app()).sendBroadcast(intent);
		AppHarness.idle();
		Intent started = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), started.getComponent().getClassName());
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
		String got = peer.await("MESSAGE sip:15550002@");
		assertTrue(got, got.endsWith("hello there"));
		waitUntil("delivered row", () -> deliveryIcon(activity, "hello there") == R.drawable.ims_sending_success);
	}

	@Test
	public void messageToAnAbsentUserShowsFailed() throws Exception {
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
		waitUntil("im badge", () -> "1".equals(badge().getText().toString()) && badge().getVisibility() == View.VISIBLE);
		NotificationManager nm = (NotificationManager) h.service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		View list = ims.messagesFragment.getView();
		waitUntil("history row", () -> AppHarness.texts(list).containsAll(Arrays.asList("hi app", "15550002", "1")));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		list.findViewById(R.id.pcl_content).performClick();
		Intent started = shadowOf(ims).getNextStartedActivity();
		assertEquals("15550002", started.getStringExtra("number"));
		chat = Robolectric.buildActivity(SendMessageActivity.class, started).setup();
		waitUntil("chat shows it", () -> screenTexts(chat.get()).contains("hi app"));
		assertEquals(0, TopUpDatabase.getInstance(ims).getUnreadCount("15550002"));
		assertEquals(View.GONE, badge().getVisibility());
	}

	private TextView badge() {
		return (TextView) h.tabs().getTabWidget().getChildTabViewAt(3).findViewById(R.id.notification);
	}

	@Test
	public void conversationListSearchesAndDeletesSelected() throws Exception {
		h.operatorSwitch.addUser("15550003", "secret3", "1.00", "USD");
		launchWithPeer();
		SipPeer third = new SipPeer(h.operatorSwitch, "15550003", "secret3");
		peer.message("15550001", "", "lunch today");
		third.message("15550001", "", "meeting moved");
		third.close();
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		View list = ims.messagesFragment.getView();
		waitUntil("both rows", () -> AppHarness.texts(list).containsAll(Arrays.asList("lunch today", "meeting moved")));
		EditText search = (EditText) list.findViewById(R.id.searchText);
		search.setText("lunch");
		waitUntil("filtered", () -> !AppHarness.texts(list).contains("meeting moved"));
		assertTrue(AppHarness.texts(list).contains("lunch today"));
		search.setText("");
		waitUntil("both rows again", () -> AppHarness.texts(list).contains("meeting moved"));
		ims.findViewById(R.id.delete_ims_log).performClick();
		ListView rows = (ListView) list.findViewById(R.id.ims_history);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (AppHarness.texts(rows.getChildAt(i)).contains("meeting moved")) {
				((CheckBox) rows.getChildAt(i).findViewById(R.id.item_select)).setChecked(true);
			}
		}
		list.findViewById(R.id.take_action).performClick();
		waitUntil("deleted", () -> !AppHarness.texts(list).contains("meeting moved"));
		assertTrue(AppHarness.texts(list).contains("lunch today"));
	}

	@Test
	public void longPressDeletesARowAndHeaderFollowsTheService() throws Exception {
		launchWithPeer();
		SendMessageActivity activity = openChat("15550002");
		peer.message("15550001", "", "keep me");
		peer.message("15550001", "", "drop me");
		waitUntil("rows", () -> screenTexts(activity).containsAll(Arrays.asList("keep me", "drop me")));
		assertTrue(screenTexts(activity).contains(activity.getString(R.string.today)));
		ListView list = (ListView) activity.findViewById(R.id.message_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHarness.texts(list.getChildAt(i)).contains("drop me")) {
				list.getChildAt(i).findViewById(R.id.he).performLongClick();
			}
		}
		assertTrue(activity.messagePopup.isShowing());
		activity.messagePopup.getContentView().findViewById(R.id.im_popup_me_copy_textview).performClick();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("drop me", clip.getPrimaryClip().getItemAt(0).getText().toString());
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.he).performLongClick();
		activity.messagePopup.getContentView().findViewById(R.id.im_popup_me_delete_textview).performClick();
		waitUntil("row deleted", () -> !screenTexts(activity).contains("drop me"));
		assertTrue(screenTexts(activity).contains("keep me"));
		h.service.get().broadcastBalance("Balance: 9.99 USD");
		AppHarness.idle();
		assertEquals("Balance: 9.99 USD", ((TextView) activity.findViewById(com.karumi.dexter.R.id.info)).getText().toString());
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
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 1000);
		grid.getChildAt(3).performClick();
		assertEquals("hi " + EmoticonUtils.emoticons.get(3).shortcut, input.getText().toString());
	}

	@Test
	public void queuedMessageIsKeptAndResentUntilTheSwitchAnswers() throws Exception {
		launchWithPeer();
		SendMessageActivity activity = openChat("15550002");
		int prov = h.operatorSwitch.getProvisioningPort(), sip = h.operatorSwitch.getSipPort(), sms = h.operatorSwitch.getSmsPort();
		h.operatorSwitch.stop();
		((EditText) activity.findViewById(R.id.message_out)).setText("while offline");
		activity.findViewById(R.id.button_send).performClick();
		File queue = new File(activity.getFilesDir(), "MSG_QUEUE.txt");
		waitUntil("queued to file", () -> queue.exists() && new String(readAll(queue), StandardCharsets.ISO_8859_1).contains("while offline"));
		assertEquals(R.drawable.ims_sending_trying, deliveryIcon(activity, "while offline"));
		h.operatorSwitch.start(prov, sip, sms);
		assertTrue(peer.await("MESSAGE sip:15550002@").endsWith("while offline"));
		waitUntil("delivered", () -> deliveryIcon(activity, "while offline") == R.drawable.ims_sending_success);
	}

	private static byte[] readAll(File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			return new byte[0];
		}
	}

	/** The delivery icon (drawable id) of the shown row with that text, 0 when not shown. */
	static int deliveryIcon(SendMessageActivity activity, String text) {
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
