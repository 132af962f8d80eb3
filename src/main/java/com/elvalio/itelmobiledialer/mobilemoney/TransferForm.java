package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * What the user typed and chose on the input page.
 */
final class TransferForm
{
	public String countryCode = "";
	public String provider = "";
	public String amount = "";
	public String accountNumber = "";
	public String recipientName = "";
	public String reference = "";
}
