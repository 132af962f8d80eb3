package status;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Receives the provider's start-up and registration status codes for the service. Codes 102 to
 * 107 are failures: the provider is restarted and, for some, a network log is taken.
 */
public final class StatusListener {

    private final DialerService service;

    public StatusListener(DialerService service) {
        this.service = service;
    }

    public void onStatus(int code) {
        DialerService.statusCode = code;
        if (code >= 102 && code <= 107) {
            DialerService.checkStatusAndLog(service);
        }
    }
}
