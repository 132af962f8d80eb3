package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.DialerUtil;

import status.StatusListener;

/**
 * Start-up work of the service that may block: finds the device's own IPv4 address (used in the
 * SIP Via and Contact headers) before the provider registers.
 */
public class InitThread implements Runnable {

	private final DialerService service;
	private final StatusListener statusListener;

	public InitThread(final DialerService service, final StatusListener statusListener) {
		this.service = service;
		this.statusListener = statusListener;
	}

	@Override
	public void run() {
		DialerUtil.getLocalIpAddress();
		this.service.started = true;
	}
}
