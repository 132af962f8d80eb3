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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.data.local.db.TransferHistoryDatabase;
import app.data.local.db.TransferRecord;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.net.Socket;
import java.util.ArrayList;

public class MoneyTransferActivity extends FragmentActivity {
	private AlertDialog.Builder confirmDialogBuilder;
	private AlertDialog.Builder infoDialogBuilder;

	public static boolean transferInProgress;
	private ReportFragment reportFragment;
	private InputFragment inputFragment;
	private ConfirmFragment confirmFragment;
	public static MobileMoneySession session;
	private Handler handler;
	public String previousPage = "";
	public String currentPage = "";
	android.support.v4.app.o fragmentTransaction;

	public static TransferDetails transferDetails;
	public static TransferForm transferForm;
	public ArrayList<Country> countries;
	public int reportPage;
	public int reportOffset;
	public int reportTotal;

	class LoginRetryTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (!session.isConnected()) {
				session.connect();
			}
			if (session.isConnected()) {
				requestDialerLogin();
			} else {
				MobileMoneySession.progressDialog.dismiss();
				handler.post(new LoginRetryConnectionFailedRunnable(this));
			}
			return null;
		}
	}


	class CountryListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (!session.isConnected()) {
				session.connect();
			}
			if (session.isConnected()) {
				Socket socket = session.getSocket();
				String username = MobileMoneySession.username;
				Log.v("LogMobileMoney", "sendCountryListRequest:");
				MobileMoneySender.send(socket, MobileMoneyRequestFactory.createCountryListRequest(username));
			} else {
				MobileMoneySession.progressDialog.dismiss();
				handler.post(new CountryListConnectionFailedRunnable(this));
			}
			return null;
		}
	}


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

	public void setBalanceText(String balance) {
		TextView balanceText = (TextView) findViewById(com.karumi.dexter.R.id.info);
		balanceText.setText(balance);
	}

	public void retryDialerLogin() {
		requestDialerLogin();
	}

	public void requestDialerLogin() {
		Log.v("MobileMoneyActivity", "sendDialerLoginRequest");
		new DialerLoginTask().execute();
	}

	class DialerLoginTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (MobileMoneySession.progressDialog != null && MobileMoneySession.progressDialog.isShowing()) {
				MobileMoneySession.progressDialog.dismiss();
			}
			MobileMoneySession.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
			MobileMoneySession.progressDialog.setCancelable(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!session.isConnected()) {
				session.connect();
			}

			if (session.isConnected()) {
				MobileMoneySender.send(session.getSocket(), MobileMoneySession.username, MobileMoneySession.password);
			} else {
				MobileMoneySession.progressDialog.dismiss();
				handler.post(new LoginConnectionFailedRunnable(this));
			}

			return null;
		}
	}

	public void switchToConfirmFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferConfirmFragment: " + confirmFragment.D());
		try {
			if (!confirmFragment.D()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferConfirmFragment";
				fragmentTransaction = getSupportFragmentManager().a();
				fragmentTransaction.b(R.id.mobile_money_page_container, confirmFragment, "MoneyTransferConfirmFragment");
				fragmentTransaction.b();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void switchToInputFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferInputFragment: " + inputFragment.D());
		try {
			if (!inputFragment.D()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferInputFragment";
				fragmentTransaction = getSupportFragmentManager().a();
				fragmentTransaction.b(R.id.mobile_money_page_container, inputFragment, "MoneyTransferInputFragment");
				fragmentTransaction.b();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void switchToReportFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferReportFragment: " + reportFragment.D());
		try {
			reportOffset = 0;
			reportPage = 0;
			reportTotal = 0;
			if (!reportFragment.D()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferReportFragment";
				fragmentTransaction = getSupportFragmentManager().a();
				fragmentTransaction.b(R.id.mobile_money_page_container, reportFragment, "MoneyTransferReportFragment");
				fragmentTransaction.b();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = null;
		if ((fragment = getSupportFragmentManager().a("MoneyTransferConfirmFragment")) != null && fragment.L()) {
			switchToInputFragment();
		} else if ((fragment = getSupportFragmentManager().a("MoneyTransferInputFragment")) != null && fragment.L()) {
			switchToReportFragment();
		} else if ((fragment = getSupportFragmentManager().a("MoneyTransferReportFragment")) != null && fragment.L()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = MobileMoneySession.getInstance(this);
		transferDetails = new TransferDetails();
		transferForm = new TransferForm();
		handler = new Handler();
		countries = new ArrayList<Country>();

		setContentView(R.layout.money_transfer_container);

		// Create new fragment and transaction
		reportFragment = new ReportFragment();
		inputFragment = new InputFragment();
		confirmFragment = new ConfirmFragment();

		switchToReportFragment();

		android.support.v4.content.e.a(this).a(balanceReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		android.support.v4.content.e.a(this).a(exitReceiver, new IntentFilter("splash_intent"));

		setBalanceText(ITelMobileDialerGUI.currentBalance);

		updateRegistrationStatus(SIPProvider.registrationActive);
		
		if(!SIPProvider.getConfig().VOIP){
			findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		session.reset();
		try {
			unregisterReceiver(exitReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(actionReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("counrty_list_action");
		filter.addAction("login_success_action");
		filter.addAction("amount_action");
		filter.addAction("money_transfer_action");
		registerReceiver(actionReceiver, filter);
		Log.v("LogMobileMoney", "onResume-Activity");
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("LogMobileMoney", "Activity BroadcastReceived for action  : " + intent.getAction());
			if (intent.getAction().equals("login_success_action")) {
				String[] numbers = TransferHistoryDatabase.getInstance(MoneyTransferActivity.this).getNumbers();
				if (numbers.length > 0) {
					checkMobileMoneyStatus(numbers);
				} else {
					MobileMoneySession.progressDialog.dismiss();
				}

				ArrayList<Country> countryList = session.countryList;
				if (countryList != null) {
					countries.addAll(countryList);
				}
			} else if (intent.getAction().equals("counrty_list_action")) {
				MobileMoneySession.progressDialog.dismiss();

				if (countries != null) {
					countries.clear();
					countries.addAll(session.countryList);
				} else {
					countries = session.countryList;
				}

				switchToInputFragment();
			} else if (intent.getAction().equals("amount_action")) {
				MobileMoneySession.progressDialog.dismiss();
				InputFragment.amountRequested = false;
				transferDetails = session.transferDetails;
				if ("0".equals(transferDetails.resultCode)) {
					if (InputFragment.amountProgress != null) {
						InputFragment.amountProgress.dismiss();
						InputFragment.amountProgress = null;
					}
					switchToConfirmFragment();
				} else {
					if (transferDetails.errorMessage.length() > 0) {
						showInfoDialog(transferDetails.errorMessage, false);
					} else {
						String message = null;
						switch (transferDetails.resultCode) {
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
			} else if (intent.getAction().equals("money_transfer_action")) {
				MobileMoneySession.progressDialog.dismiss();
				if(session.transferResult!=null && transferForm!=null){
					if (!session.transferResult.transferId.equals("")) {
						TransferRecord earlyTransferRecipient = new TransferRecord(Integer.parseInt("" + session.transferResult.transferId),
								transferForm.accountNumber, transferForm.recipientName, Integer.parseInt(session.transferResult.status), System.currentTimeMillis());
						if(!transferForm.accountNumber.equals("")) {
							TransferHistoryDatabase.getInstance(MoneyTransferActivity.this).addTransfer(earlyTransferRecipient);
						} else {
							TransferHistoryDatabase.getInstance(MoneyTransferActivity.this).updateTransferStatus(Integer.parseInt(session.transferResult.transferId), Integer.parseInt(session.transferResult.status));
						}
					}
	
					Log.d("dev_money",session.transferResult.transferId+" : "+session.transferResult.status);
	
	
					if(Integer.parseInt(session.transferResult.status) !=2 ){
						if(ConfirmFragment.transferProgress!=null){
							ConfirmFragment.transferProgress.dismiss();
							ConfirmFragment.transferProgress = null;
							transferInProgress = false;
	
							session.reset();
							showInfoDialog(session.transferResult.message, true);
						}
					}
	
					transferDetails.resultCode = "";
					transferDetails.errorMessage = "";
					transferDetails.reference = "";
					session.countryList = null;
					session.balanceInfo = null;
					session.transferDetails = null;
					session.transferResult = null;
	
					transferForm.countryCode = "";
					transferForm.provider = "";
					transferForm.amount = "";
					transferForm.accountNumber = "";
					transferForm.recipientName = "";
					transferForm.reference = "";
				} else {
					session.reset();
				}
			}
		}
	};

	final void showMessageDialog(String message) {
		confirmDialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		confirmDialogBuilder.show();
	}

	public void checkMobileMoneyStatus(final String[] numbers) {
		new AsyncTask<String, Void, Void>() {

			@Override
			protected void onPreExecute() {
				if (!MobileMoneySession.progressDialog.isShowing()) {
					MobileMoneySession.progressDialog.dismiss();
					MobileMoneySession.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data),getString(R.string.please_wait));
				}
				MobileMoneySession.progressDialog.setCancelable(true);
			}

			@Override
			protected Void doInBackground(String... params) {
				if (!session.isConnected()) {
					session.connect();
				}
				if (session.isConnected()) {
					if (numbers.length > 0) {
						Socket socket = session.getSocket();
						String[] phoneNumbers = numbers;
						String username = MobileMoneySession.username;
						String password = MobileMoneySession.password;
						Log.v("LogMobileMoney", "sendCheckMobileMoneyStatusRequest:");
						MobileMoneySender.send(socket, MobileMoneyRequestFactory.createStatusRequest(phoneNumbers, username, password, MobileMoneySender.requestKey));
					} else {
						MobileMoneySession.progressDialog.dismiss();
					}
				} else {
					MobileMoneySession.progressDialog.dismiss();
					handler.post(new StatusConnectionFailedRunnable(this));
				}
				return null;
			}
		}.execute("");
	}

	public void updateRegistrationStatus(boolean active) {

		int color = -1;
		if (active == true) {
			color = R.drawable.active;
		} else {
			color = R.drawable.inactive;
		}
		findViewById(R.id.registration_status).setBackgroundResource(color);
	}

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
