/*
 * On any broadcast it receives, launches RootActivity as a new launcher task if the saved
 * autostart preference equals R.id.auto_start_yes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

public class AutoStart extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int autoStart = R.id.auto_start_yes;
		try
		{
			// A missing key yields auto_start_no. A non-int value throws ClassCastException, which
			// is swallowed, leaving auto_start_yes so the app starts.
			autoStart = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
			        .getInt("autostart", R.id.auto_start_no);
		}
		catch(ClassCastException e)
		{
		
		}
		
		if(R.id.auto_start_yes == autoStart)
		{
			Intent i = new Intent(context, RootActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK is required because a receiver's context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
