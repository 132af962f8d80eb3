package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * The server's quote for a transfer: status "0" means it can go ahead.
 */
final class TopupAmountInfo
{
	public String balanceStatus = "";
	public String statusMessage = "";
	public String smsCost = "";
	public String orgCost = "";
}
