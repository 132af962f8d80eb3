/*
 * Offers routing choices for a caught number and closes after any choice. onCreate reads the
 * number, hides the choices the STUN info turns off, and registers a receiver that closes the
 * dialog when the dialer broadcasts "stop_dialogue"; onDestroy unregisters it. onClick either
 * hands the number to DialerService as a handler message, or broadcasts and then starts a native
 * call. It then finishes, and cancel does nothing more than that.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceClient;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

/**
 * Shown by DialerService when a number dialled in the phone's own dialer was caught (extra
 * "phonenumber"). The user places it over VoIP (service message 13), call-through (14) or as a
 * plain phone call, which the "outgoingcall" broadcast lets pass the service once.
 */
public class OutgoingCallDialogue extends Activity implements View.OnClickListener {

	/**
	 * The caught number taken from the "phonenumber" extra; it is used for the message text, the
	 * service message and the native call.
	 */
	private String number;

	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("stop_dialogue")) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outgoing_call_dialogue);
		setTitle(R.string.call_routing_title);
		number = getIntent().getStringExtra("phonenumber");
		((TextView) findViewById(R.id.outgoing_call_message)).setText(getString(R.string.outgoing_call_choice, number));

		findViewById(R.id.outgoing_call_voip).setOnClickListener(this);
		findViewById(R.id.outgoing_call_callthrough).setOnClickListener(this);
		findViewById(R.id.outgoing_call_native).setOnClickListener(this);
		findViewById(R.id.outgoing_call_cancel).setOnClickListener(this);
		// Only the choices the operator offers are shown.
		if (!SIPProvider.getStunInfo().VOIP)
			findViewById(R.id.outgoing_call_voip).setVisibility(View.GONE);
		if (!SIPProvider.getStunInfo().CALLTHROUGH)
			findViewById(R.id.outgoing_call_callthrough).setVisibility(View.GONE);

		// Listens on the dialer's broadcast action, but only intents that carry the
		// "stop_dialogue" extra close the dialog.
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.outgoing_call_voip) {
			sendToService(13);
		} else if (id == R.id.outgoing_call_callthrough) {
			sendToService(14);
		} else if (id == R.id.outgoing_call_native) {
			// Sent with the context's sendBroadcast, not LocalBroadcastManager, and before the
			// call is started.
			sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
			// Uri.encode escapes characters such as '#', so "*123#" becomes "tel:*123%23".
			Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
			// NEW_TASK lets the call activity outlive this dialog, which finishes right
			// afterwards.
			call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(call);
		}
		// Every button ends here, including cancel, which has no other action.
		finish();
	}

	private void sendToService(int what) {
		// A new DialerServiceClient is made on each choice; the message carries the choice in
		// "what" and the number in "obj".
		DialerService service = new DialerServiceClient(this).getService();
		Message message = service.obtainHandlerMessage();
		message.what = what;
		message.obj = number;
		service.sendHandlerMessage(message);
	}
}
