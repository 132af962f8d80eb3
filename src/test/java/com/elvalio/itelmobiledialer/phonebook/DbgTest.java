package com.elvalio.itelmobiledialer.phonebook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.elvalio.itelmobiledialer.AppHarness;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
	@Test
	public void t() {
		PhoneContacts.install();
		PhoneContacts.add("Alice Smith", "15550101");
		android.database.Cursor c = AppHarness.app().getContentResolver().query(android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "15550101"), new String[]{"display_name"}, null, null, null);
		System.out.println("DBG " + c.getCount());
		System.out.println("DBG name " + com.elvalio.itelmobiledialer.util.ContactUtils.getContactName(AppHarness.app(), "15550101"));
	}
}
