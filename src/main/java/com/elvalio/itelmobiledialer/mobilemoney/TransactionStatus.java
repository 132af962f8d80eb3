/*
 * Holder for transaction id, status id and message; all default to empty strings.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class TransactionStatus
{
	public String transactionId = "";
	public String statusId = "";
	public String statusMessage = "";
}
