package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.IntentHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppInfo;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

public class AboutActivity extends Activity implements View.OnClickListener
{
	
	private Handler handler;
	
	/**
	 * Asks the rest of the app to check for updates via a local broadcast when DialerUtil reports
	 * one; otherwise it only shows a toast.
	 */
	public void onUpdate(View view)
	{
		if(DialerUtil.isUpdateAvailable())
		{
			Intent intent = IntentHelper.withExtra("splash_intent", "check_for_update", "");
    		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		else
			Toast.makeText(this, R.string.no_update_available, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Uses handler, so it must not be called before onCreate; the TextView is updated on the
	 * handler's thread.
	 */
	public void setBalance(final String balanceText)
	{
		handler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				((TextView)findViewById(R.id.info)).setText(balanceText);
			}
		});
	}
	
	public void setRegistrationStatus(boolean isRegistered)
	{
		final int resource = isRegistered?R.drawable.active:R.drawable.inactive;
		handler.post(new Runnable() 
		{
			
			@Override
			public void run()
			{
				((ImageView)findViewById(R.id.registration_status)).setBackgroundResource(resource);
			}
		});
	}
	
	@Override
	public void onClick(View v) 
	{
		Intent i = null;
		// Any other view id leaves i null, and nothing is started.
		switch(v.getId())
		{
			case R.id.facebookpagelink_button:
				i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.facebook_page_link)));
				break;
			case R.id.twitterpagelink_button:
				i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.twitter_page_link)));
				break;
		}
		
		if(i != null)
			startActivity(i);
	}
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extra = intent.getExtras();
			if(extra != null)
			{
				// Only one key is handled per broadcast; if both are present, the balance wins and
				// the registration flag is ignored.
				if(extra.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
				{
					String message = extra.getString("com.elvalio.itelmobiledialer.message.update_balance");
					setBalance(message);
				}
				else if(extra.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
				{
					boolean isRegistered = extra.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
					setRegistrationStatus(isRegistered);
				}
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		handler = new Handler();
		
		((TextView) findViewById(R.id.aboutAppVersion)).setText(getString(R.string.version_number, AppInfo.versionName));
		
		String copyRight = getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR));
		((TextView) findViewById(R.id.copyrightText)).setText(copyRight);
		
		((ImageButton) findViewById(R.id.facebookpagelink_button)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.twitterpagelink_button)).setOnClickListener(this);
		
		// Only in-app broadcasts on the dialpad filter reach updateReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		setBalance(ITelMobileDialerGUI.balanceText);
		setRegistrationStatus(SIPProvider.registered);
		
		// Without VOIP in the STUN info, the status icon is hidden but, being INVISIBLE rather
		// than GONE, keeps its layout space.
		if(!SIPProvider.getStunInfo().VOIP)
		{
			findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregistering first means no further broadcasts call the setters on this finishing
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
}
