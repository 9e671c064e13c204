/*
 * Wraps the Braze SDK behind static methods gated by one enabled flag. enable stores the Activity,
 * sets the flag and opens a session at once. Until then, and after disable, every event, attribute
 * and session method returns without touching the SDK. setOptInTracking calls the Appboy switches
 * directly and neither reads nor changes the flag.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.appboy.Appboy;
import com.braze.Braze;
import com.braze.models.outgoing.BrazeProperties;

import java.math.BigDecimal;

import org.json.JSONObject;

// Static class to manage Appboy library
public class NuoAppboyAnalytics {
    /**
     * Set only by enable; setOptInTracking reads it without checking the flag, so it passes
     * whatever enable stored, or null if enable never ran.
     */
    private static Activity mActivity;
    private static boolean mEnableSdk = false;

    public static void enable(Activity activity) {
        mActivity = activity;
        mEnableSdk = true;
        onStart();
    }

    public static void disable(){
        // Skips the SDK call if this wrapper was never enabled or the SDK already reports itself
        // disabled, but always clears the flag.
        if ((mEnableSdk) && (!Appboy.isDisabled()) ) {
            Appboy.disableSdk(mActivity);
        }
        mEnableSdk = false;
    }

    public static void onStart() {
        if (!mEnableSdk) {
            return;
        }

        // getInstance takes the application context, while the session is tied to the stored
        // Activity; onStop closes it with the same Activity.
        Braze.getInstance(mActivity.getApplicationContext()).openSession(mActivity);
    }

    public static void onStop() {
        if (!mEnableSdk) {
            return;
        }

        Braze.getInstance(mActivity.getApplicationContext()).closeSession(mActivity);
    }


    public static void setUserProperty(String key, String value) {
        if (!mEnableSdk) {
            return;
        }
        Braze.getInstance(mActivity).getCurrentUser().setCustomUserAttribute(key, value);
    }

    public static void setUserProperty(String key, int value) {
        if (!mEnableSdk) {
            return;
        }
        Braze.getInstance(mActivity).getCurrentUser().setCustomUserAttribute(key, value);
    }

    public static void setUserProperty(String key, long value) {
        if (!mEnableSdk) {
            return;
        }
        // The long overload stores a date, reading the value as seconds since the epoch rather
        // than as a plain number.
        Braze.getInstance(mActivity).getCurrentUser().setCustomUserAttributeToSecondsFromEpoch(key, value);
    }

    public static void setUserProperty(String key, float value) {
        if (!mEnableSdk) {
            return;
        }
        Braze.getInstance(mActivity).getCurrentUser().setCustomUserAttribute(key, value);
    }

    public static void incrementUserProperty(String key, int value) {
        if (!mEnableSdk) {
            return;
        }
        Braze.getInstance(mActivity).getCurrentUser().incrementCustomUserAttribute(key, value);
    }

    public static void setUserID(String userId) {
        if (!mEnableSdk) {
            return;
        }
        Braze.getInstance(mActivity).changeUser(userId);
    }

    public static void customEvent(String eventName, JSONObject props) {
        if (!mEnableSdk) {
            return;
        }
        Braze.getInstance(mActivity).logCustomEvent(eventName, new BrazeProperties(props));
    }

    public static void purchaseEvent(String identifier, float price, int quantity) {
        if (!mEnableSdk) {
            return;
        }
        // Currency is fixed to US dollars. new BigDecimal(price) widens the float to double and
        // keeps its full binary expansion, so 0.99f arrives as roughly 0.9900000095 rather than
        // exactly 0.99.
        Braze.getInstance(mActivity).logPurchase(identifier, "USD", new BigDecimal(price), quantity);
    }

    /**
     * Turning tracking on here does not set mEnableSdk, so the other methods stay silent until
     * enable is called.
     */
    public static void setOptInTracking(boolean value) {
        if (value) {
            Appboy.enableSdk(mActivity);
        }
        else {
            Appboy.disableSdk(mActivity);
        }
    }
}
