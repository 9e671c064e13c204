/*
 * Forwards attribution and event tracking calls to AttributionTracker through static methods. The
 * only state is a run-once flag. singularConfigure initializes the tracker once for the life of
 * the class and may set a user ID. The other methods set IDs, change tracking consent or record
 * events.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import attribution.AttributionTracker;

public class NuoSingularApi
{
    private static final boolean LOG_ENABLED = false;
    private static boolean sSingularIsRunning = false;

    public static void onResume(Activity activity)
    {
    }

    public static void onPause()
    {
    }

    public static void setOptInTracking(boolean optIn)
    {
        if (optIn)
        {
            AttributionTracker.trackingOptIn();
        } else
        {
            AttributionTracker.stopTracking();
        }
    }

    public static void singularConfigure(
        Activity activity,
        String APIKey,
        String APISecret,
        String ID
    )
    {
        // If the code every needs to be run again, a cleanup function can be added
        //  to the top here.
        if (sSingularIsRunning)
        {
            return;
        }
        // The flag is set before initialization, so later calls return early even if they pass
        // different keys or an ID.
        sSingularIsRunning = true;



        Context app_ctx = activity.getApplicationContext();
        AttributionTracker.init(app_ctx, APIKey, APISecret);

        // An empty ID leaves the custom user ID unset at configuration time.
        if (!ID.isEmpty())
        {
            AttributionTracker.setCustomUserId(ID);
        }
    }

    public static void singularDisable()
    {
    }

    public static void setUserID(String UserID)
    {
        AttributionTracker.setCustomUserId(UserID);
    }

    public static void trackCustomEvent(String eventName)
    {
        AttributionTracker.trackEvent(eventName);
    }

    public static void trackPurchaseEvent(String eventName, float amount, int quantity)
    {
        // The currency is fixed to USD, the event name fills both name arguments, and the per-unit
        // price is amount divided by quantity in double. For example, an amount of 9.98 with a
        // quantity of 2 gives 4.99.
        AttributionTracker.trackPurchase("USD", amount, eventName, eventName, "", quantity, (double) amount / quantity);
    }

    public static void trackCustomEvent(String eventName, JSONObject jsonEvent)
    {
        AttributionTracker.trackEventWithValues(eventName, jsonEvent);
    }
}
