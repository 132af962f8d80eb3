/*
 * Runs a mobile money transfer screen that swaps three pages (transaction history, transfer input
 * and transfer confirmation) in one container and talks to a server through a shared static
 * client. Background tasks connect the client when needed and write requests to its socket.
 * Replies arrive as broadcast actions in actionReceiver, which reads results from the client's
 * fields, then moves between pages or shows dialogs. Transfer data sits in static fields shared
 * with the pages, and tasks show the client's shared progress dialog while the receiver dismisses
 * it. actionReceiver is registered only from onResume to onPause, while the balance and exit
 * receivers stay registered from onCreate to onDestroy.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import database.TopUpDatabase;
import request.RequestBuilder;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.net.Socket;
import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity {
	private AlertDialog.Builder confirmDialogBuilder;
	private AlertDialog.Builder infoDialogBuilder;

	/**
	 * Static, so every instance and page sees the same value; this class only clears it, when a
	 * transfer reply ends with a status other than 2.
	 */
	public static boolean transferInProgress;
	private TransactionLogFragment reportFragment;
	MoneyTransferFragment inputFragment;
	MoneyTransferFragment confirmFragment;
	public static MobileMoneyClient mobileMoneyClient;
	Handler handler;
	/**
	 * Each switch method copies currentPage here before setting currentPage to the new page's
	 * fragment tag.
	 */
	public String previousPage = "";
	public String currentPage = "";
	FragmentTransaction fragmentTransaction;

	public static TopupAmountInfo transferDetails;
	public static TransferForm transferForm;
	/**
	 * Filled from the client's country list after login, and replaced whenever a country list
	 * reply arrives.
	 */
	public ArrayList<NamedCode> countries;
	/**
	 * Paging state for the history page, reset to zero on every call to switchToReportFragment,
	 * even when that page is already shown.
	 */
	public int reportPage;
	public int reportOffset;
	public int reportTotal;

	/**
	 * Connects the shared client if needed, then hands off to requestDialerLogin; on failure it
	 * dismisses the shared progress dialog and posts a connection-closed toast through the
	 * main-thread handler.
	 */
	class LoginRetryTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (!mobileMoneyClient.isConnected()) {
				mobileMoneyClient.connect();
			}
			if (mobileMoneyClient.isConnected()) {
				requestDialerLogin();
			} else {
				MobileMoneyClient.progressDialog.dismiss();
				handler.post(new ActivityConnectionClosedToast(new ActivityConnectionClosedHandler()));
			}
			return null;
		}
	}


	/**
	 * Sends a country list request carrying only the user name; the matching branch of
	 * actionReceiver later copies the client's list and opens the input page.
	 */
	class CountryListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (!mobileMoneyClient.isConnected()) {
				mobileMoneyClient.connect();
			}
			if (mobileMoneyClient.isConnected()) {
				Socket socket = mobileMoneyClient.getSocket();
				String username = MobileMoneyClient.userName;
				Log.v("LogMobileMoney", "sendCountryListRequest:");
				MobileMoneyProtocol.writeToSocket(socket, RequestBuilder.buildCountryListRequest(username));
			} else {
				MobileMoneyClient.progressDialog.dismiss();
				handler.post(new ActivityConnectionClosedToast(new ActivityConnectionClosedHandler()));
			}
			return null;
		}
	}


	/**
	 * When both keys are present, the balance update wins and the registration flag is ignored.
	 */
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					setBalanceText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					updateRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
	};

	/**
	 * Only the presence of the "exit" key matters; its value is never read.
	 */
	BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("exit")) {
					finish();
				}
			}
		}
	};

	public MoneyTransferActivity() {
		// The tasks are created here but not started
		new LoginRetryTask();
		new CountryListTask();
	}

	/**
	 * Needs the content view already set, which onCreate does before calling this.
	 */
	public void setBalanceText(String balance) {
		TextView balanceText = (TextView) findViewById(R.id.info);
		balanceText.setText(balance);
	}

	/**
	 * Same as requestDialerLogin: each call starts a new login task.
	 */
	public void retryDialerLogin() {
		requestDialerLogin();
	}

	/**
	 * Every call creates a new DialerLoginTask, since an AsyncTask can run only once.
	 */
	public void requestDialerLogin() {
		Log.v("MobileMoneyActivity", "sendDialerLoginRequest");
		new DialerLoginTask().execute();
	}

	class DialerLoginTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Any dialog still showing is dismissed first, so only the newest dialog is referenced
			// by the shared field; it is cancelable so the user can back out of a slow reply.
			if (MobileMoneyClient.progressDialog != null && MobileMoneyClient.progressDialog.isShowing()) {
				MobileMoneyClient.progressDialog.dismiss();
			}
			MobileMoneyClient.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
			MobileMoneyClient.progressDialog.setCancelable(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!mobileMoneyClient.isConnected()) {
				mobileMoneyClient.connect();
			}

			if (mobileMoneyClient.isConnected()) {
				// Sends the stored user name and PIN; the answer is handled by the
				// login_success_action or login_failed_action branch of actionReceiver.
				MobileMoneyProtocol.sendLoginRequest(mobileMoneyClient.getSocket(), MobileMoneyClient.userName, MobileMoneyClient.userPin);
			} else {
				MobileMoneyClient.progressDialog.dismiss();
				handler.post(new ActivityConnectionClosedToast(new ActivityConnectionClosedHandler()));
			}

			return null;
		}
	}

	public void switchToConfirmFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferConfirmFragment: " + confirmFragment.isAdded());
		try {
			// Replacing only when the fragment is not added keeps repeated calls from re-adding
			// it; any exception from the transaction is logged and the page stays as it was.
			if (!confirmFragment.isAdded()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferConfirmFragment";
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.mobile_money_page_container, confirmFragment, "MoneyTransferConfirmFragment");
				fragmentTransaction.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void switchToInputFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferInputFragment: " + inputFragment.isAdded());
		try {
			if (!inputFragment.isAdded()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferInputFragment";
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.mobile_money_page_container, inputFragment, "MoneyTransferInputFragment");
				fragmentTransaction.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void switchToReportFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferReportFragment: " + reportFragment.isAdded());
		try {
			// Paging resets come before the isAdded check, so returning to an already visible
			// history page still restarts it at page zero.
			reportOffset = 0;
			reportPage = 0;
			reportTotal = 0;
			if (!reportFragment.isAdded()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferReportFragment";
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.mobile_money_page_container, reportFragment, "MoneyTransferReportFragment");
				fragmentTransaction.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = null;
		// Back steps confirm to input to history, and only the history page lets the activity
		// close; when none of the three is visible, back does nothing.
		if ((fragment = getSupportFragmentManager().findFragmentByTag("MoneyTransferConfirmFragment")) != null && fragment.isVisible()) {
			switchToInputFragment();
		} else if ((fragment = getSupportFragmentManager().findFragmentByTag("MoneyTransferInputFragment")) != null && fragment.isVisible()) {
			switchToReportFragment();
		} else if ((fragment = getSupportFragmentManager().findFragmentByTag("MoneyTransferReportFragment")) != null && fragment.isVisible()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client is fetched before any task can run, since all of them read the static field.
		mobileMoneyClient = MobileMoneyClient.getInstance(this);
		transferDetails = new TopupAmountInfo();
		transferForm = new TransferForm();
		handler = new Handler();
		countries = new ArrayList<NamedCode>();

		setContentView(R.layout.money_transfer_container);

		// Create new fragment and transaction
		reportFragment = new TransactionLogFragment();
		inputFragment = MoneyTransferFragment.newInstance(false);
		confirmFragment = MoneyTransferFragment.newInstance(true);

		// The history page is the first page shown.
		switchToReportFragment();

		LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("splash_intent"));

		setBalanceText(ITelMobileDialerGUI.balanceText);

		updateRegistrationStatus(SIPProvider.registered);
		
		// The registration icon is hidden when the STUN info reports no VOIP.
		if(!SIPProvider.getStunInfo().VOIP){
			findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the shared connection here means the next screen using the client has to connect
		// again.
		mobileMoneyClient.closeConnection();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Android throws IllegalArgumentException when the receiver is not registered; it is
			// logged and ignored.
			unregisterReceiver(actionReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		// Each action string must match the sender's string character for character, spelling
		// included.
		filter.addAction("counrty_list_action");
		filter.addAction("login_success_action");
		filter.addAction("amount_action");
		filter.addAction("money_transfer_action");
		filter.addAction("bank_list_action");
		filter.addAction("login_failed_action");
		registerReceiver(actionReceiver, filter);
		Log.v("LogMobileMoney", "onResume-Activity");
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("LogMobileMoney", "Activity BroadcastReceived for action  : " + intent.getAction());
			if (intent.getAction().equals("login_success_action")) {
				// Pending transaction ids come from the local database; when there are any, the
				// status check keeps the progress dialog up, otherwise it is closed here.
				String[] transactionIds = TopUpDatabase.getInstance(MoneyTransferActivity.this).getPendingTransactionIds();
				if (transactionIds.length > 0) {
					checkMobileMoneyStatus(transactionIds);
				} else {
					MobileMoneyClient.progressDialog.dismiss();
				}

				ArrayList<NamedCode> countryList = mobileMoneyClient.countryList;
				if (countryList != null) {
					// Appended without clearing, unlike the country list branch below, which
					// replaces the contents.
					countries.addAll(countryList);
				}
			} else if (intent.getAction().equals("counrty_list_action")) {
				MobileMoneyClient.progressDialog.dismiss();

				// countries is set in onCreate, so the clear-and-copy path is the usual one; the
				// else branch would share the client's list object itself.
				if (countries != null) {
					countries.clear();
					countries.addAll(mobileMoneyClient.countryList);
				} else {
					countries = mobileMoneyClient.countryList;
				}

				switchToInputFragment();
			} else if (intent.getAction().equals("amount_action")) {
				MobileMoneyClient.progressDialog.dismiss();
				// Cleared before the status is checked, so it is reset for success and error
				// alike.
				MoneyTransferFragment.amountRequested = false;
				transferDetails = mobileMoneyClient.topupInfo;
				// A balance status of "0" is the only one that leads to the confirm page. For any
				// other status a non-empty server message is shown as is; otherwise the code picks
				// a local text, e.g. "-2" with an empty message shows low_balance, and an unlisted
				// code such as "-3" falls to unknown_error.
				if ("0".equals(transferDetails.balanceStatus)) {
					if (inputFragment.progressDialog != null) {
						inputFragment.progressDialog.dismiss();
						inputFragment.progressDialog = null;
					}
					switchToConfirmFragment();
				} else {
					if (transferDetails.statusMessage.length() > 0) {
						showInfoDialog(transferDetails.statusMessage, false);
					} else {
						String message = null;
						switch (transferDetails.balanceStatus) {
						case "-1":
							message = getString(R.string.unknown_error);
							break;
						case "-2":
							message = getString(R.string.low_balance);
							break;
						case "-4":
							message = getString(R.string.agent_low_balance);
							break;
						case "-5":
							message = getString(R.string.agent_rate_not_found);
							break;
						case "-8":
							message = getString(R.string.amount_is_too_low);
							break;
						case "-9":
							message = getString(R.string.amount_is_too_high);
							break;
						case "-10":
							message = getString(R.string.invalid_amount);
							break;
						default:
							message = getString(R.string.unknown_error);
							break;
						}
						showInfoDialog(message, false);
					}
				}
			} else if (intent.getAction().equals("bank_list_action")) {
				MobileMoneyClient.progressDialog.dismiss();
				inputFragment.showBanks(mobileMoneyClient.bankInfo);
			} else if (intent.getAction().equals("login_failed_action")) {
				MobileMoneyClient.progressDialog.dismiss();
				showInfoDialog(getString(R.string.login_failed), false);
			} else if (intent.getAction().equals("money_transfer_action")) {
				MobileMoneyClient.progressDialog.dismiss();
				// Without a status or form nothing is stored; the connection is just closed.
				if(mobileMoneyClient.transactionStatus!=null && transferForm!=null){
					// The transaction id and status id must be numeric strings for parseInt. A
					// non-empty account number means a fresh transfer, so a new row is inserted;
					// an empty one means the form was already cleared, so only the stored status
					// is updated.
					if (!mobileMoneyClient.transactionStatus.transactionId.equals("")) {
						if(!transferForm.accountNumber.equals("")) {
							TopUpDatabase.getInstance(MoneyTransferActivity.this).insertTransaction(Integer.parseInt(mobileMoneyClient.transactionStatus.transactionId),
									transferForm.accountNumber, transferForm.recipientName, transferForm.amount, Integer.parseInt(mobileMoneyClient.transactionStatus.statusId), System.currentTimeMillis());
						} else {
							TopUpDatabase.getInstance(MoneyTransferActivity.this).updateTransactionStatus(Integer.parseInt(mobileMoneyClient.transactionStatus.transactionId), Integer.parseInt(mobileMoneyClient.transactionStatus.statusId));
						}
					}
	
					Log.d("dev_money",mobileMoneyClient.transactionStatus.transactionId+" : "+mobileMoneyClient.transactionStatus.statusId);
	
	
					// A status other than 2 ends the transfer only when the confirm page still
					// holds its progress dialog: the dialog is closed, the flag cleared, the
					// connection closed and the server message shown with a return to history.
					// With status 2 the dialog stays up.
					if(Integer.parseInt(mobileMoneyClient.transactionStatus.statusId) !=2 ){
						if(confirmFragment.progressDialog!=null){
							confirmFragment.progressDialog.dismiss();
							confirmFragment.progressDialog = null;
							transferInProgress = false;
	
							mobileMoneyClient.closeConnection();
							showInfoDialog(mobileMoneyClient.transactionStatus.statusMessage, true);
						}
					}
	
					// State is cleared after every transfer reply, so the next transfer starts
					// empty; that is why a later reply for the same id reaches the update branch
					// above.
					transferDetails.balanceStatus = "";
					transferDetails.statusMessage = "";
					mobileMoneyClient.countryList = null;
					mobileMoneyClient.bankInfo = null;
					mobileMoneyClient.topupInfo = null;
					mobileMoneyClient.transactionStatus = null;
	
					transferForm.countryCode = "";
					transferForm.provider = "";
					transferForm.amount = "";
					transferForm.accountNumber = "";
					transferForm.recipientName = "";
					transferForm.reference = "";
				} else {
					mobileMoneyClient.closeConnection();
				}
			}
		}
	};

	/**
	 * Unlike showInfoDialog, this dialog stays cancelable and never changes page.
	 */
	final void showMessageDialog(String message) {
		confirmDialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		confirmDialogBuilder.show();
	}

	/** The dialog of a lost connection was closed: back to the history page. */
	void onConnectionAlertConfirmed() {
		switchToReportFragment();
	}

	/** A message dialog was closed: back to the history page. */
	void onAlertConfirmed() {
		switchToReportFragment();
	}

	/** Where a connection failure is noticed on the screen (toast). */
	final class ActivityConnectionClosedHandler {
		final MoneyTransferActivity activity = MoneyTransferActivity.this;
	}

	/** Where a connection failure is told in a dialog. */
	final class ConnectionClosedHandler {
		final MoneyTransferActivity activity = MoneyTransferActivity.this;
	}

	/** Where a page finds the connection gone (toast). */
	final class FragmentConnectionClosedHandler {
		final MoneyTransferActivity activity = MoneyTransferActivity.this;
	}

	/**
	 * Sends the pending ids with the user name, PIN and the protocol's current nonce. Failing to
	 * connect posts a dialog-style notice instead of the toast used by the other tasks.
	 */
	public void checkMobileMoneyStatus(final String[] transactionIds) {
		new AsyncTask<String, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// Assumes the shared dialog already exists, as it does on the login path that
				// calls this; a showing dialog is kept, and only a hidden one is replaced with a
				// fresh one.
				if (!MobileMoneyClient.progressDialog.isShowing()) {
					MobileMoneyClient.progressDialog.dismiss();
					MobileMoneyClient.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data),getString(R.string.please_wait));
				}
				MobileMoneyClient.progressDialog.setCancelable(true);
			}

			@Override
			protected Void doInBackground(String... params) {
				if (!mobileMoneyClient.isConnected()) {
					mobileMoneyClient.connect();
				}
				if (mobileMoneyClient.isConnected()) {
					// An empty id array sends nothing and only closes the dialog.
					if (transactionIds.length > 0) {
						Socket socket = mobileMoneyClient.getSocket();
						String username = MobileMoneyClient.userName;
						String password = MobileMoneyClient.userPin;
						Log.v("LogMobileMoney", "sendCheckMobileMoneyStatusRequest:");
						MobileMoneyProtocol.writeToSocket(socket, RequestBuilder.buildCheckStatusRequest(transactionIds, username, password, MobileMoneyProtocol.nonce));
					} else {
						MobileMoneyClient.progressDialog.dismiss();
					}
				} else {
					MobileMoneyClient.progressDialog.dismiss();
					handler.post(new ConnectionClosedNotifier(new ConnectionClosedHandler()));
				}
				return null;
			}
		}.execute("");
	}

	public void updateRegistrationStatus(boolean active) {

		// The -1 default is always overwritten by one of the two drawables before use.
		int resourceId = -1;
		if (active) {
			resourceId = R.drawable.active;
		} else {
			resourceId = R.drawable.inactive;
		}
		findViewById(R.id.registration_status).setBackgroundResource(resourceId);
	}

	/**
	 * The dialog is not cancelable, so only its button closes it; backToReport is true only for
	 * the final transfer result, which returns the user to the history page.
	 */
	private void showInfoDialog(String message, final boolean backToReport) {

		infoDialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (backToReport) {
					switchToReportFragment();
				}
			}
		});
		infoDialogBuilder.setCancelable(false);
		infoDialogBuilder.show();
	}

}
