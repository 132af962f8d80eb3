package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the SIM cards in the device, as far as the SIMs store them.
 */
public final class TelephonyInfo {

    private static TelephonyInfo instance;

    private final Context context;

    private TelephonyInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null)
            instance = new TelephonyInfo(context);
        return instance;
    }

    /**
     * One entry per SIM that stores its number; null when none does or the phone state may not be
     * read.
     */
    public ArrayList<String> getSimNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                // The list may be null when there is no active subscription; the loop is then
                // skipped and the fallback below runs.
                List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptions != null) {
                    for (SubscriptionInfo subscription : subscriptions) {
                        addNumber(numbers, subscription.getNumber());
                    }
                }
            }
            // On devices below API 22 this is the only source.
            if (numbers.isEmpty()) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                addNumber(numbers, telephonyManager.getLine1Number());
            }
        } catch (SecurityException e) {
            // Reading numbers without the phone permissions throws SecurityException, and the
            // caller then gets null, as for "no number".
            return null;
        }
        // An empty list becomes null, so callers only test for null.
        return numbers.isEmpty() ? null : numbers;
    }

    private static void addNumber(ArrayList<String> numbers, String number) {
        // Two subscriptions reporting the same number add it once; a null or empty number adds
        // nothing.
        if (number != null && number.length() > 0 && !numbers.contains(number))
            numbers.add(number);
    }
}
