/*
 * Provides static entry points for analytics events, user properties and opt-out, but only
 * amplitudeConfigure changes any state: it sets sAmplitudeIsRunning on its first call. Every other
 * method returns without using its arguments.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import org.json.JSONObject;

public class NuoAmplitudeApi
{
    private static final boolean LOG_ENABLED = false;
    private static boolean sAmplitudeIsRunning = false;

    /**
     * Only the first call sets the flag; later calls return at the guard.
     */
    public static void amplitudeConfigure(Activity activity, String api_key, String user_id)
    {
        if(sAmplitudeIsRunning) return;
        sAmplitudeIsRunning = true;
    }

    public static void amplitudeDisable()
    {
    }

    public static void onPause(Activity activity)
    {
    }

    public static void onResume(Activity activity)
    {
    }

    public static void customEvent(String eventType, JSONObject event)
    {
    }

    public static void purchaseEvent(String product_id, float price, int quantity)
    {
    }

    public static void setUserID(String user_id)
    {
    }

    public static void setUserProperty(String prop, String option)
    {
    }

    public static void setUserProperty(String prop, int option)
    {
    }

    public static void setUserProperty(String prop, float option)
    {
    }

    public static void setUserProperties(JSONObject users_properties, boolean replaceAll)
    {
    }

    public static void setOnceUserProperty(String prop, String option)
    {
    }

    public static void setOnceUserProperty(String prop, int option)
    {
    }

    public static void setOnceUserProperty(String prop, float option)
    {
    }

    public static void incrementUserProperty(String prop, int option)
    {
    }

    public static void incrementUserProperty(String prop, float option)
    {
    }

    public static void unsetUserProperty(String prop)
    {
    }

    public static void setOptOut(boolean value)
    {
    }
}
