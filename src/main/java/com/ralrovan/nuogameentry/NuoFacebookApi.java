package com.ralrovan.nuogameentry;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Facebook app events take no configure call: the logger is made on first use from the
 * application context that NuoHelpers keeps, and every call returns silently until
 * NuoHelpers.onCreate has run.
 */
public class NuoFacebookApi
{
    private static final boolean LOG_ENABLED = false;
    private static AppEventsLogger sLogger;
    private static boolean sFacebookIsRunning = false;

    private static boolean start()
    {
        if(sFacebookIsRunning) return true;

        Context context = NuoHelpers.getApplicationContext();
        if(context == null) return false;

        sLogger = AppEventsLogger.newLogger(context);
        sFacebookIsRunning = true;

        NuoLog.log("Facebook app events started");
        return true;
    }


    // Event

    public static void customEvent(String eventName)
    {
        if(!start()) return;

        sLogger.logEvent(eventName);

        if(LOG_ENABLED)
            NuoLog.log("Facebook: tracked custom event:" + eventName);
    }

    public static void customEvent(String eventName, JSONObject props)
    {
        if(!start()) return;

        sLogger.logEvent(eventName, NuoFirebaseAnalytics.toBundle(props));

        if(LOG_ENABLED)
            NuoLog.log("Facebook: tracked custom event:" + eventName);
    }

    /**
     * Revenue is the total, always in USD, taken at its float text (0.99f gives 0.99); the
     * quantity goes along as the number of items.
     */
    public static void trackPurchaseEvent(float revenue, int quantity)
    {
        if(!start()) return;

        Bundle params = new Bundle();
        params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, quantity);
        sLogger.logPurchase(new BigDecimal(Float.toString(revenue)), Currency.getInstance("USD"), params);

        if(LOG_ENABLED)
            NuoLog.log("Facebook: tracked purchase event:" + revenue);
    }
}
