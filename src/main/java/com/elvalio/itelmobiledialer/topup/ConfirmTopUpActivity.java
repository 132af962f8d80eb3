/*
 * Displays the chosen top-up for a last check and records the outcome once the server answers. The
 * caller passes the mobile number plus country, operator and service positions as extras. onCreate
 * resolves those positions against the lists already held by the shared TopUpEngine singleton,
 * along with its amount result. Two receivers run side by side. A local one refreshes the balance
 * text and registration icon for the life of the activity. A global one, live only while resumed,
 * stores a TopUpRequest in TopUpDatabase and returns RESULT_OK when the top-up broadcast arrives.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.media.send.AppState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import database.TopUpDatabase;
import database.TopUpRequest;

import java.util.Date;

/**
 * Shows the selected top-up details and waits for the top-up result.
 */
public class ConfirmTopUpActivity extends Activity {
	private TextView mobileNumberView = null ;
	private TextView amountView = null ;
	private TextView countryView = null ;
	private TextView operatorView = null ;
	private TextView serviceView = null ;
	private TextView costView = null ;
	String mobile = null ;
	private int countryIndex = 0 ;
	int operatorIndex = 0 ;
	private int serviceIndex = 0 ;
	Handler handler = null ;
	
	TopUpEngine engine = null ;
	
	/**
	 * Registered in onResume and removed in onPause, so a result that arrives while this screen is
	 * paused is not seen here.
	 */
	private BroadcastReceiver topUpReceiver = new BroadcastReceiver(){

		public void onReceive(Context context, Intent intent) {
			// The shared progress dialog is closed for every broadcast delivered, before the
			// action is checked.
			TopUpEngine.progressDialog.dismiss();			
			if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP"))
			{
				Toast.makeText(ConfirmTopUpActivity.this, engine.dialerTopUpResult.statusMessage, Toast.LENGTH_LONG).show();
				TopUpRequest request = new TopUpRequest();
				// statusId and topUpId must hold decimal integers; a non-numeric value makes
				// parseInt throw, and then nothing is stored and the screen stays open.
				request.status = Integer.parseInt(engine.dialerTopUpResult.statusId);
				request.mobileNumber = mobile;
				request.amount = engine.amountResult.topUpAmount;
				request.referenceId = Integer.parseInt(engine.dialerTopUpResult.topUpId);
				// The time is stored as epoch milliseconds.
				request.time = new Date().getTime();
				TopUpDatabase.getInstance(ConfirmTopUpActivity.this).insertTopUpRequest(request);
				// RESULT_OK tells MobileTopUpActivity, which started this screen with request code
				// 12322, to finish as well.
				ConfirmTopUpActivity.this.setResult(Activity.RESULT_OK);
				finish();
			}
		}
		
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before updateBalance and updateRegistrationImage are called
		// below, because both post through it.
		handler = new Handler();
		
		setContentView(R.layout.mtu_confirm);
		
		mobile = getIntent().getStringExtra("mobile");
		countryIndex  = getIntent().getIntExtra("country_index", 0);
		// The key spelling must match the one MobileTopUpActivity writes; a missing extra falls
		// back to position 0.
		operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
		serviceIndex = getIntent().getIntExtra("service_index", 0);
		
		// balanceReceiver is set by a field initializer, so it is already non-null here even
		// though it is declared further down.
		LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		updateBalance(ITelMobileDialerGUI.balanceText);
		updateRegistrationImage(SIPProvider.registered);
		
		engine = TopUpEngine.getInstance(this);
		
		mobileNumberView = (TextView)findViewById(R.id.mobile_number);
		amountView = (TextView)findViewById(R.id.topup_amount);
		countryView = (TextView) findViewById(R.id.country);
		operatorView = (TextView) findViewById(R.id.operator);
		serviceView = (TextView) findViewById(R.id.service_type);
		costView = (TextView) findViewById(R.id.cost);
		
		((Button)findViewById(R.id.back_button)).setOnClickListener(new ConfirmBackClickListener(this));
		
		((Button)findViewById(R.id.confirm_button)).setOnClickListener(new ConfirmClickListener(this));
		
		mobileNumberView.setText(mobile);
		
		// For example, a topUpAmount of 10 with currency EUR shows as 10 EUR.
		amountView.setText(engine.amountResult.topUpAmount + " " +  engine.operatorList.currency );
		// countryIndex is a spinner position, and it matches because MobileTopUpActivity sorted
		// the engine's countries in place before showing them; operatorIndex was found by name in
		// the unsorted operators list.
		countryView.setText(engine.countryList.countries.get(countryIndex).getName());
		operatorView.setText(engine.operatorList.operators.get(operatorIndex).getName());
		// operatorTopUps runs parallel to operators, so the same operator index selects its service
		// list.
		serviceView.setText(engine.operatorList.operatorTopUps.get(operatorIndex).get(serviceIndex).getName());
		// Appends to the label text from the layout, so a label Cost with orgCost 4.50 and
		// systemCurrency USD reads Cost 4.50 USD.
		costView.setText(costView.getText() + " "+ engine.amountResult.orgCost + " " + engine.amountResult.systemCurrency);
	}

	public void updateBalance(final String message) {
		// Posts the change through the handler so the TextView is touched on the thread that
		// created the handler in onCreate, whichever thread calls this.
		handler.post(new Runnable() {

			public void run() {
				TextView infoView = (TextView) findViewById(R.id.info);
				infoView.setText(message);

			}

		});

	}
	
	public void updateRegistrationImage(final boolean value) {
		
		// The drawable is chosen here so the posted Runnable captures only a final int.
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
				// A bundle carrying both keys updates only the balance, since the registration key
				// is checked in the else branch.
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
	
	protected void onDestroy() {
		// Unregister the local balance receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);

		super.onDestroy();
	}
	
	protected void onPause()
	{
		unregisterReceiver(topUpReceiver);
		super.onPause();
	}
	
	protected void onResume()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP");	
		// This goes through the context's own registerReceiver rather than LocalBroadcastManager,
		// so the top-up action must arrive as an ordinary broadcast.
		super.registerReceiver(topUpReceiver, intentFilter);
		super.onResume();
	}
	
	@Override
    protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		
		// Marks in AppState that the user chose to leave, for example by pressing Home.
		AppState.userLeftApp = true;
	}

}
