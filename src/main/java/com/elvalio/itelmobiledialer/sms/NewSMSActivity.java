/*
 * Lets the user build a list of SMS recipients, typed by hand or picked from contacts, and write a
 * message body, then hands both to the dialer screen as a local broadcast and closes. Each added
 * recipient gets a row in numbersLayout with a remove button, and the recipients list and the rows
 * are kept in the same order. A local broadcast receiver keeps the balance text and the
 * registration icon current while the screen is open. Both updates go through a main-thread
 * Handler, which onCreate must create before anything posts to it.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.IntentHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityResultParser;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import app.media.send.AppState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NewSMSActivity extends Activity {
	
	/**
	 * A number plus an optional contact name. An empty displayName means the row label falls back
	 * to the number.
	 */
	final static class Recipient {
		public String displayName = "";
		public String number;

		public Recipient(String number) {
			this.number = number;
		}
		
		public Recipient(String displayName, String number) {
			this.displayName = displayName;
			this.number = number;
		}
	}

	private Handler handler;
	private EditText recipientNumber;
	private EditText messageBody;
	private ArrayList<Recipient> recipients;
	private String name;

	private List<String> phoneList = new LinkedList<String>();
	private String[] toNumbers;
	private LinearLayout numbersLayout;

	/**
	 * The contact picker is started with the button's view id, so that id comes back as the
	 * request code in onActivityResult.
	 */
	public void onClick(View v) {
		int vID = v.getId();
		
		// An empty field opens the contact picker. Otherwise the typed number is added directly,
		// with its contact name if one is found.
		if (vID == R.id.add_contact) {
			if(recipientNumber.getText().toString().equals("")){
				ActivityResultParser.getInstance().pickContact(this, v.getId());
			} else{
				String number = recipientNumber.getText().toString();
				String displayName = ContactUtils.getContactName(getApplicationContext(), number);
				if(displayName == null) {
					displayName = "";
				}
				
				addRecipient(new Recipient(displayName, number));
			}
		} else if (vID == R.id.send_sms) {
			// A number still left in the field is sent as well, but it only goes into the list: it
			// gets no row and no display name.
			String newNumber = recipientNumber.getText().toString();
			if (newNumber.equals(""));
			else {
				recipients.add(new Recipient(newNumber));
			}
			
			toNumbers = new String[recipients.size()];
			
			for(int i = 0; i < recipients.size(); i++) {
				toNumbers[i] = recipients.get(i).number;
			}
			
			// This check comes after the pending field is merged, so typing one number and
			// pressing send is enough.
			if(recipients.size() == 0) {
				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			} else {

				Intent intent = IntentHelper.withExtra("com.elvalio.itelmobiledialer.dialerguiintent", "sendsms", "");
				// The numbers go out as a String array under "to1", although this activity reads
				// "to1" as a single String when it starts.
				intent.putExtra("to1", toNumbers);
				intent.putExtra("compose", messageBody.getText().toString());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				
				finish();
			}
		}
	}

	/**
	 * Adds the recipient to the list and its row to numbersLayout at the same index. The remove
	 * handler depends on that match.
	 */
	public final void addRecipient(final Recipient recipient) {
		LinearLayout row = (LinearLayout) View.inflate(this, R.layout.sms_number_item, null);
		
		recipients.add(recipient);
		((TextView) row.findViewById(R.id.number)).setText((recipient.displayName.equals("") ? recipient.number : recipient.displayName));
		recipientNumber.setText("");
		
		if(recipients.size() > 0) {
			numbersLayout.setVisibility(View.VISIBLE); 
		}
		
		Button removeButton = (Button) row.findViewById(R.id.remove_button);
		// Recipient does not override equals, so indexOf on this tag finds this exact object, even
		// when two recipients share a number.
		removeButton.setTag(recipients.get(recipients.size() - 1));
		
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list index is also used as the child index in numbersLayout, which is only
				// correct while rows and list entries line up one to one.
				int index = recipients.indexOf(v.getTag());
				numbersLayout.removeViewAt(index);
				recipients.remove(index);
				
				if(recipients.size() == 0) {
					numbersLayout.setVisibility(View.GONE);
					numbersLayout.removeAllViews();
				}
			}
		});
		
		numbersLayout.addView(row);
	}
	
	/**
	 * Posting to handler lets the broadcast receiver and onCreate call this without touching the
	 * view directly.
	 */
	public final void setInfoText(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.info)).setText(text);				
			}
		});
	}

	public final void setRegistrationStatus(final boolean isRegistered) {
		final int iconRes = isRegistered?R.drawable.active:R.drawable.inactive;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(iconRes);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK) {
			// Non-digits are stripped before the name lookup and before storing, so "+1 (555) 010"
			// becomes "1555010".
			String number = ActivityResultParser.getInstance().getPhoneNumber(getApplicationContext(), data.getData());
			if (number != null) {
				String digits = number.replaceAll("\\D", "");
				String name = ContactUtils.getContactName(getApplicationContext(), digits);
				addRecipient(new Recipient((name == null ? "" : name),
						digits.replaceAll("\\D", "")));
			}
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		setContentView(R.layout.sms_new_sms_layout);
		recipientNumber = (EditText) findViewById(R.id.recipient_number);
		messageBody = (EditText) findViewById(R.id.message_body);
		toNumbers = new String[3];
		// A "to1" extra only pre-fills the input field. It is not added as a recipient until the
		// user adds or sends it.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("to1")) {
				String number = bundle.getString("to1");
				recipientNumber.setText(number);
			}
		}
		
		// Only phoneList and name are restored. The recipients list is always rebuilt empty, so
		// rows added before a restart are not brought back.
		if(savedInstanceState != null) {
			phoneList = (List<String>) savedInstanceState.getSerializable("phoneList");
			name = savedInstanceState.getString("name");
		}
		
		recipients = new ArrayList<NewSMSActivity.Recipient>();
		
		numbersLayout = (LinearLayout)findViewById(R.id.numbers);
		numbersLayout.removeAllViews();
		
		// Register receiver for balance and registration updates
		LocalBroadcastManager.getInstance(this).registerReceiver(
				updateReceiver, new IntentFilter( "com.elvalio.dialer.dialpad_intent_filter"));
		
		// The current values are shown once at start. After that, only the receiver registered
		// above changes them.
		setInfoText(ITelMobileDialerGUI.balanceText);
		setRegistrationStatus(SIPProvider.registered);	

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The first entry of phoneList is used as the dialog title and removed, and the rest
		// become the choices. phoneList must therefore hold a title plus the numbers.
		final String title = phoneList.remove(0);
		return new AlertDialog.Builder(NewSMSActivity.this).setTitle(title)
				.setIcon(R.drawable.icon)
				.setItems(phoneList.toArray(new String[0]), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						String number = phoneList.get(item);
						String name = ContactUtils.getContactName(getApplicationContext(), number);
						// The chosen number is looked up with its formatting, but it is stored as
						// digits only.
						addRecipient(new Recipient((name == null ? "" : name), number.replaceAll("\\D", "")));
					}
				}).create();

	}
	
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle data = intent.getExtras();
			if (data == null) {
				return;
			}

			// The balance key is checked first, so an intent that carries both keys only updates
			// the balance.
			if(data.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				setInfoText (data.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			} else if(data.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
				setRegistrationStatus(data.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			} 
		}
	};
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				updateReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override 
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppState.userLeftApp = true;
	} 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("name", name);
		// The cast works for the LinkedList set up in the field initializer.
		outState.putSerializable("phoneList", (Serializable) phoneList);
	}
}
