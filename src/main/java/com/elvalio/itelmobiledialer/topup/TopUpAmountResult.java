package com.elvalio.itelmobiledialer.topup;

/**
 * The server's quote for a top-up: status "0" means it can go ahead.
 */
final class TopUpAmountResult {
    public String topUpAmount = "";
    public String orgCost = "";
    public String balanceStatus = "";
    public String systemCurrency = "";
    public String statusMessage = "";
}
