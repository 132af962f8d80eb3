/*
 * Collects a top-up order in steps and hands it to ConfirmTopUpActivity. On creation it reconnects
 * the shared TopUpEngine in the background, clears the engine's earlier results and sends the
 * country list request. Replies arrive as broadcasts that fill the country and operator spinners
 * from the engine's lists. Once the amount reply shows a zero balance status, the confirm screen
 * starts with positions that index those same lists. Balance and registration updates come through
 * a separate local receiver, and a successful confirm result closes this screen too.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.media.send.AppState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityResultParser;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import protocol.MessageBuilder;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MobileTopUpActivity extends Activity {

	EditText amountText = null;
	EditText mobileText = null;
	Spinner countrySpinner = null;
	Spinner operatorSpinner = null;
	Spinner serviceSpinner = null;

	TopUpEngine engine = null;

	Button nextButton = null;
	Button continueButton = null;

	Handler handler = null;
	
	int pendingIndex = 0;
	
	int selectedIndex ;
	
	LinearLayout lowerLayout = null;

	// 0 shows the country page, 1 the operator and amount page
	int currentPage = 0;
	View countryLayout = null;
	View operatorLayout = null;
	View amountLayout = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mtu_main);

		handler = new Handler();

		amountText = (EditText) findViewById(R.id.topup_amount);
		mobileText = (EditText) findViewById(R.id.mobile_number);

		countrySpinner = (Spinner) findViewById(R.id.topup_country);

		operatorSpinner = (Spinner) findViewById(R.id.topup_operator);
		operatorSpinner.setOnItemSelectedListener(new OperatorSpinnerListener(this));
		
		serviceSpinner = (Spinner) findViewById(R.id.topup_service_type);

		continueButton = (Button) findViewById(R.id.button_continue);
		nextButton = (Button) findViewById(R.id.button_next);
		// Only Next shows at first; populateOperators later swaps it for Continue and reveals the
		// lower layout.
		continueButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new OperatorLoadClickListener(this));
		continueButton.setOnClickListener(new OperatorClickListener(this));

		((Button) findViewById(R.id.button_back)).setOnClickListener(new BackButtonListener(this));
		
		((ImageButton) findViewById(R.id.button_phonebook)).setOnClickListener(new PhonebookClickListener(this));
		
		lowerLayout = (LinearLayout) findViewById(R.id.lower_layout);
		lowerLayout.setVisibility(View.GONE);

		countryLayout = findViewById(R.id.country_layout);
		operatorLayout = findViewById(R.id.operator_layout);
		amountLayout = findViewById(R.id.amount_layout);
		// The operator and amount sections start hidden, so the country page shows alone.
		operatorLayout.setVisibility(View.GONE);
		amountLayout.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		updateBalance(ITelMobileDialerGUI.balanceText);
		updateRegistrationImage(SIPProvider.registered);

		engine = TopUpEngine.getInstance(this);

		// Connect and request the country list in the background
		new AsyncTask() {

			// Runs on the UI thread before the background work: the shared dialog is replaced with
			// a new cancelable one, and cancelling it closes this screen with a toast.
			protected void onPreExecute() {
				TopUpEngine.progressDialog.dismiss();
				TopUpEngine.progressDialog = ProgressDialog.show(
						MobileTopUpActivity.this, "", getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() 
				{
					public void onCancel(DialogInterface dialog)
					{
						finish();
						Toast.makeText(getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT).show();
					}
				});
				TopUpEngine.progressDialog.setCancelable(true);
			}

			@Override
			protected Object doInBackground(Object... params) {

				engine.connect();
				
				// Results from an earlier session are cleared so the receiver only reads what this
				// session's replies fill in.
				engine.countryList = null;
				engine.operatorList = null;
				engine.amountResult = null;
				engine.dialerTopUpResult = null;

				if (engine.isConnected()) {
					Socket socket = engine.getSocket();
					String login = TopUpEngine.loginId;
					Log.v("TopUpEngine", "sendTopupCountryListRequest ");

					// country list request carrying the login id
					MessageBuilder messageBuilder = new MessageBuilder(266);

					messageBuilder.init();
					messageBuilder.addStringAttribute(769, login);

					try {
						// The message is built and encoded twice, once for this log line and once
						// for the socket write.
						Log.v("TopUpEngine", new String(MessageBuilder.encode(messageBuilder.build())));
						socket.getOutputStream().write(MessageBuilder.encode(messageBuilder.build()));
					} catch (Exception e) {

						// A failed write is only logged and sends no broadcast from here, so the
						// dialog stays up until a broadcast, a cancel or a back press dismisses
						// it.
						e.printStackTrace();
						Log.e("TopUpEngine", "while writing socket closed!!");
					}
				} else {
					TopUpEngine.progressDialog.dismiss();
					// The toast is posted to the handler because doInBackground runs off the UI
					// thread.
					handler.post(new ConnectFailedRunnable(this));
					finish();
				}

				return null;
			}

		}.execute("");
	}

	public void updateBalance(final String message) {
		handler.post(new Runnable() {

			public void run() {
				TextView infoView = (TextView) findViewById(R.id.info);
				infoView.setText(message);
			}
			
		});

	}
	
	public void updateRegistrationImage(final boolean value) {
		
		final int source;
		if (value) {
			source = R.drawable.active;
		} else {
			source = R.drawable.inactive;
		}

		handler.post(new Runnable() {

			public void run() {
				ImageView imageView = (ImageView) findViewById(R.id.registration_status);
				imageView.setBackgroundResource(source);
			}
			
		});
	}
	
	/* Receives balance and registration status updates. */
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle mBundle = intent.getExtras();
			if (mBundle != null) {
				if (mBundle
						.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {

					updateBalance(mBundle
							.getString("com.elvalio.itelmobiledialer.message.update_balance"));

				} else if (mBundle
						.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					updateRegistrationImage(mBundle
							.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
	};
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Results for 12321 carry a contact URI that ActivityResultParser turns into a phone
		// number; a null number shows a toast and leaves the field unchanged.
		if (requestCode == 12321 && resultCode == Activity.RESULT_OK)
		{
			String phone = ActivityResultParser.getInstance().getPhoneNumber(
					getApplicationContext(), data.getData());
			if (phone != null) {
				mobileText.setText(phone);
			} else {
				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG)
						.show();
			}

		}
		
		// 12322 is the confirm screen, which sets RESULT_OK after recording the top-up, so both
		// screens close together.
		if(requestCode == 12322 && resultCode == Activity.RESULT_OK)
		{
			finish();
		}
		
    }
	
	public void onBackPressed() 
	{
				// The shared dialog is closed first so it does not outlive this screen.
				TopUpEngine.progressDialog.dismiss();
				super.onBackPressed();
	}
	
	protected Dialog onCreateDialog(int id) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		throw null;
	}
	
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		super.onDestroy();
	}
	
	protected void onPause()
	{
		// Pairs with onResume, so the four top-up actions are only handled while this screen is in
		// front.
		unregisterReceiver(topUpReceiver);	
		super.onPause();
	}
	
	protected void onResume()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
		super.registerReceiver(topUpReceiver, intentFilter);
		super.onResume();
	}
	
	private BroadcastReceiver topUpReceiver = new BroadcastReceiver(){

		public void onReceive(Context context, Intent intent) {
			Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " + intent.getAction());
			// Every delivered broadcast closes the shared dialog before the action is checked.
			TopUpEngine.progressDialog.dismiss();  
			if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST"))
			{
				// The country, operator and amount replies are read from the engine's fields, not
				// from intent extras.
				populateCountries(MobileTopUpActivity.this);
			} else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
				populateOperators(MobileTopUpActivity.this);		
			} else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {
				// A balanceStatus of 0 lets the order go ahead; any other value shows the server's
				// statusMessage and stays on this screen.
				if(!engine.amountResult.balanceStatus.equals("0"))
				{
					Toast.makeText(MobileTopUpActivity.this, engine.amountResult.statusMessage, Toast.LENGTH_LONG).show();
				} else {
					Intent topUpIntent = new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);
					topUpIntent.putExtra("mobile", mobileText.getText().toString());
					// The spinner position is passed as is, because populateCountries sorted the
					// engine's country list in place, so both orders match.
					topUpIntent.putExtra("country_index", countrySpinner.getSelectedItemPosition());
					// Operators are shown sorted from a copy, so the spinner position does not
					// match the engine list and the index is found by name instead. Example:
					// engine order Zeta, Alpha shows as Alpha, Zeta; choosing Alpha at position 0
					// gives index 1, which also selects Alpha's services in operatorTopUps.
					int i = 0;
					for(TopUpItem item : engine.operatorList.operators)
					{
						if(item.getName().equals(operatorSpinner.getSelectedItem().toString()))
						{
							break;
						}			
						i++;
					}
					// The key spelling matches what ConfirmTopUpActivity reads.
					topUpIntent.putExtra("opeartor_index", i);
					// The service position holds as is, since populateServiceTypes lists an
					// operator's services in their stored order.
					topUpIntent.putExtra("service_index", serviceSpinner.getSelectedItemPosition());
					startActivityForResult(topUpIntent, 12322);
				}
			} else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")){
				Log.v("MobileTopUpActivity", "Login failed");
				Toast.makeText(context.getApplicationContext(),
						R.string.login_failed, Toast.LENGTH_LONG).show();
				// A login failure closes the screen after the toast.
				finish();
			}
		}
		
	};
	
	
    public boolean validateInput() 
    {
    	int value = 0;
    	// Only the first missing field is reported, so with both fields empty the mobile message
    	// shows. Text made only of spaces counts as filled in.
    	if(mobileText.getText().toString().equals(""))
    	{
    		value = R.string.please_entery_mobile_number;
    	} else if(amountText.getText().toString().equals("")) {
    		value = R.string.please_enter_topup_amount;
    	} else {
    		return true;
    	}
    	
    	Toast.makeText(MobileTopUpActivity.this, value, Toast.LENGTH_LONG).show();
    	return false;
    }
    
    protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		
		AppState.userLeftApp = true;
	}
	
    /**
     * operator must match an operator name in the engine; the loop stops at the first match, and
     * that position then selects the parallel service list.
     */
    static void populateServiceTypes(MobileTopUpActivity form, String operator)
	{
		int selectedIndex = 0;
		
		// index of the first operator with this name
		for(TopUpItem entry : form.engine.operatorList.operators)
		{
			if(entry.getName().equals(operator))
				break;
			
			selectedIndex++;
		}
		
		// operatorTopUps runs parallel to operators by index.
		int serviceTypeCount = form.engine.operatorList.operatorTopUps.get(selectedIndex).size();
		
		String [] items = new String[serviceTypeCount];
		
		for(int i = 0; i < serviceTypeCount; i++)
		{
			items[i] = form.engine.operatorList.operatorTopUps.get(selectedIndex).get(i).getName();
		}
		
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(form, android.R.layout.simple_spinner_item, items);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    form.serviceSpinner.setAdapter(adapter);
	} 
    
    static void populateCountries(MobileTopUpActivity form)
	{
		int countryCount = form.engine.countryList.countries.size();
		
		String [] items = new String[countryCount];
		
		// Sorting the engine's own list rather than a copy makes spinner positions equal to list
		// indexes, which the country_index extra relies on.
		Collections.sort(form.engine.countryList.countries, form.comparator);
		
		for(int i = 0; i < countryCount; i++)
		{
			items[i] = form.engine.countryList.countries.get(i).getName();
		}
		
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(form, android.R.layout.simple_spinner_item, items);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    form.countrySpinner.setAdapter(adapter);
	}
    
    static void populateOperators(MobileTopUpActivity form)
	{
		int operatorCount = form.engine.operatorList.operators.size();
		
		String [] items = new String[operatorCount]; 
		
		// Sorts a copy so the engine's operator order stays aligned with operatorTopUps.
		ArrayList<TopUpItem> operatorList = new ArrayList<TopUpItem>();
		operatorList.addAll(form.engine.operatorList.operators);
		Collections.sort(operatorList, form.comparator);
		
		for(int i = 0; i < operatorCount; i++)
		{
			items[i] = operatorList.get(i).getName();
		}
		
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(form, android.R.layout.simple_spinner_item, items);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    form.operatorSpinner.setAdapter(adapter);

	    // With the operators loaded the amount can be asked for: Continue replaces Next.
	    form.nextButton.setVisibility(View.GONE);
	    form.lowerLayout.setVisibility(View.VISIBLE);
	    form.continueButton.setVisibility(View.VISIBLE);
	}
    
    /**
     * ItemNameComparator casts each element to TopUpItem, so the lists it sorts must hold only
     * TopUpItems.
     */
    Comparator<TopUpItem> comparator = new ItemNameComparator();  

    /** Tells the user the server could not be reached. */
    final class ConnectFailedRunnable implements Runnable {
    	final AsyncTask task;

    	ConnectFailedRunnable(AsyncTask task) {
    		this.task = task;
    	}

    	/**
    	 * Runs on the UI thread because doInBackground posts it through the handler.
    	 */
    	public void run() {
    		Toast.makeText(MobileTopUpActivity.this, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    	}
    }
}
