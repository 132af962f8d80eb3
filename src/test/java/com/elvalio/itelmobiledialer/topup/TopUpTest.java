/*
 * Drives the top-up feature end to end under Robolectric against a top-up server on a loopback
 * port. setUp starts the server on a free port, registers one user and writes that port into the
 * default operator's settings, so the app connects there once a test signs in and opens the
 * history screen from the More grid. ScreenStack starts each screen the app asks for, so the
 * history, form and confirm screens stack up and close in reverse order. Tests wait on list rows,
 * toasts and the server's event log rather than fixed delays.
 */
package com.elvalio.itelmobiledialer.topup;

import static com.elvalio.itelmobiledialer.AppHarness.app;
import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import database.TopUpDatabase;
import database.TopUpRequest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLog;

import stubs.OperatorSwitch;
import stubs.TopUpServer;

/** Issue 11: mobile top-up from the More grid, against the stand-in top-up server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

	/**
	 * The account the server knows; launchRegistered signs in with it, and the server's login,
	 * status and logout events name this user.
	 */
	private static final String USER = "15550001";
	private static final String PASSWORD = "secret1";

	private AppHarness harness;
	private TopUpServer server;
	/**
	 * JUnit makes a new test instance for each test, so every test starts with an empty stack.
	 */
	private final ScreenStack screens = new ScreenStack();

	@Before
	public void setUp() throws Exception {
		server = new TopUpServer();
		server.addUser(USER, PASSWORD);
		// Port 0 lets the server take any free port, which getPort then reports.
		server.start(0);
		harness = new AppHarness();
		// This must come after start, since only then does getPort return the bound port that the
		// app reads from topup_port.
		harness.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("topup_port", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() {
		// The screens go first, while the engine and harness they use are still running; the
		// server stops last so a late request can still be answered.
		screens.closeAll();
		TopUpEngine.getInstance(app()).disconnect();
		harness.stop();
		server.stop();
	}

	private TopUpLogReportActivity openHistory() {
		harness.launchRegistered(USER, PASSWORD);
		ScreenStack.clickMoreItem(harness, R.string.menu_topup);
		// The history screen is the first screen the More item opens; the form is only reached
		// from its new-top-up button.
		return screens.next(TopUpLogReportActivity.class);
	}

	private MobileTopUpActivity newTopUp(TopUpLogReportActivity history) {
		history.findViewById(R.id.new_topup).performClick();
		MobileTopUpActivity form = screens.next(MobileTopUpActivity.class);
		// The country list arrives from the server after the form starts, and later steps select
		// by position, so nothing may happen until the list has at least one entry.
		waitUntil("country list", () -> form.countrySpinner.getCount() > 0);
		return form;
	}

	/** Pakistan, Next, Jazz Prepaid, the number and the amount, Continue. */
	private void fillAndContinue(MobileTopUpActivity form, String number, String amount) {
		// Position 1 is the second country the form lists; the first test checks that it is
		// Pakistan.
		form.countrySpinner.setSelection(1);
		form.findViewById(R.id.button_next).performClick();
		// Next asks for operators and services; number and amount are typed only once both
		// spinners are filled, as Continue reads all four.
		waitUntil("operator list", () -> form.operatorSpinner.getCount() > 0 && form.serviceSpinner.getCount() > 0);
		form.mobileText.setText(number);
		form.amountText.setText(amount);
		form.findViewById(R.id.button_continue).performClick();
	}

	/**
	 * Writes a row straight into the app's database, bypassing the server. In the history test,
	 * status 1 draws as success, 0 as failed, and 2 is the one the status check updates.
	 */
	private static void addHistory(String number, int status, int referenceId, long time) {
		TopUpRequest request = new TopUpRequest();
		request.mobileNumber = number;
		request.amount = "100";
		request.status = status;
		request.referenceId = referenceId;
		request.time = time;
		TopUpDatabase.getInstance(app()).insertTopUpRequest(request);
	}

	// Job 1: opening the history sets the connection; "new top-up" connects and logs in with the challenge.
	@Test
	public void newTopUpFromTheHistoryLogsInAndListsTheCountries() {
		TopUpLogReportActivity history = openHistory();
		assertTrue(screenTexts(history).toString(), screenTexts(history).contains(history.getString(R.string.mtu_history)));
		MobileTopUpActivity form = newTopUp(history);
		assertEquals("Bangladesh", form.countrySpinner.getItemAtPosition(0));
		assertEquals("Pakistan", form.countrySpinner.getItemAtPosition(1));
		assertTrue(server.events.toString(), server.events.contains("login " + USER));
		// The session key of the country list stays out of the log.
		String key = TopUpEngine.getInstance(app()).password;
		// Checked first because every message contains the empty string, so noneMatch would fail
		// for a reason unrelated to logging.
		assertFalse(key.isEmpty());
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(key)));
	}

	@Test
	public void newTopUpWithoutTheServerToastsNotConnected() throws Exception {
		// A port held by a socket that does not listen: connecting is refused (a freed port could be reused).
		try (Socket notListening = new Socket()) {
			// The socket is bound but never listens, and stays bound for the whole try block, so
			// nothing else can take the port while the app tries it.
			notListening.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			harness.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("topup_port",
					String.valueOf(notListening.getLocalPort()));
			TopUpLogReportActivity history = openHistory();
			history.findViewById(R.id.new_topup).performClick();
			ScreenStack.waitForToast(history.getString(R.string.not_connected_to_server));
			// Only the toast appears: the form screen was never started.
			assertNull(shadowOf(app()).getNextStartedActivity());
		}
	}

	@Test
	public void aWrongPasswordToastsLoginFailedAndClosesTheForm() {
		// Registers the same user again with a different password, so the password the app signs
		// in with no longer matches.
		server.addUser(USER, "another");
		TopUpLogReportActivity history = openHistory();
		history.findViewById(R.id.new_topup).performClick();
		MobileTopUpActivity form = screens.next(MobileTopUpActivity.class);
		ScreenStack.waitForToast(form.getString(R.string.login_failed));
		assertTrue(form.isFinishing());
		assertTrue(server.events.contains("login failed " + USER));
	}

	// Job 2: the history in day sections with its icons; a pending top-up is checked again on resume.
	@Test
	public void historyShowsDaysAndIconsAndUpdatesAPendingTopUp() {
		long now = System.currentTimeMillis();
		// 86400000 ms is one day, so two rows fall on yesterday, one second apart, and one falls
		// on today.
		addHistory("03001111111", 1, 900, now - 86400000L);
		addHistory("03002222222", 0, 901, now - 86400000L + 1000);
		addHistory("03003333000", 2, 1001, now);
		// The server's record for reference 1001 is what the status check on resume reads for the
		// today row.
		server.records.add(new TopUpServer.TopUp(1001, USER, 1, "03003333000", "100", 2));
		TopUpLogReportActivity history = openHistory();
		ListView list = (ListView) history.findViewById(R.id.topup_history);
		// Five rows means two day headers plus three top-ups, newest first: 0 today's header, 1
		// the 1001 row, 2 yesterday's header, 3 the 901 row, 4 the 900 row. Row 1 ending in
		// success shows the status check has updated it.
		waitUntil("status check", () -> ScreenStack.rows(list).size() == 5 && ScreenStack.rows(list).get(1).endsWith(" success"));
		List<String> rows = ScreenStack.rows(list);
		assertTrue(rows.get(1), rows.get(1).contains("03003333000"));
		assertTrue(rows.get(3), rows.get(3).contains("03002222222") && rows.get(3).endsWith(" failed"));
		assertTrue(rows.get(4), rows.get(4).contains("03001111111") && rows.get(4).endsWith(" success"));
		// The two header rows differ because they are for different days.
		assertFalse(rows.get(0).equals(rows.get(2)));
		assertTrue(server.events.contains("status " + USER));
	}

	// Job 3: country, Next, operator and service, number and amount; Continue gets the quote and opens Confirm.
	@Test
	public void continueGetsTheQuoteAndOpensConfirm() {
		MobileTopUpActivity form = newTopUp(openHistory());
		// Continue stays hidden on the country page and appears only after Next has loaded the
		// operators.
		assertEquals(View.GONE, form.findViewById(R.id.button_continue).getVisibility());
		form.countrySpinner.setSelection(1);
		form.findViewById(R.id.button_next).performClick();
		waitUntil("operator list", () -> form.operatorSpinner.getCount() > 0 && form.serviceSpinner.getCount() > 0);
		assertEquals(View.VISIBLE, form.findViewById(R.id.button_continue).getVisibility());
		assertEquals("Jazz", form.operatorSpinner.getItemAtPosition(0));
		assertEquals("Prepaid", form.serviceSpinner.getItemAtPosition(0));
		form.mobileText.setText("03001234567");
		form.amountText.setText("1000");
		form.findViewById(R.id.button_continue).performClick();
		ConfirmTopUpActivity confirm = screens.next(ConfirmTopUpActivity.class);
		assertEquals("03001234567", confirm.getIntent().getStringExtra("mobile"));
		assertEquals("0", form.engine.amountResult.balanceStatus);
	}

	@Test
	public void nextSendsTheOperatorRequestOffTheMainThread() throws Exception {
		MobileTopUpActivity form = newTopUp(openHistory());
		// Next is pressed without choosing a country, so the form uses whatever the country
		// spinner has selected.
		form.findViewById(R.id.button_next).performClick();
		// The main looper is not run here: the request goes out from the task's own thread.
		for (long end = System.currentTimeMillis() + 10000; form.engine.operatorList == null
				&& System.currentTimeMillis() < end; ) {
			// Only real time passes here; the main looper is not run, so the operator list can
			// only arrive from another thread.
			Thread.sleep(20);
		}
		assertNotNull(form.engine.operatorList);
	}

	@Test
	public void wrongInputGetsItsMessage() {
		MobileTopUpActivity form = newTopUp(openHistory());
		// Three wrong inputs in turn, each giving its own toast: empty number, empty amount, then
		// an amount of 9999 that is too high.
		fillAndContinue(form, "", "100");
		ScreenStack.waitForToast(form.getString(R.string.please_entery_mobile_number));
		form.mobileText.setText("03001234567");
		form.amountText.setText("");
		form.findViewById(R.id.button_continue).performClick();
		ScreenStack.waitForToast(form.getString(R.string.please_enter_topup_amount));
		form.amountText.setText("9999");
		form.findViewById(R.id.button_continue).performClick();
		ScreenStack.waitForToast("Amount is too high");
		// None of the three attempts starts the confirm screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void thePhonebookFillsTheNumberAndBackReturnsToTheCountryPage() {
		MobileTopUpActivity form = newTopUp(openHistory());
		form.findViewById(R.id.button_next).performClick();
		waitUntil("operator list", () -> form.operatorSpinner.getCount() > 0);
		form.findViewById(R.id.button_phonebook).performClick();
		// The phonebook button starts a pick intent. The contacts data is faked below by attaching
		// a one-row cursor to the picked Uri, then returning that Uri as the pick's result.
		Intent pick = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://com.android.contacts/data/phones/7");
		RoboCursor contact = new RoboCursor();
		contact.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER));
		contact.setResults(new Object[][] {{"03007654321"}});
		shadowOf(app().getContentResolver()).setCursor(picked, contact);
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("03007654321", form.mobileText.getText().toString());
		// The first Back returns to the country page with its Next button shown and Continue
		// hidden; the second Back finishes the form.
		form.findViewById(R.id.button_back).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.country_layout).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.button_next).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.button_continue).getVisibility());
		form.findViewById(R.id.button_back).performClick();
		assertTrue(form.isFinishing());
	}

	// Job 4: Confirm shows the top-up and its cost, sends it, stores the result and the history shows it.
	@Test
	public void confirmSendsTheTopUpAndTheHistoryShowsIt() {
		// The server's operator order differs from the spinner's sorted one: the choice is found by name.
		TopUpServer.Operator ufone = new TopUpServer.Operator(4, "Ufone", 1000);
		// Placed at index 0 of the server's first country, ahead of the operator the form later
		// picks, so choosing by position would send the wrong id.
		ufone.services.add(new TopUpServer.Service(41, "Bundle", 0.01, 0));
		server.countries.get(0).operators.add(0, ufone);
		TopUpLogReportActivity history = openHistory();
		MobileTopUpActivity form = newTopUp(history);
		fillAndContinue(form, "03001234567", "1000");
		ConfirmTopUpActivity confirm = screens.next(ConfirmTopUpActivity.class);
		List<String> shown = screenTexts(confirm);
		for (String text : new String[] {"03001234567", "1000 PKR", "Pakistan", "Jazz", "Prepaid", "Cost: 3.70 USD"}) {
			assertTrue(shown.toString(), shown.contains(text));
		}
		confirm.findViewById(R.id.confirm_button).performClick();
		ScreenStack.waitForToast("Top-up done");
		TopUpServer.TopUp done = server.record(1001);
		assertEquals("03001234567", done.mobileNumber);
		assertEquals("1000", done.amount);
		// Id 1 rather than the new operator's id 4 shows that the operator was matched by its
		// name.
		assertEquals(1, done.operatorId);
		waitUntil("logout after the result", () -> server.events.contains("logout " + USER));
		assertTrue(confirm.isFinishing());
		// The confirm screen closes first, then the form; after that the history screen resumes
		// and reloads.
		screens.closeTop();
		assertTrue(form.isFinishing());
		screens.closeTop();
		// Two entries are expected: one day header and the new top-up.
		waitUntil("history row", () -> ((ListView) history.findViewById(R.id.topup_history)).getAdapter().getCount() == 2);
		List<String> rows = ScreenStack.rows((ListView) history.findViewById(R.id.topup_history));
		assertTrue(rows.toString(), rows.get(1).contains("03001234567") && rows.get(1).endsWith(" success"));
	}
}
