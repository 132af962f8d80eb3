package com.elvalio.itelmobiledialer.service;

/**
 * Ends the current SIP call off the caller's thread: rejects a ringing incoming call (486),
 * cancels an unanswered outgoing one (CANCEL) or hangs up an answered one (BYE).
 */
public class CallRejectionThread extends Thread {

	private final DialerService service;

	public CallRejectionThread(final DialerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (this.service != null && this.service.sipProvider != null) {
			this.service.sipProvider.endCall();
		}
	}
}
