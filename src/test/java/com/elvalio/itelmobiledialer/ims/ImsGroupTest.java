/*
 * Robolectric tests for the IM tab's group chats, presence status and profile pictures, driven
 * through the app's real screens. Two SipPeer instances play the other members on the harness's
 * switch, and a ProfilePictureServer takes uploads and serves downloads. setUp registers the
 * users, points the default operator's picture_url at the picture server and launches the app as
 * 15550001; tearDown destroys every activity opened through open, then closes the peers, the
 * harness and the server. Each test acts on views directly, then blocks on waitUntil or
 * SipPeer.await until the app has sent or shown the expected result.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static com.elvalio.itelmobiledialer.ims.ImsChatTest.rows;
import static com.elvalio.itelmobiledialer.ims.ImsChatTest.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.groupmembers.ProfileImageManager;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.OperatorSwitch;
import stubs.ProfilePictureServer;

@RunWith(RobolectricTestRunner.class)
public class ImsGroupTest {

	private AppHarness h;
	private SipPeer bob;
	private SipPeer carol;
	/**
	 * Started with port 0 in setUp so the OS picks a free port; url() is only read after that
	 * start.
	 */
	private final ProfilePictureServer pictures = new ProfilePictureServer();
	/**
	 * Every controller built by open is kept here so tearDown can destroy whatever a test leaves
	 * running.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		// Gives the switch the account that the carol peer registers with at the end of setUp.
		h.operatorSwitch.addUser("15550003", "secret3", "1.00", "USD");
		pictures.addUser("15550001", "secret1");
		pictures.addUser("15550002", "secret2");
		pictures.start(0);
		// The app takes the picture server address from the operator settings, so it is set before
		// launchRegistered below.
		h.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("picture_url", pictures.url());
		// Contacts are installed before launch so the picker and the members dialog can show
		// names, which later tests look for, instead of bare numbers.
		PhoneContacts.install();
		PhoneContacts.add("Bob", "15550002");
		PhoneContacts.add("Carol", "15550003");
		h.launchRegistered("15550001", "secret1");
		// The SipPeer constructor returns only after its authenticated REGISTER is answered, so
		// tests can send through the peers at once.
		bob = new SipPeer(h.operatorSwitch, "15550002", "secret2");
		carol = new SipPeer(h.operatorSwitch, "15550003", "secret3");
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> c : opened) {
			// Only activities not yet destroyed are driven through pause, stop and destroy.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		// Closing a peer's socket makes its blocked receive throw, which ends that peer's listener
		// thread.
		bob.close();
		carol.close();
		h.stop();
		pictures.stop();
	}

	/**
	 * setup() takes the activity through creation to resumed. The controller is recorded before
	 * the activity is returned so that tearDown can close it.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** "create new" on the IM tab, Bob and Carol picked with a group name: the group chat it opens. */
	private SendMessageActivity createGroup(String name) {
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		ims.findViewById(R.id.create_new_button).performClick();
		// Robolectric only records started activities, so the picker intent is taken from the IM
		// screen and replayed in a real activity through open.
		Intent pick = shadowOf(ims).getNextStartedActivityForResult().intent;
		IMSPeopleSelectionActivity picker = open(IMSPeopleSelectionActivity.class, pick);
		ListView people = (ListView) picker.findViewById(R.id.people_list);
		// Contacts load asynchronously; the loop below scans every row and clicks only those that
		// show one of the two member numbers.
		waitUntil("contacts listed", () -> people.getAdapter() != null && people.getAdapter().getCount() >= 2);
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			List<String> row = AppHarness.texts(people.getAdapter().getView(i, null, people));
			if (row.contains("15550002") || row.contains("15550003")) {
				people.performItemClick(null, i, i);
			}
		}
		((EditText) picker.findViewById(R.id.people_group_name)).setText(name);
		picker.findViewById(R.id.people_done).performClick();
		// The picker must finish with RESULT_OK. Robolectric does not pass results between
		// activities, so the result intent is handed to onActivityResult by hand.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		ims.onActivityResult(1001, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		SendMessageActivity chat = open(SendMessageActivity.class, shadowOf(ims).getNextStartedActivity());
		// Advancing the main looper by 200 ms runs posted work. groupId is a static field that is
		// set once the group exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitUntil("group id", () -> SendMessageActivity.groupId != null);
		return chat;
	}

	/**
	 * The group id is read from the join request that the switch pushes to the bob peer; header
	 * returns null if that header is absent.
	 */
	private String groupId() {
		String created = bob.await("X-GroupAction: join");
		return SipPeer.header(created, "X-GroupID");
	}

	@Test
	public void createdGroupReachesMembersAndMessagesFanOut() {
		SendMessageActivity chat = createGroup("Team");
		String id = groupId();
		// Both members must get a join, and the carol peer's join must carry the chosen subject.
		assertTrue(carol.await("X-GroupAction: join").contains("Subject: Team"));
		assertEquals(id, SendMessageActivity.groupId);
		// The participant count covers the two picked members, so the user is not counted.
		waitShows(chat.findViewById(R.id.contact_info_bar), "Team", "2 participants");
		((EditText) chat.findViewById(R.id.message_out)).setText("hello team");
		chat.findViewById(R.id.button_send).performClick();
		// The pattern needs the group id header, then any text, and the message text at the very
		// end of the packet, where the body sits; both peers must receive it.
		assertTrue(bob.await("X-GroupID: " + id + "[\\s\\S]*hello team$") != null);
		assertTrue(carol.await("X-GroupID: " + id + "[\\s\\S]*hello team$") != null);
		// The peer sends a MESSAGE addressed to the group id with an X-GroupID header; it must
		// then appear in the chat's message list.
		bob.message(id, "X-GroupID: " + id + "\r\n", "hi all");
		waitShows(chat.findViewById(R.id.message_list), "hi all");
	}

	@Test
	public void renamedExtendedAndLeftByMembersAsPushedByTheSwitch() {
		// Here the bob peer creates the group itself with a SUBSCRIBE whose X-Members lists the
		// user and carol, so the app learns of the group only from the switch's push.
		bob.send(bob.request("SUBSCRIBE", "groups", "Event: x-itel-group\r\nX-GroupAction: create\r\nSubject: Trip\r\n"
				+ "X-Members: 15550001;15550003\r\n", ""));
		// The id comes from the carol peer's join, because bob is the creator and is not sent a
		// join in this flow.
		String id = SipPeer.header(carol.await("X-GroupAction: join"), "X-GroupID");
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		ims.findViewById(R.id.group_messages).performClick();
		ListView groups = (ListView) ims.groupMessagesFragment.getView().findViewById(R.id.ims_history);
		waitUntil("group row", () -> groups.getAdapter().getCount() == 1);
		assertTrue(rows(groups).toString(), rows(groups).get(0).contains("Trip"));
		// The adapter renders the row, and clicking its pcl_content view starts the chat, which is
		// then replayed through open.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.pcl_content).performClick();
		SendMessageActivity chat = open(SendMessageActivity.class, shadowOf(ims).getNextStartedActivity());
		assertEquals(id, SendMessageActivity.groupId);
		// three people with the user, counted as a group of three made in the app is
		waitShows(chat.findViewById(R.id.contact_info_bar), "Trip", "2 participants");
		// A subject action renames the group; the title must change and a notice must name the
		// sender by contact name.
		bob.send(bob.request("SUBSCRIBE", "groups", "Event: x-itel-group\r\nX-GroupAction: subject\r\nX-GroupID: " + id
				+ "\r\nSubject: Trip 2027\r\n", ""));
		waitShows(chat.getWindow().getDecorView(), "Trip 2027", "Bob has changed the group name to Trip 2027");
		// The contact is added before the add push, so the notice can show its name.
		PhoneContacts.add("Dave", "15550004");
		bob.send(bob.request("SUBSCRIBE", "groups", "Event: x-itel-group\r\nX-GroupAction: add\r\nX-GroupID: " + id
				+ "\r\nX-Members: 15550004\r\n", ""));
		waitShows(chat.getWindow().getDecorView(), "Bob has added 'Dave'", "3 participants");
		// not the group's admin: the members dialog offers no remove
		chat.findViewById(R.id.contact_info_bar).performClick();
		// Idling lets the dialog fragment's transaction commit, so findFragmentByTag can see it.
		AppHarness.idle();
		ListView members = (ListView) ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("dialog"))
				.getDialog().findViewById(R.id.listViewContacts);
		// Three rows match the "3 participants" shown after the add.
		waitUntil("members", () -> members.getAdapter().getCount() == 3);
		assertTrue(rows(members).toString(), rows(members).toString().contains("Dave"));
		for (int i = 0; i < 3; i++) {
			assertEquals(View.GONE, members.getAdapter().getView(i, null, members).findViewById(R.id.imageButtonRemove).getVisibility());
		}
		// The carol peer removes its own number, which must bring the count down to two.
		carol.send(carol.request("SUBSCRIBE", "groups", "Event: x-itel-group\r\nX-GroupAction: remove\r\nX-GroupID: " + id
				+ "\r\nX-Members: 15550003\r\n", ""));
		waitShows(chat.getWindow().getDecorView(), "15550003 left the group", "2 participants");
		chat.findViewById(R.id.textViewLeaveChat).performClick();
		// Leaving must reach the remaining members: the X-Members value ends exactly at the CR
		// after 15550002;15550004. The switch must also log the leave, and the chat must finish.
		assertTrue(bob.await("X-GroupAction: leave[\\s\\S]*X-Members: 15550002;15550004\\r") != null);
		assertTrue(h.operatorSwitch.events.contains("GROUP LEAVE " + id + " 15550001"));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void ownGroupIsRenamedAndAMemberRemovedFromTheMembersDialog() {
		SendMessageActivity chat = createGroup("Team");
		String id = groupId();
		// The user created this group, so the rename control and the remove buttons checked below
		// are available.
		chat.findViewById(R.id.textViewChangeGroupName).performClick();
		AppHarness.idle();
		Dialog rename = ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("changegroupname")).getDialog();
		((EditText) rename.findViewById(R.id.editTextGroupName)).setText("Crew");
		rename.findViewById(R.id.buttonOK).performClick();
		// A rename goes out to the members as a subject action carrying the new name.
		assertTrue(bob.await("X-GroupAction: subject").contains("Subject: Crew"));
		waitShows(chat.findViewById(R.id.contact_info_bar), "Crew");
		chat.findViewById(R.id.contact_info_bar).performClick();
		AppHarness.idle();
		Dialog members = ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		ListView list = (ListView) members.findViewById(R.id.listViewContacts);
		waitUntil("members", () -> list.getAdapter().getCount() == 2);
		assertTrue(rows(list).toString(), rows(list).toString().contains("Carol") && rows(list).toString().contains("Bob"));
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(View.VISIBLE, row.findViewById(R.id.imageButtonRemove).getVisibility());
			// Every row's remove button must be visible, but only the row that shows Carol is
			// clicked.
			if (AppHarness.texts(row).contains("Carol")) {
				row.findViewById(R.id.imageButtonRemove).performClick();
			}
		}
		assertTrue(bob.await("X-GroupAction: remove").contains("X-Members: 15550003"));
		// The label is not pluralised differently for one member; the count simply drops to 1.
		waitShows(chat.findViewById(R.id.contact_info_bar), "1 participants");
	}

	@Test
	public void statusIsPublishedAndOthersStatusShowsInTheChat() {
		// The bob peer subscribes to the user's presence first, so the app's later status changes
		// reach it as NOTIFY requests.
		bob.send(bob.request("SUBSCRIBE", "15550001", "Event: presence\r\nExpires: 3600\r\n", ""));
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		ims.findViewById(R.id.status).performClick();
		// Index 2 of the IM screen's fragments is the status page that the status button shows.
		View status = ims.fragments.get(2).getView();
		status.findViewById(R.id.ims_status_busy_chek).performClick();
		// The switch logs PUBLISH when the app publishes busy; the subscribed peer must then
		// receive a NOTIFY carrying X-Presence: busy.
		waitUntil("published", () -> h.operatorSwitch.events.contains("PUBLISH 15550001 busy"));
		assertTrue(bob.await("NOTIFY sip:15550002[\\s\\S]*X-Presence: busy") != null);
		// A one-to-one chat is opened directly with the peer's number as the "number" extra.
		SendMessageActivity chat = open(SendMessageActivity.class,
				new Intent(AppHarness.app(), SendMessageActivity.class).putExtra("number", "15550002"));
		// The peer publishes away with a text body; the chat's state icon must become the
		// platform's presence_away drawable.
		bob.send(bob.request("PUBLISH", "15550002", "Event: presence\r\nExpires: 3600\r\nX-Presence: away\r\n", "at lunch"));
		ImageView state = (ImageView) chat.findViewById(R.id.state);
		waitUntil("away icon", () -> state.getDrawable() != null
				&& shadowOf(state.getDrawable()).getCreatedFromResId() == android.R.drawable.presence_away);
	}

	@Test
	public void uploadedPictureIsAnnouncedAndOthersPictureDownloaded() throws Exception {
		bob.send(bob.request("SUBSCRIBE", "15550001", "Event: presence\r\nExpires: 3600\r\n", ""));
		pickPhoto();
		// The upload must reach the server, which assigns a hash. The app must keep that hash
		// under mypichash and announce it to subscribers as X-PicHash.
		waitUntil("uploaded", () -> pictures.pictures.containsKey("15550001"));
		String hash = pictures.hashes.get("15550001");
		waitUntil("hash kept", () -> hash.equals(AppHarness.prefs().getString("mypichash", "")));
		assertTrue(bob.await("X-PicHash: " + hash) != null);
		byte[] picture = jpeg(Color.BLUE);
		// The peer's picture and hash are put on the server before the PUBLISH that names the
		// hash, so the app's download can find them.
		pictures.pictures.put("15550002", picture);
		pictures.hashes.put("15550002", "4242");
		bob.send(bob.request("PUBLISH", "15550002", "Event: presence\r\nExpires: 3600\r\nX-Presence: available\r\nX-PicHash: 4242\r\n", ""));
		File bobs = ProfileImageManager.getMediaFile(AppHarness.app(), "15550002");
		// A downloaded file whose length matches the served bytes counts as complete.
		waitUntil("downloaded", () -> bobs.length() == picture.length);
	}

	@Test
	public void uploadWithAPasswordTheServerRejectsKeepsNoPicture() throws Exception {
		// Re-adding the user with another password makes the server refuse the app's credentials.
		// The toast must say so, nothing is stored, and mypichash keeps its default.
		pictures.addUser("15550001", "changed");
		pickPhoto();
		String refused = AppHarness.app().getString(R.string.failed_invalid_password);
		waitUntil("refused", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pictures.pictures.isEmpty());
		assertEquals("", AppHarness.prefs().getString("mypichash", ""));
	}

	@Test
	public void uploadThatCannotWriteItsTempFileFails() throws Exception {
		// A directory is created at temp.jpg's path, so the app cannot write a file there and the
		// upload must fail.
		new File(Environment.getExternalStorageDirectory(), "temp.jpg").mkdirs();
		pickPhoto();
		String failed = AppHarness.app().getString(R.string.uploading_failed);
		waitUntil("failed", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pictures.pictures.isEmpty());
	}

	/** Picks a red photo on the own status page, as a gallery pick hands it back. */
	private void pickPhoto() throws Exception {
		IMSFragmentActivity ims = (IMSFragmentActivity) h.showTab(3);
		ims.findViewById(R.id.status).performClick();
		Fragment status = ims.fragments.get(2);
		// The upload button is clicked first; the gallery's answer is then handed straight to the
		// status fragment with request code 100 and a file URI.
		status.getView().findViewById(R.id.upload_image).performClick();
		File photo = new File(AppHarness.app().getExternalFilesDir(null), "photo.jpg");
		java.nio.file.Files.write(photo.toPath(), jpeg(Color.RED));
		status.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	private static byte[] jpeg(int rgb) throws Exception {
		// Every pixel of a 60 by 40 image is set to one colour, then the image is encoded as JPEG;
		// red and blue give the own picture and the other user's picture different bytes.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 40; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
