/*
 * Exercises the dialpad, tab 2 of the root, for a registered user: keypad and hardware keys edit
 * the number at the caret, the switch answers a rate for the prefix, the popup copies and pastes,
 * an overlong number is refused, a secret code shows the account and back asks to exit, operator
 * websites rotate and a picked contact fills the number. Each test first calls open(), which
 * launches and waits for registration before showing the tab; the harness is stopped after every
 * test.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.AppHarness.idle;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

	private AppHarness harness;
	private ITelMobileDialerGUI pad;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private void open() {
		harness.launchRegistered("15550001", "secret1");
		pad = (ITelMobileDialerGUI) harness.showTab(2);
	}

	/** The keypad key labelled with this digit, as the user sees it. */
	private View key(String label) {
		// Keys are found through their visible label, row by row through the keypad layout, so the
		// test presses what the user would see.
		LinearLayout table = (LinearLayout) pad.findViewById(R.id.tableLayout);
		for (int i = 0; i < table.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView number = (TextView) row.getChildAt(j).findViewById(R.id.textNumber);
				if (label.contentEquals(number.getText())) {
					return row.getChildAt(j);
				}
			}
		}
		throw new AssertionError("no key " + label);
	}

	private void type(String digits) {
		for (char c : digits.toCharArray()) {
			key(String.valueOf(c)).performClick();
		}
	}

	private String number() {
		return pad.numberView.getText().toString();
	}

	private String text(int id) {
		return ((TextView) pad.findViewById(id)).getText().toString();
	}

	@Test
	public void keysTypeTheNumberAndTheSwitchAnswersItsRate() {
		open();
		assertEquals("Loopback Telecom", text(R.id.operator));
		assertEquals(pad.getString(R.string.registered), text(R.id.status));
		assertEquals("www.loopback-telecom.example", text(R.id.website));
		assertEquals("Balance: 12.50 USD", ((TextView) harness.root.findViewById(R.id.info)).getText().toString());
		// A long press on 0 types "+", so "4420" follows it as "+4420".
		key("0").performLongClick();
		type("4420");
		assertEquals("+4420", number());
		pad.findViewById(R.id.delete).performClick();
		assertEquals("+442", number());
		// After the delete the number is "+442", so the switch is asked for prefix 442; the test
		// waits both for the switch's logged answer and for the rate view to show it.
		waitUntil("rate of 442", () -> harness.operatorSwitch.events.contains("RATE 442 0.0350")
				&& text(R.id.rate).endsWith("0.0350"));
		assertEquals(pad.getString(R.string.rate) + "0.0350", text(R.id.rate));
		// 12.50 USD at 0.035 a minute lasts 357.14 minutes.
		assertEquals(pad.getString(R.string.duration) + "357:08 min", text(R.id.duration));
		// A long press on delete clears the whole number, and the rate text goes with it.
		pad.findViewById(R.id.delete).performLongClick();
		assertEquals("", number());
		assertEquals("", text(R.id.rate));
	}

	@Test
	public void typingInsertsAtTheCaretAndDeleteTakesTheSelectionOrTheCharacterBefore() {
		open();
		type("123");
		pad.numberView.setSelection(1);
		type("9");
		assertEquals("1923", number());
		assertEquals(2, pad.numberView.getSelectionStart());
		pad.numberView.setSelection(1, 3);
		pad.findViewById(R.id.delete).performClick();
		assertEquals("13", number());
		pad.numberView.setSelection(0);
		pad.findViewById(R.id.delete).performClick();
		assertEquals("13", number());
		// A key press with everything selected replaces the number.
		pad.numberView.selectAll();
		type("5");
		assertEquals("5", number());
		// A hardware keyboard types and deletes the same way.
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7)));
		assertEquals("57", number());
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
		assertEquals("5", number());
		// Twenty-four more digits after "5" stop at 22 characters, the cap on typed input.
		type("123456789012345678901234");
		assertEquals(22, number().length());
	}

	@Test
	public void popupCopiesPastesAndAnOverlongNumberIsRefused() {
		open();
		type("5551234");
		pad.numberView.performLongClick();
		View popup = pad.popupWindow.getContentView();
		popup.findViewById(R.id.select_all_button).performClick();
		popup.findViewById(R.id.copy_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) pad.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5551234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(pad.getString(R.string.text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
		assertFalse(pad.popupWindow.isShowing());

		clipboard.setPrimaryClip(ClipData.newPlainText("n", "12345678901234567890123"));
		pad.numberView.setSelection(3, 5);
		pad.numberView.performLongClick();
		pad.popupWindow.getContentView().findViewById(R.id.paste_button).performClick();
		// The 23-digit clip replaces "12", selection 3 to 5 of "5551234": "555", the clip and "34"
		// make 28 characters, with the caret at 3 + 23 = 26.
		assertEquals("55512345678901234567890123" + "34", number());
		assertEquals(26, pad.numberView.getSelectionStart());
		pad.findViewById(R.id.call).performClick();
		idle();
		assertEquals(pad.getString(R.string.dialed_number_too_long), text(R.id.status));
		// The refused number never reaches the switch: no CALL event is logged.
		assertFalse(harness.operatorSwitch.events.toString(),
				harness.operatorSwitch.events.stream().anyMatch(e -> e.startsWith("CALL ")));

		// A clip shorter than the selection it replaces leaves the caret right after the clip.
		pad.numberView.setText("5551234");
		clipboard.setPrimaryClip(ClipData.newPlainText("n", "9"));
		pad.numberView.setSelection(0, 6);
		pad.numberView.performLongClick();
		pad.popupWindow.getContentView().findViewById(R.id.paste_button).performClick();
		// Selection 0 to 6 of "5551234" is "555123"; the clip "9" replaces it, leaving "94" with
		// the caret at 1.
		assertEquals("94", number());
		assertEquals(1, pad.numberView.getSelectionStart());
	}

	@Test
	public void secretCodeShowsTheAccountAndBackAsksToExit() {
		// The secret code, dialed with call, shows the account details in a dialog and is not sent
		// to the switch as a call.
		open();
		type("*#00*00*00#*");
		pad.findViewById(R.id.call).performClick();
		idle();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(info).getMessage().toString();
		assertTrue(message, message.contains("Username: 15550001") && message.contains("Version : 4.3.31"));
		assertTrue(harness.operatorSwitch.events.stream().noneMatch(e -> e.startsWith("CALL ")));

		// Back is handled by the dialpad and asks for confirmation; accepting finishes the root,
		// and the service then stops itself.
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(pad.getString(R.string.exit_confirmation), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(harness.root.isFinishing());
		// The service's stop may need further looper work, so the test polls rather than asserting
		// once.
		waitUntil("service stopped", () -> shadowOf(harness.service.get()).isStoppedBySelf());
	}

	@Test
	public void pickedContactFillsTheNumberAndWebsitesRotate() {
		PhoneContacts.install();
		PhoneContacts.add("Ann", "+1 (555) 010-9999");
		harness.operatorSwitch.operator("7788").put("websites", "one.example|two.example");
		open();
		assertEquals("one.example", text(R.id.website));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("two.example", text(R.id.website));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("one.example", text(R.id.website));
		// The switch's website update goes on with the one rotation, not a second beside it.
		harness.service.get().broadcastOperatorWebsiteUpdate();
		idle();
		assertEquals("two.example", text(R.id.website));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("one.example", text(R.id.website));

		// Row 1 is Ann: "+1 (555) 010-9999" fills the number as "15550109999", with every sign
		// dropped; row 2 matches no contact added here, so a toast shows and the number stays.
		result(new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
		assertEquals("15550109999", number());
		result(new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "2")));
		assertEquals(pad.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
		assertEquals("15550109999", number());

		// Destroying the tab activities destroys the dialpad, which must also remove its pending
		// website rotation from the handler.
		harness.root.getLocalActivityManager().dispatchDestroy(true);
		assertTrue(pad.isDestroyed());
		assertFalse(pad.handler.hasCallbacks(pad.websiteRotator));
	}

	/** The contact picker's answer (request 0), as the system hands it back to the dialpad. */
	private void result(Intent data) {
		pad.onActivityResult(0, Activity.RESULT_OK, data);
		idle();
	}
}
