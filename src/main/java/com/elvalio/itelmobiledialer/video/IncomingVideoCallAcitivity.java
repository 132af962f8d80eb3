/*
 * Shows an incoming video call with the caller's number, contact name and photo, waking the screen
 * and showing it over the lock screen. Answering starts VideoCallFrameActivity with the same
 * number and codec_type and broadcasts accept to the dialer GUI; declining broadcasts reject. Both
 * paths then close this screen. It also closes when a local broadcast carries call_finish, or when
 * it resumes while SIPProvider reports READY. While it is visible, covering the proximity sensor
 * hides the content.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.IntentHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IncomingVideoCallAcitivity extends Activity implements SensorEventListener {
	
	/**
	 * Both values come from the launching intent's extras and are passed on unchanged when the
	 * call is answered.
	 */
	private String number = "";
	private String codecType = "";
	private ImageView contactImage = null;
	private TextView nameView = null;
	private TextView numberView = null;

	/**
	 * Starts the call screen first, then sends accept on the dialer GUI action, then finishes so
	 * this screen leaves the back stack.
	 */
	public void videoCallAnsweredCallback(View view) {
		
		Intent callIntent = new Intent(this, VideoCallFrameActivity.class);
		callIntent.putExtra("number", this.number);
		callIntent.putExtra("codec_type", this.codecType);
		startActivity(callIntent);
		
		final Intent intent = IntentHelper.withExtra("com.elvalio.itelmobiledialer.dialerguiintent","from_call" , "accept");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		finish();
	}

	/**
	 * Uses the same action and from_call key as the answer path, with the value reject.
	 */
	public void videoCallDeclinedCallback(View view) {
		
		final Intent intent = IntentHelper.withExtra("com.elvalio.itelmobiledialer.dialerguiintent","from_call" , "reject");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		finish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.incoming_call_layout);
		
		// Registered here and removed in onDestroy, so the finish broadcast is still received
		// while the screen is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(callFinishReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		
		this.contactImage = ((ImageView) findViewById(R.id.contact_image));
		this.nameView = ((TextView) findViewById(R.id.nametview));
		this.numberView = ((TextView) findViewById(R.id.numtview));
		
		// The launching intent must carry extras; number and codec_type are read from them.
		this.number = this.getIntent().getExtras().getString("number");
		this.codecType = this.getIntent().getExtras().getString("codec_type");
		this.numberView.setText(this.number);
		String name = ContactUtils.getContactName(this, this.number);
		
		if (name == null)
			name = this.getString(R.string.unknown);
		
		this.nameView.setText(name);
		
		Bitmap imageBitmap = ContactUtils.getContactPhoto(this, this.number);
		
		// When no bitmap is found, the photo URI lookup is used instead.
		if (imageBitmap == null)
			this.contactImage.setImageURI(ContactUtils.getContactPhotoUri(this, this.number));
		else
			this.contactImage.setImageBitmap(imageBitmap);
		
		// Together these flags let the screen show over the lock screen, wake the display and keep
		// it on while the call rings.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private BroadcastReceiver callFinishReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String finish = intent.getStringExtra("call_finish");
	        
	        // Any non-null call_finish value, even an empty one, closes the screen.
	        if(finish != null)
	        	IncomingVideoCallAcitivity.this.finish();
	    }
	};
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callFinishReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// If the state is READY on resume, the screen closes before the sensor is registered.
		if(SIPProvider.callState == CallState.READY) {
			finish();
			return;
		}
		
		// onSensorChanged hides the screen while the proximity sensor is covered.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Devices without a proximity sensor skip registration; onPause unregisters the listener,
		// so it runs only while the screen is in the foreground.
		Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximity != null)
			sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Window window = getWindow();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		View decorView = window.getDecorView();
		ViewGroup filledView = (ViewGroup) decorView.findViewById(android.R.id.content);
		// The first child of android.R.id.content is the root of the inflated
		// incoming_call_layout.
		View contentChild = filledView.getChildAt(0);
		// Hide the content and go full screen while the proximity sensor is covered
		if (event.values[0] > 0.0F) {
			// Clearing FLAG_FULLSCREEN and making the content VISIBLE restores the normal screen
			// once the sensor reports a nonzero distance.
			params.flags = (~WindowManager.LayoutParams.FLAG_FULLSCREEN & params.flags);
			contentChild.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, so the views keep their layout while hidden.
			params.flags = (WindowManager.LayoutParams.FLAG_FULLSCREEN | params.flags);
			contentChild.setVisibility(View.INVISIBLE);
		}
		// The changed flags take effect only when the attributes are set back on the window.
		window.setAttributes(params);
	}
}
