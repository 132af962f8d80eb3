package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to DialerService. getService falls back to the running service while the
 * binding is still being set up, so callers get the service as soon as it runs.
 */
public class DialerServiceClient {

	private final Context context;
	private DialerService service;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			DialerServiceClient.this.service = ((DialerService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			DialerServiceClient.this.service = null;
		}
	};

	public DialerServiceClient(final Context context) {
		this.context = context;
	}

	public void connect() {
		this.bound = this.context.bindService(new Intent(this.context, DialerService.class), this.connection,
				Context.BIND_AUTO_CREATE);
	}

	public void disconnect() {
		if (this.bound) {
			this.context.unbindService(this.connection);
			this.bound = false;
		}
		this.service = null;
	}

	public DialerService getService() {
		return (this.service != null) ? this.service : DialerService.instance;
	}
}
