/*
 * Holds one parsed country-list reply: the server password and the countries in message order.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

final class TopUpCountryList {
    public String password = "";
    public ArrayList<TopUpItem> countries = new ArrayList<TopUpItem>();
}
