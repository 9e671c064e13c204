// Stand-in for the Facebook SDK app events logger (its server is not served here): logs what it would send.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public class AppEventsLogger {
    private static final String TAG = "Stub.FacebookAppEvents";

    private final String mPackageName;

    private AppEventsLogger(Context context) {
        mPackageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Written at once without checks; the Facebook SDK holds events and uploads them in batches.
     */
    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "send event " + eventName + text(parameters) + " app=" + mPackageName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "send purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode()
                + text(parameters) + " app=" + mPackageName);
    }

    private static String text(Bundle parameters) {
        StringBuilder text = new StringBuilder();
        if (parameters != null) {
            for (String key : new TreeSet<>(parameters.keySet())) {
                text.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        return text.toString();
    }
}
