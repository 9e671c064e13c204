package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Firebase Analytics takes no configure call: the first onResume gets the instance, and every
 * other call returns silently until then.
 */
public class NuoFirebaseAnalytics
{
    private static final boolean LOG_ENABLED = false;
    private static FirebaseAnalytics sFirebaseAnalytics;
    private static boolean sFirebaseIsRunning = false;

    public static void onResume(Activity activity)
    {
        if(sFirebaseIsRunning) return;

        sFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        sFirebaseIsRunning = true;

        NuoLog.log("Firebase Analytics started");
    }

    public static void onPause()
    {
    }


    // Event

    public static void trackCustomEvent(String eventName)
    {
        if(!sFirebaseIsRunning) return;

        sFirebaseAnalytics.logEvent(eventName, null);

        if(LOG_ENABLED)
            NuoLog.log("Firebase: tracked custom event:" + eventName);
    }

    public static void trackCustomEvent(String eventName, JSONObject props)
    {
        if(!sFirebaseIsRunning) return;

        sFirebaseAnalytics.logEvent(eventName, toBundle(props));

        if(LOG_ENABLED)
            NuoLog.log("Firebase: tracked custom event:" + eventName);
    }


    // User

    /**
     * Firebase keeps user properties as text: the value is sent as its string form, null clears it.
     */
    public static void setUserProperty(String key, Object value)
    {
        if(!sFirebaseIsRunning) return;

        sFirebaseAnalytics.setUserProperty(key, value == null ? null : String.valueOf(value));
    }

    public static void setUserID(String userID)
    {
        if(!sFirebaseIsRunning) return;

        sFirebaseAnalytics.setUserId(userID);
    }

    /**
     * Whole numbers go in as long, other numbers as double, anything else as its string form.
     * Null props give no parameters. NuoFacebookApi sends its parameters the same way.
     */
    static Bundle toBundle(JSONObject props)
    {
        if(props == null) return null;

        Bundle bundle = new Bundle();
        Iterator<String> keys = props.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            Object value = props.opt(key);
            if(value instanceof Integer || value instanceof Long)
                bundle.putLong(key, ((Number)value).longValue());
            else if(value instanceof Number)
                bundle.putDouble(key, ((Number)value).doubleValue());
            else
                bundle.putString(key, String.valueOf(value));
        }
        return bundle;
    }
}
