package app.contacts;

import static com.elvalio.itelmobiledialer.AppHarness.texts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import database.TopUpDatabase;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private AppHarness h;
	private PhoneBookContainerActivity book;

	@Before
	public void setUp() throws Exception {
		PhoneContacts.install();
		h = new AppHarness();
	}

	@After
	public void tearDown() {
		h.stop();
	}

	private void openContacts() {
		h.launchRegistered("15550001", "secret1");
		book = (PhoneBookContainerActivity) h.showTab(1);
	}

	private <T extends Fragment> T page(Class<T> type) {
		Fragment pager = book.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		for (Fragment f : pager.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	static void layout(View view, int height) {
		AppHarness.idle();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, height);
	}

	static int count(ListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	static List<String> shown(ListView list) {
		layout(list, 20000);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.addAll(texts(list.getChildAt(i)));
		}
		return out;
	}

	private View row(ListView list, String name) {
		layout(list, 20000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not shown in " + shown(list));
	}

	@Test
	public void contactsShowInLetterSectionsWithSideIndexSearchAndAppUserBadge() {
		String[] names = {"Cole", "Bill", "Anna", "Carl", "Ben", "Amy", "Cody", "Alice"};
		for (int i = 0; i < names.length; i++) {
			PhoneContacts.add(names[i], "1666000" + i);
		}
		PhoneContacts.add("Bob", "+1555-0002");
		PhoneContacts.add("Aaron");
		openContacts();
		ContactsFragment contacts = page(ContactsFragment.class);
		ListView list = contacts.getListView();
		waitUntil("contacts", () -> count(list) == 9);
		assertEquals(List.of("A", "Alice", "Amy", "Anna", "B", "Ben", "Bill", "Bob", "C", "Carl", "Cody", "Cole"),
				shown(list));
		waitUntil("app-user badge", () -> shadowOf(((ImageView) row(list, "Bob").findViewById(R.id.callfree))
				.getDrawable()).getCreatedFromResId() == R.drawable.ic_phonebook_inaani);
		assertEquals(R.drawable.ic_phonebook_transparent, shadowOf(((ImageView) row(list, "Ben")
				.findViewById(R.id.callfree)).getDrawable()).getCreatedFromResId());

		View side = contacts.getView().findViewById(R.id.side_index);
		layout(contacts.getView(), 600);
		float y = side.getHeight() * 5f / 6f;
		side.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		layout(list, 120);
		assertEquals(6, list.getFirstVisiblePosition());
		AppHarness.idle();
		assertEquals("C", ((android.widget.TextView) contacts.getView().findViewById(R.id.scroll_text)).getText().toString());

		((EditText) contacts.getView().findViewById(R.id.searchText)).setText("B");
		waitUntil("search", () -> count(list) == 3);
		assertEquals(List.of("B", "Ben", "Bill", "Bob"), shown(list));
	}

	@Test
	public void favouritesListTheStarredContacts() {
		PhoneContacts.add("Alice", "15550101");
		long bob = PhoneContacts.add("Bob", "15550102");
		openContacts();
		book.findViewById(R.id.favourites_tab).performClick();
		layout(book.getWindow().getDecorView(), 800);
		FavoriteFragment favourites = page(FavoriteFragment.class);
		waitUntil("favourites page", () -> favourites.getView() != null && count(favourites.getListView()) == 0);
		ContentValues starred = new ContentValues();
		starred.put(ContactsContract.Contacts.STARRED, 1);
		AppHarness.app().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, starred, "_id = ?",
				new String[] {String.valueOf(bob)});
		waitUntil("starred contact", () -> count(favourites.getListView()) == 1);
		assertEquals(List.of("Bob"), shown(favourites.getListView()));
	}

	@Test
	public void imFriendsListTheContactsWhoUseTheAppAndOpenAChat() {
		PhoneContacts.add("Alice", "15550101");
		PhoneContacts.add("Bob", "15550002");
		openContacts();
		waitUntil("presence of Bob", () -> TopUpDatabase.getInstance(AppHarness.app()).containsNumber("15550002"));
		book.findViewById(R.id.subscribed_numbers_tab).performClick();
		layout(book.getWindow().getDecorView(), 800);
		ImsFriendsFragment friends = page(ImsFriendsFragment.class);
		waitUntil("friends", () -> friends.getView() != null && count(friends.getListView()) == 1);
		assertTrue(shown(friends.getListView()).toString(), shown(friends.getListView()).contains("Bob"));
		while (shadowOf(AppHarness.app()).getNextStartedActivity() != null) {
		}
		ListView list = friends.getListView();
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		AppHarness.idle();
		Intent chat = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals("com.elvalio.itelmobiledialer.ims.SendMessageActivity", chat.getComponent().getClassName());
		assertEquals("15550002", chat.getStringExtra("number"));
	}

	@Test
	public void addButtonOpensTheSystemInsertContactScreen() {
		openContacts();
		ContactsFragment contacts = page(ContactsFragment.class);
		contacts.getView().findViewById(R.id.add_contact).performClick();
		Intent insert = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
	}
}
