package com.elvalio.itelmobiledialer.topup;

/**
 * Result of one top-up: its reference id, status (1 done, 0 failed, other pending) and message.
 */
final class TopUpStatus {
    public String topUpId = "";
    public String statusId = "";
    public String statusType = "";
    public String statusMessage = "";
}
