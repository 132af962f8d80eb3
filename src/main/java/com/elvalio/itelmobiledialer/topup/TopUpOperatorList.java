package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/**
 * The operators of one country and, at the same index, each operator's services.
 */
final class TopUpOperatorList {
    public String currency = "";
    public ArrayList<TopUpItem> operators = new ArrayList<TopUpItem>();
    public ArrayList<ArrayList<TopUpItem>> operatorTopUps = new ArrayList<ArrayList<TopUpItem>>();
}
