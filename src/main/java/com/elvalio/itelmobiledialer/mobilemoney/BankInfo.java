/*
 * Mutable data holder for a currency, operator names and nested name lists; fields start empty,
 * not null.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

final class BankInfo
{
	public String currency = "";
	public ArrayList<String> operatorNames = new ArrayList<String>();
	public ArrayList<ArrayList<String>> topupNames = new ArrayList<ArrayList<String>>();
}
