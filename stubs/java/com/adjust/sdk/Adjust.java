// Stand-in for the Adjust SDK (attribution server not served here): logs what it would send.
package com.adjust.sdk;

import android.util.Log;

/**
 * Events only reach the log here, where the Adjust SDK sends them to its servers, and onResume and
 * onPause track no session.
 */
public class Adjust {
    static final String TAG = "Stub.Adjust";

    private static boolean sEnabled = true;
    private static AdjustConfig sConfig;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
        Log.i(TAG, "setEnabled " + enabled);
    }

    public static void onCreate(AdjustConfig config) {
        sConfig = config;
        Log.i(TAG, "onCreate package=" + config.mContext.getPackageName() + " appToken=" + config.mAppToken + " environment=" + config.mEnvironment
                + " logLevel=" + config.mLogLevel + " eventBuffering=" + config.mEventBufferingEnabled);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        if (sConfig == null || !sEnabled) {
            Log.i(TAG, "trackEvent dropped (" + (sConfig == null ? "not created" : "disabled") + "): " + event.mEventToken);
            return;
        }
        String revenue = event.mCurrency == null ? "" : " revenue=" + event.mRevenue + " " + event.mCurrency;
        Log.i(TAG, "send event token=" + event.mEventToken + revenue + " appToken=" + sConfig.mAppToken
                + " environment=" + sConfig.mEnvironment);
    }
}
