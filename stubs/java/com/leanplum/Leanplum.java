// Stand-in for the Leanplum SDK (its server is not served here): logs what it would send.
package com.leanplum;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Leanplum {
    private static final String TAG = "Stub.Leanplum";

    private static String sAppId;
    private static String sMode;
    private static boolean sStarted = false;

    /**
     * The access key is ignored here, and in the production-mode setter too; Leanplum's SDK keeps
     * it to authenticate its requests to the server.
     */
    public static void setAppIdForDevelopmentMode(String appId, String accessKey) {
        sAppId = appId;
        sMode = "development";
    }

    public static void setAppIdForProductionMode(String appId, String accessKey) {
        sAppId = appId;
        sMode = "production";
    }

    public static void start(Context context) {
        sStarted = sAppId != null;
        send("start appId=" + sAppId + " mode=" + sMode + " package=" + context.getPackageName());
    }

    public static void track(String event, Map<String, ?> params) {
        send("track " + event + " params=" + params);
    }

    public static void trackPurchase(String event, double value, String currencyCode, Map<String, ?> params) {
        send("trackPurchase " + event + " value=" + value + " " + currencyCode + " params=" + params);
    }

    public static void setUserAttributes(Map<String, ?> userAttributes) {
        send("setUserAttributes " + userAttributes);
    }

    public static void setUserId(String userId) {
        send("setUserId " + userId);
    }

    private static void send(String what) {
        if (!sStarted) {
            Log.i(TAG, "dropped (not started, app id " + sAppId + "): " + what);
            return;
        }
        Log.i(TAG, "send " + what);
    }
}
