/*
 * Drives the money transfer screen from the More tab against a MobileMoneyServer on loopback,
 * whose address and port are put into the default operator's settings before the app launches.
 * Helpers open the screen, start a transfer, fill the quote form and confirm with a password.
 * Tests then wait for alerts, toasts, history rows, server events and stored transactions. Static
 * flags are reset in setUp and the client connection is closed in tearDown, since both outlive a
 * single test. One test routes traffic through a relay that splits the server's replies.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static com.elvalio.itelmobiledialer.AppHarness.app;
import static com.elvalio.itelmobiledialer.AppHarness.idle;
import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static com.elvalio.itelmobiledialer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.topup.ScreenStack;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import database.TopUpDatabase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.MobileMoneyServer;
import stubs.OperatorSwitch;

/** Issue 12: money transfer from the More grid, against the stand-in mobile-money server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest {

	private static final String USER = "15550001";
	private static final String PASSWORD = "secret1";

	private AppHarness harness;
	private MobileMoneyServer server;
	private final ScreenStack screens = new ScreenStack();
	private MoneyTransferActivity screen;

	@Before
	public void setUp() throws Exception {
		// A new process starts with no transfer or status check under way.
		TransactionLogFragment.transferInProgress = false;
		MoneyTransferFragment.amountRequested = false;
		server = new MobileMoneyServer();
		// A balance of 100 is what the balance check after a completed transfer subtracts from.
		server.addAccount(USER, PASSWORD, 100);
		server.start(0);
		harness = new AppHarness();
		// The money address and port are set on the operator before launchRegistered reads them;
		// the first test blanks the address to hide the menu item.
		harness.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("money_ip",
				InetAddress.getLoopbackAddress().getHostAddress());
		harness.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("money_port", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() {
		screens.closeAll();
		// The client is a per-app singleton, so it is closed here to keep one test's connection
		// from reaching the next.
		MobileMoneyClient.getInstance(app()).closeConnection();
		harness.stop();
		server.stop();
	}

	private void openScreen() {
		harness.launchRegistered(USER, PASSWORD);
		ScreenStack.clickMoreItem(harness, R.string.menu_money_transfer);
		screen = screens.next(MoneyTransferActivity.class);
	}

	private Spinner spinner(int id) {
		return (Spinner) screen.findViewById(id);
	}

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private List<String> history() {
		return ScreenStack.rows((ListView) screen.findViewById(R.id.money_transfer_history));
	}

	private static String latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when there is no dialog, when it is hidden or when it has no message, so
		// waitForAlert keeps polling.
		return dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null ? ""
				: shadowOf(dialog).getMessage().toString();
	}

	private static void waitForAlert(String message) {
		waitUntil("dialog " + message, () -> message.equals(latestAlert()));
	}

	/** New transfer: logs in; the input page comes with the countries, then the banks of the first. */
	private void newTransfer() {
		screen.findViewById(R.id.new_money_transfer).performClick();
		// The country list fills after login, and the banks and products of the first country
		// arrive later, so there are two waits.
		waitUntil("input page", () -> screen.inputFragment.isVisible() && spinner(R.id.mm_country).getCount() > 0);
		waitUntil("banks", () -> spinner(R.id.mm_bank).getCount() > 0 && spinner(R.id.mm_product).getCount() > 0);
	}

	private void quote(String account, String amount) {
		type(R.id.mm_account, account);
		type(R.id.mm_recipient_name, "Ali Khan");
		type(R.id.mm_amount, amount);
		screen.findViewById(R.id.mm_continue).performClick();
	}

	private void sendWithPassword(String password) {
		waitUntil("confirm page", () -> screen.confirmFragment.isVisible());
		screen.findViewById(R.id.mm_send).performClick();
		// The password is typed after the send click, because the send click is what shows the
		// password dialog.
		screen.confirmFragment.passwordField.setText(password);
		screen.confirmFragment.passwordDialog.findViewById(R.id.mm_password_ok).performClick();
	}

	@Test
	public void theMoreItemShowsOnlyWithAMoneyTransferAddress() {
		harness.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("money_ip", "");
		harness.launchRegistered(USER, PASSWORD);
		List<String> more = screenTexts(harness.showTab(4));
		assertTrue(more.toString(), more.contains(harness.root.getString(R.string.menu_topup)));
		assertFalse(more.toString(), more.contains(harness.root.getString(R.string.menu_money_transfer)));
	}

	// Job 1: "new transfer" connects, logs in with the nonce and fills the country list.
	@Test
	public void newTransferLogsInAndListsTheCountries() {
		openScreen();
		assertTrue(screenTexts(screen).toString(), screenTexts(screen).contains(screen.getString(R.string.mm_history)));
		newTransfer();
		assertEquals("Pakistan", spinner(R.id.mm_country).getItemAtPosition(0));
		assertEquals("Kenya", spinner(R.id.mm_country).getItemAtPosition(1));
		assertEquals("Meezan Bank", spinner(R.id.mm_bank).getItemAtPosition(0));
		assertTrue(server.events.toString(), server.events.contains("login " + USER));
	}

	/** Hands the server's answers on to the app in two pieces, as TCP may split them. */
	private static void relay(Socket from, Socket to, boolean split) {
		try {
			byte[] buffer = new byte[8192];
			// Pumps until read returns -1 at end of stream or 0.
			for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
				// With split, at most 3 bytes go first, then the rest after 50 ms. For example, 20
				// bytes go as 3 then 17, and 2 bytes go as 2 then 0.
				int first = split ? Math.min(3, n) : n;
				to.getOutputStream().write(buffer, 0, first);
				Thread.sleep(50);
				to.getOutputStream().write(buffer, first, n - first);
			}
		} catch (Exception e) {
			// either side closed
		}
	}

	@Test
	public void answersSplitAcrossReadsAreReadWhole() throws Exception {
		// The relay listens on a free loopback port; closing it at the end of try makes accept
		// throw and ends the accept thread.
		try (ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						// Each app connection gets its own upstream connection to the server and
						// two pump threads; only the server-to-app direction is split.
						Socket app = relay.accept();
						Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
						new Thread(() -> relay(app, upstream, false)).start();
						new Thread(() -> relay(upstream, app, true)).start();
					}
				} catch (Exception e) {
					// relay closed
				}
			});
			accept.setDaemon(true);
			accept.start();
			// The app is pointed at the relay instead of the server, so every reply it reads
			// arrives in pieces.
			harness.operatorSwitch.operator(OperatorSwitch.DEFAULT_OPERATOR_CODE).put("money_port", String.valueOf(relay.getLocalPort()));
			openScreen();
			newTransfer();
			assertEquals("Kenya", spinner(R.id.mm_country).getItemAtPosition(1));
			assertEquals("Meezan Bank", spinner(R.id.mm_bank).getItemAtPosition(0));
		}
	}

	@Test
	public void aWrongPasswordShowsLoginFailed() {
		// Changing the stored pin makes the login fail, so the input page is never added.
		server.accounts.get(USER).pin = "another";
		openScreen();
		screen.findViewById(R.id.new_money_transfer).performClick();
		waitForAlert(screen.getString(R.string.login_failed));
		assertFalse(screen.inputFragment.isAdded());
	}

	// Job 2: quote, confirm with the password, send; the result shows and is stored.
	@Test
	public void aConfirmedTransferIsDoneStoredAndListed() {
		openScreen();
		newTransfer();
		quote("12345678", "50");
		waitUntil("confirm page", () -> screen.confirmFragment.isVisible());
		// The session key of the quote and the login nonce stay out of the log.
		for (String secret : new String[] {MobileMoneyProtocol.sessionKey, MobileMoneyProtocol.nonce}) {
			// A non-empty check makes sure the log search below tests a real value.
			assertFalse(secret.isEmpty());
			assertTrue(secret, ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(secret)));
		}
		List<String> shown = screenTexts(screen);
		// A cost of 51.00 on an amount of 50, plus 0.10 for SMS, is charged in full: the balance
		// must end at 100 minus 51.10, which is 48.90.
		for (String text : new String[] {"12345678", "Ali Khan", "Meezan Bank Account credit", "50", "Cost: 51.00 (SMS 0.10)"}) {
			assertTrue(shown.toString(), shown.contains(text));
		}
		sendWithPassword(PASSWORD);
		waitForAlert("Transfer done");
		MobileMoneyServer.Transfer done = server.transfers.get(0);
		assertEquals("12345678", done.account);
		assertEquals("50", done.amount);
		assertEquals("Meezan Bank", done.bank);
		assertEquals(100 - 51.10, server.accounts.get(USER).balance, 0.001);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The history shows two rows: a day header and this transfer.
		waitUntil("history", () -> history().size() == 2);
		assertTrue(history().toString(), history().get(1).contains("12345678") && history().get(1).endsWith(" success"));
	}

	@Test
	public void aWrongPasswordInTheDialogSendsNothing() {
		openScreen();
		newTransfer();
		quote("12345678", "50");
		sendWithPassword("wrong");
		// A wrong password shows its error inside the dialog, and no transfer reaches the server.
		TextView error = (TextView) screen.confirmFragment.passwordDialog.findViewById(R.id.mm_password_error);
		assertEquals(screen.getString(R.string.password_is_not_correct), error.getText().toString());
		assertTrue(server.transfers.isEmpty());
	}

	@Test
	public void aFailedTransferShowsItsMessageAndIsStoredAsFailed() {
		openScreen();
		newTransfer();
		quote("12345678", "50");
		waitUntil("confirm page", () -> screen.confirmFragment.isVisible());
		// The balance is lowered after the quote, so only the send itself fails on the server.
		server.accounts.get(USER).balance = 10;
		sendWithPassword(PASSWORD);
		waitForAlert("Your balance is too low");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("history", () -> history().size() == 2);
		assertTrue(history().toString(), history().get(1).endsWith(" failed"));
	}

	@Test
	public void aPendingTransferIsStoredAndToldToCheckLater() {
		openScreen();
		newTransfer();
		// The server leaves a transfer to this account pending, so it is stored among the pending
		// ids.
		quote("98765432", "50");
		sendWithPassword(PASSWORD);
		waitUntil("pending transfer stored", () -> TopUpDatabase.getInstance(app()).getPendingTransactionIds().length == 1);
		// The main looper is advanced past 61 s so that the delayed "check later" alert can show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitForAlert(screen.getString(R.string.your_transaction_is_processing_check_status_later));
	}

	@Test
	public void aQuoteOverTheLimitShowsAmountTooHigh() {
		openScreen();
		newTransfer();
		// 5000 is over the server's limit; the screen must stay on the input page.
		quote("12345678", "5000");
		waitForAlert(screen.getString(R.string.amount_is_too_high));
		assertTrue(screen.inputFragment.isVisible());
	}

	// Job 3: the history in day sections from the one store; "reload pending" updates a pending transfer.
	@Test
	public void historyListsTransfersAndReloadsThePendingOne() {
		long now = System.currentTimeMillis();
		// The last argument is a time one day earlier, giving two day sections and four rows;
		// status 1 shows as success and 2 as pending.
		TopUpDatabase.getInstance(app()).insertTransaction(5001, "11112222", "Sara", "20", 1, now - 86400000L);
		openScreen();
		// The pending row is inserted only after the screen has opened, so the update checked
		// below follows the reload click.
		TopUpDatabase.getInstance(app()).insertTransaction(5002, "99990000", "Omar", "30", 2, now);
		server.transfers.add(new MobileMoneyServer.Transfer(5002, USER, "99990000", "Omar", "JazzCash", "Wallet", "30", 2));
		waitUntil("history", () -> history().size() == 4);
		assertTrue(history().toString(), history().get(1).contains("99990000") && history().get(1).endsWith(" pending"));
		assertTrue(history().toString(), history().get(3).contains("11112222") && history().get(3).endsWith(" success"));
		screen.findViewById(R.id.reload_pending_transaction).performClick();
		waitUntil("status updated", () -> TopUpDatabase.getInstance(app()).getPendingTransactionIds().length == 0);
		waitUntil("history updated", () -> history().get(1).endsWith(" success"));
		assertTrue(server.events.contains("status " + USER));
	}

	@Test
	public void openingWithAPendingTransferChecksItsStatus() {
		TopUpDatabase.getInstance(app()).insertTransaction(5003, "99991111", "Omar", "30", 2, System.currentTimeMillis());
		server.transfers.add(new MobileMoneyServer.Transfer(5003, USER, "99991111", "Omar", "JazzCash", "Wallet", "30", 2));
		openScreen();
		waitUntil("history updated", () -> history().size() == 2 && history().get(1).endsWith(" success"));
		assertTrue(server.events.contains("status " + USER));
	}

	// Job 4: a dropped connection is told with the "connection closed" toast, and back leaves.
	@Test
	public void aDroppedConnectionToastsAndBackLeaves() {
		openScreen();
		newTransfer();
		server.stop();
		// After the server stops, the client must notice that it is disconnected; choosing another
		// country then needs the server and must raise the toast.
		waitUntil("connection closed", () -> !MoneyTransferActivity.mobileMoneyClient.isConnected());
		spinner(R.id.mm_country).setSelection(1);
		ScreenStack.waitForToast(screen.getString(R.string.connection_closed_alert));
		// The first back returns from the input page to the history page; the second finishes the
		// activity.
		screen.onBackPressed();
		idle();
		waitUntil("history page", () -> screen.findViewById(R.id.money_transfer_history) != null);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
