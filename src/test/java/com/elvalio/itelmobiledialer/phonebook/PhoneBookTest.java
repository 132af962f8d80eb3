/*
 * Robolectric tests of the phone book: the contacts page with letter sections, side index, search
 * and app-user badges, the favourites and IM friends pages, the details screen and its buttons,
 * and the contacts permissions at start-up. Each test fills the contacts provider through
 * PhoneContacts.add, launches the app through AppHarness and opens tab 1. List rows and detail
 * rows exist only after Lists.layout. Intents the app starts are taken one at a time through
 * Lists.started, so clicks and reads must alternate.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static com.elvalio.itelmobiledialer.AppHarness.texts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import com.karumi.dexter.DexterActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import app.contacts.ContactsFragment;
import app.contacts.FavoriteFragment;
import app.contacts.ImsFriendsFragment;
import app.video.ui.PresenceCache;

import database.TopUpDatabase;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

	private AppHarness h;
	private PhoneBookContainerActivity book;

	@Before
	public void setUp() throws Exception {
		// Registered before the harness is built, so the app's contacts queries find this
		// provider.
		PhoneContacts.install();
		h = new AppHarness();
	}

	@After
	public void tearDown() {
		h.stop();
		// Clears the FFMPEGInterface instance a test may have set, so it does not carry into the
		// next test.
		FFMPEGInterface.setInstance(null);
	}

	private static TopUpDatabase db() {
		return TopUpDatabase.getInstance(AppHarness.app());
	}

	/** Taps the only contact; returns its details. */
	private Fragment openDetails() {
		ListView contacts = (ListView) book.findViewById(android.R.id.list);
		// The list fills asynchronously; callers add exactly one contact, so one row means it has
		// loaded.
		waitUntil("contact row", () -> Lists.count(contacts) == 1);
		// Rows become children only after layout; the click goes to the row's content view, not to
		// the row itself.
		Lists.layout(contacts, 2000);
		contacts.getChildAt(0).findViewById(R.id.content).performClick();
		AppHarness.idle();
		// The details are found in the same activity by their tag, and their phone rows also need
		// a layout before they can be read.
		Fragment details = book.getSupportFragmentManager().findFragmentByTag("showDetailsFragment");
		Lists.layout(details.getView(), 3000);
		return details;
	}

	@Test
	public void tappingAContactShowsItsDetailsWhoseButtonsReachTheService() {
		// A camera and an FFMPEGInterface instance are present here, and later the video call
		// button is expected to be visible.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		FFMPEGInterface.setInstance(new FFMPEGInterface() {
		});
		long bob = PhoneContacts.add("Bob", "15550002");
		openContacts();
		// Waiting until the database knows Bob's number as an app user lets the details show the
		// app buttons for it.
		waitUntil("Bob uses the app", () -> db().containsNumber("15550002"));
		Fragment details = openDetails();
		assertTrue(details instanceof ShowDetailsFragment);
		View row = ((ListView) details.getView().findViewById(R.id.phoneno)).getChildAt(0);
		assertEquals(Arrays.asList("Bob"), texts(details.getView().findViewById(R.id.display_name)));
		// The first two texts of the number row are the number and its type label: Mobile, from
		// the Phone.TYPE_MOBILE that PhoneContacts stores.
		assertEquals(Arrays.asList("15550002", "Mobile"), texts(row).subList(0, 2));

		// Tapping the star makes Bob a favourite and swaps the button background to the lit star.
		details.getView().findViewById(R.id.fav).performClick();
		assertTrue(ContactUtils.isFavourite(AppHarness.app(), String.valueOf(bob)));
		assertEquals(android.R.drawable.btn_star_big_on,
				shadowOf(details.getView().findViewById(R.id.fav).getBackground()).getCreatedFromResId());
		details.getView().findViewById(R.id.edit).performClick();
		// Each Lists.started call takes the next started activity, so each button's intent is read
		// right after its click.
		Intent edit = Lists.started();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bob), edit.getData());

		row.findViewById(R.id.ims_button).performClick();
		Intent chat = Lists.started();
		assertEquals("com.elvalio.itelmobiledialer.ims.SendMessageActivity", chat.getComponent().getClassName());
		assertEquals("15550002", chat.getStringExtra("number"));
		row.findViewById(R.id.sms_button).performClick();
		Intent sms = Lists.started();
		assertEquals("com.elvalio.itelmobiledialer.sms.NewSMSActivity", sms.getComponent().getClassName());
		assertEquals("15550002", sms.getStringExtra("to1"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.video_call_button).getVisibility());
		row.findViewById(R.id.video_call_button).performClick();
		Intent video = Lists.started();
		assertEquals("15550002", video.getStringExtra("number"));
		assertTrue(video.getComponent().getClassName().endsWith("OutgoingVideoCallerAcitivity"));
	}

	@Test
	public void theDetailsScreenShowsAPhotoWiderThanTheScreenInItsOwnShape() throws Exception {
		long wendy = PhoneContacts.add("Wendy", "15550123");
		// A 1280x200 photo is wider than the screen. It is shown at screen width, with the height
		// scaled by the same factor: a 480-wide screen gives 200 * 480 / 1280 = 75, using integer
		// division.
		PhoneContacts.photo(wendy, 1280, 200);
		Intent open = new Intent(AppHarness.app(), ShowDetailsActivity.class).putExtra("_id", wendy)
				.putExtra("name", "Wendy");
		ShowDetailsActivity details = Robolectric.buildActivity(ShowDetailsActivity.class, open).create().get();
		android.graphics.Point screen = new android.graphics.Point();
		details.getWindowManager().getDefaultDisplay().getSize(screen);
		android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) details
				.findViewById(R.id.contact_image)).getDrawable()).getBitmap();
		assertEquals(screen.x, shown.getWidth());
		assertEquals(200 * screen.x / 1280, shown.getHeight());
	}

	@Test
	public void tappingANumberPlacesACallThroughTheSwitchAndTheHistoryListsIt() {
		// The stored number has a plus and spaces; the call reaches the switch as digits only,
		// 15550777.
		PhoneContacts.add("Carl", "+1 555 0777");
		h.operatorSwitch.addCallee("15550777", "answer");
		openContacts();
		Fragment details = openDetails();
		View row = ((ListView) details.getView().findViewById(R.id.phoneno)).getChildAt(0);
		// No presence is waited for in this test, and the chat button on Carl's number is expected
		// to be hidden.
		assertEquals(View.GONE, row.findViewById(R.id.ims_button).getVisibility());
		row.performClick();
		waitUntil("call answered", () -> h.operatorSwitch.events.contains("CALL 15550777 answered"));
		// The provider is read from the running service's sipProvider field so that the call can
		// be ended directly.
		SIPProvider provider = ReflectionHelpers.getField(h.service.get(), "sipProvider");
		provider.endCall();
		android.app.Activity history = h.showTab(0);
		// The history fills asynchronously, so each poll lays the screen out again before reading
		// its texts.
		waitUntil("call in the history", () -> {
			Lists.layout(history.getWindow().getDecorView(), 3000);
			return AppHarness.screenTexts(history).contains("Carl");
		});
		assertTrue(AppHarness.screenTexts(history).contains("15550777"));
	}

	@Test
	public void aContactAddedWhileRunningIsSubscribedAndItsPresenceStored() throws InterruptedException {
		h.launchRegistered("15550001", "secret1");
		// Checked before Bob exists, so his presence can later come only from the sync that adding
		// him triggers.
		assertFalse(db().containsNumber("15550002"));
		// a contact saved without a number does not stop the service's contact sync
		PhoneContacts.add("Nobody", (String) null);
		// the service syncs at most once in two seconds
		Thread.sleep(2100);
		PhoneContacts.add("Bob", "15550002", "15559999");
		waitUntil("presence of Bob", () -> db().containsNumber("15550002"));
		assertTrue(db().isSubscribed("15550002"));
		assertFalse(db().containsNumber("15559999"));
	}

	@Test
	public void theDialpadLoadsThePresenceCacheWhenItStarts() {
		// Clearing the static instance makes the launch build a new cache, which must load the
		// status stored just before.
		ReflectionHelpers.setStaticField(PresenceCache.class, "instance", null);
		db().updateStatus("15550002", 1, "here");
		h.launchRegistered("15550001", "secret1");
		Object cache = ReflectionHelpers.getStaticField(PresenceCache.class, "instance");
		// The cache loads in the background, so the test waits for its loadState field to reach 0
		// before reading cacheByNumber.
		waitUntil("presence loaded", () -> (int) ReflectionHelpers.getField(cache, "loadState") == 0);
		assertTrue(((java.util.Map<?, ?>) ReflectionHelpers.getField(cache, "cacheByNumber")).containsKey("15550002"));
	}

	@Test
	public void contactsPermissionsAreDeclaredAndAskedFor() throws Exception {
		// First, the manifest must request both contacts permissions.
		assertTrue(Arrays.asList(AppHarness.app().getPackageManager().getPackageInfo(AppHarness.app().getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(
				List.of(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)));
		// Every harness permission except WRITE_CONTACTS is granted, so start-up still has one to
		// ask for and goes to Dexter.
		for (String permission : AppHarness.PERMISSIONS) {
			if (!permission.equals(Manifest.permission.WRITE_CONTACTS)) {
				shadowOf(AppHarness.app()).grantPermissions(permission);
			}
		}
		StartUpActivtiy startUp = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
		AppHarness.idle();
		Intent dexter = shadowOf(startUp).getNextStartedActivity();
		assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
		DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
		AppHarness.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_CONTACTS));
		// answered, so that Dexter's request ends
		shadowOf(AppHarness.app()).grantPermissions(request.requestedPermissions);
		// A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
		// requested permission reads as granted.
		int[] granted = new int[request.requestedPermissions.length];
		asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		AppHarness.idle();
	}

	private void openContacts() {
		h.launchRegistered("15550001", "secret1");
		// Tab 1 of the harness is the phone book container.
		book = (PhoneBookContainerActivity) h.showTab(1);
	}

	private <T extends Fragment> T page(Class<T> type) {
		// The pages live in the child fragment manager of the container's fragment; the method
		// gives null until the wanted page has been created.
		Fragment pager = book.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		for (Fragment f : pager.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	static List<String> shown(ListView list) {
		// Row texts are flattened in order, so a section letter shown inside the first row of its
		// section comes just before that row's name.
		return Lists.rows(list).stream().flatMap(List::stream).collect(Collectors.toList());
	}

	private static int badge(ListView list, int row) {
		// Lays the list out so the row exists, then reports which drawable resource the callfree
		// badge was created from.
		Lists.rows(list);
		return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.callfree)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void contactsShowInLetterSectionsWithSideIndexSearchAndAppUserBadge() {
		String[] names = {"Cole", "Bill", "Anna", "Carl", "Ben", "Amy", "Cody", "Alice", "Dan", "Dora", "Eve", "Ed"};
		for (int i = 0; i < names.length; i++) {
			PhoneContacts.add(names[i], "1666000" + i);
		}
		PhoneContacts.add("Bob", "+1555-0002");
		// Aaron has no number, and the wait below expects 13 rows (the twelve names plus Bob), so
		// he is not listed.
		PhoneContacts.add("Aaron");
		openContacts();
		ContactsFragment contacts = page(ContactsFragment.class);
		ListView list = contacts.getListView();
		waitUntil("contacts", () -> Lists.count(list) == 13);
		// Eighteen texts come from thirteen rows, because the letters A to E appear with the first
		// name of each section.
		assertEquals(List.of("A", "Alice", "Amy", "Anna", "B", "Ben", "Bill", "Bob", "C", "Carl", "Cody", "Cole",
				"D", "Dan", "Dora", "E", "Ed", "Eve"), shown(list));
		// Row 5 is Bob (Alice, Amy, Anna, Ben, Bill, Bob). His +1555-0002 reduces to the app user
		// 15550002, so his badge changes once presence arrives, while row 3, Ben, keeps the
		// transparent one.
		waitUntil("app-user badge of Bob", () -> badge(list, 5) == R.drawable.ic_phonebook_inaani);
		assertEquals(R.drawable.ic_phonebook_transparent, badge(list, 3));

		View side = contacts.getView().findViewById(R.id.side_index);
		Lists.layout(contacts.getView(), 600);
		// A touch halfway down the side index selects position 6, Carl, the first row of the C
		// section, and shows C as the scroll letter.
		float y = side.getHeight() / 2f;
		side.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals(6, list.getSelectedItemPosition());
		AppHarness.idle();
		assertEquals("C", ((android.widget.TextView) contacts.getView().findViewById(R.id.scroll_text)).getText().toString());

		((EditText) contacts.getView().findViewById(R.id.searchText)).setText("B");
		// Typing B filters by name prefix, which leaves Ben, Bill and Bob.
		waitUntil("search", () -> Lists.count(list) == 3);
		assertEquals(List.of("B", "Ben", "Bill", "Bob"), shown(list));
	}

	@Test
	public void favouritesListTheStarredContacts() {
		PhoneContacts.add("Alice", "15550101");
		long bob = PhoneContacts.add("Bob", "15550102");
		openContacts();
		// Switching tabs and laying out lets the pager create the favourites page before page()
		// looks it up.
		book.findViewById(R.id.favourites_tab).performClick();
		Lists.layout(book.getWindow().getDecorView(), 800);
		FavoriteFragment favourites = page(FavoriteFragment.class);
		// The empty list is awaited first, so the later single row can only come from the
		// starring.
		waitUntil("favourites page", () -> favourites.getView() != null && Lists.count(favourites.getListView()) == 0);
		ContentValues starred = new ContentValues();
		starred.put(ContactsContract.Contacts.STARRED, 1);
		// Starring goes straight through the resolver, and the provider's change notice makes the
		// page reload.
		AppHarness.app().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, starred, "_id = ?",
				new String[] {String.valueOf(bob)});
		waitUntil("starred contact", () -> Lists.count(favourites.getListView()) == 1);
		assertEquals(List.of("Bob"), shown(favourites.getListView()));
	}

	@Test
	public void imFriendsListTheContactsWhoUseTheAppAndOpenAChat() {
		PhoneContacts.add("Alice", "15550101");
		PhoneContacts.add("Bob", "15550002");
		openContacts();
		waitUntil("presence of Bob", () -> db().containsNumber("15550002"));
		book.findViewById(R.id.subscribed_numbers_tab).performClick();
		Lists.layout(book.getWindow().getDecorView(), 800);
		ImsFriendsFragment friends = page(ImsFriendsFragment.class);
		waitUntil("friends", () -> friends.getView() != null && Lists.count(friends.getListView()) == 1);
		assertTrue(shown(friends.getListView()).toString(), shown(friends.getListView()).contains("Bob"));
		// Drains the activities started so far, so the next one read comes from the row click.
		while (Lists.started() != null) {
		}
		ListView list = friends.getListView();
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent chat = Lists.started();
		assertEquals("com.elvalio.itelmobiledialer.ims.SendMessageActivity", chat.getComponent().getClassName());
		assertEquals("15550002", chat.getStringExtra("number"));
	}

	@Test
	public void addButtonOpensTheSystemInsertContactScreen() {
		openContacts();
		ContactsFragment contacts = page(ContactsFragment.class);
		contacts.getView().findViewById(R.id.add_contact).performClick();
		// The insert intent is read from the container activity itself, not through Lists.started.
		Intent insert = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
	}
}
