package com.elvalio.itelmobiledialer.service;

/**
 * Holds a call placed while the provider is still connecting (connect status 1) and dials it
 * once the provider is ready. A call still waiting after 15 seconds is dropped.
 */
public class DeferredCallThread extends Thread {

	private final DialerService service;
	private final String number;
	private final int callType;

	public DeferredCallThread(final DialerService service, final String number, final int callType) {
		this.service = service;
		this.number = number;
		this.callType = callType;
	}

	@Override
	public void run() {
		for (int i = 0; i < 150; i++) {
			if (this.service.sipProvider == null || this.service.sipProvider.getConnectStatus() != 1) {
				DialerService.dialNumber(this.service, this.number, this.callType);
				return;
			}
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				return;
			}
		}
	}
}
