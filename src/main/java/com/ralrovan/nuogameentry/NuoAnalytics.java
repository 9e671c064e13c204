/*
 * Forwards the game's analytics calls to per-vendor wrapper classes through static methods, so
 * callers never hold an instance. onCreate stores the current Activity in a private singleton. Any
 * method that passes mSingleton.mActivity on needs onCreate to have run first: onResume and the
 * Singular, Mixpanel, Amplitude, Appboy and Leanplum enable calls. The lifecycle hooks fan out in
 * a fixed order to several wrappers. Each event, property and user-ID method goes straight to one
 * wrapper with its arguments unchanged.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import org.json.JSONObject;

// Static class to manage application analytics libraries
public class NuoAnalytics {
    /**
     * Holds the Activity for later enable and resume calls; it is replaced on every onCreate, so
     * the most recent Activity wins.
     */
    private static NuoAnalytics mSingleton;
    private Activity mActivity = null;

    private NuoAnalytics(Activity activity) {
        mActivity = activity;
    }

    /**
     * Builds a new instance on each call rather than reusing one, so calling it again for a
     * recreated Activity swaps that Activity in for every later call.
     */
    public static void onCreate(Activity activity) {
        mSingleton = new NuoAnalytics(activity);
    }

    /**
     * Reads mSingleton, so a call before onCreate throws NullPointerException after the Adjust
     * wrapper has already been resumed.
     */
    public static void onResume() {
        // resume to each interested 3rd party library
        NuoAdjustApi.onResume();
        NuoSingularApi.onResume(mSingleton.mActivity);
        NuoMixpanelApi.onResume(mSingleton.mActivity);
        NuoFirebaseAnalytics.onResume(mSingleton.mActivity);
    }

    /**
     * Unlike onResume it passes no Activity and never touches mSingleton, so it works even before
     * onCreate; the Amplitude, Appboy and Leanplum wrappers are not called here.
     */
    public static void onPause() {
        // onPause to each interested 3rd party library
        NuoAdjustApi.onPause();
        NuoSingularApi.onPause();
        NuoMixpanelApi.onPause();
        NuoFirebaseAnalytics.onPause();
    }

    public static void enableSingular(String key, String secret, String userId) {
        NuoSingularApi.singularConfigure(mSingleton.mActivity, key, secret, userId);
    }

    public static void disableSingular() {
        NuoSingularApi.singularDisable();
    }

    /**
     * Needs onCreate first; unlike enableAmplitude, a NullPointerException here is not caught and
     * reaches the caller.
     */
    public static void enableMixpanel(String token, String userId) {
        NuoMixpanelApi.mixpanelConfigure(mSingleton.mActivity, token, userId);
    }

    public static void disableMixpanel() {
        NuoMixpanelApi.mixpanelDisable();
    }

    /**
     * The try also covers the read of mSingleton, so a NullPointerException is printed and
     * swallowed instead of reaching the caller. The exception may come from an onCreate that has
     * not run or from inside the Amplitude wrapper.
     */
    public static void enableAmplitude(String key, String userId) {
        try {
            NuoAmplitudeApi.amplitudeConfigure(mSingleton.mActivity, key, userId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void disableAmplitude() {
        NuoAmplitudeApi.amplitudeDisable();
    }

    /**
     * NuoAppboyAnalytics.enable opens a session at once, so no separate onStart call is needed
     * right after enabling.
     */
    public static void enableAppboy() {
        NuoAppboyAnalytics.enable(mSingleton.mActivity);
    }

    public static void disableAppboy() {
        NuoAppboyAnalytics.disable();
    }

    /**
     * Same NullPointerException handling as enableAmplitude, including for an onCreate that has
     * not run.
     */
    public static void enableLeanplum(String leanplumAppId, String leanplumId, boolean isDevelopmentMode) {
        try {
            NuoLeanplumApi.configure(mSingleton.mActivity, leanplumAppId, leanplumId, isDevelopmentMode);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void disableLeanplum() {
        NuoLeanplumApi.disable();
    }

    /**
     * Adjust has no enable method in this class; only disabling is exposed.
     */
    public static void disableAdjust() {
        NuoAdjustApi.disable();
    }

    /**
     * Only the Appboy wrapper takes part in the start and stop callbacks; the other wrappers are
     * driven by onResume and onPause.
     */
    public static void onStart() {
        NuoAppboyAnalytics.onStart();
    }

    public static void onStop() {
        NuoAppboyAnalytics.onStop();
    }

    public static void trackCustomEventAdjust(String event) {
        NuoAdjustApi.trackCustomEvent(event);
    }

    public static void trackPurchaseEventAdjust(String orderId, float revenue, int quantity) {
        NuoAdjustApi.trackPurchaseEvent(orderId, revenue, quantity);
    }

    public static void singularSetUserID(String userID) {
        NuoSingularApi.setUserID(userID);
    }

    public static void singularCustomEvent(String eventName) {
        NuoSingularApi.trackCustomEvent(eventName);
    }
    public static void singularCustomEvent(String eventName, JSONObject properties) {
       NuoSingularApi.trackCustomEvent(eventName,properties);
    }   

    public static void singularPurchaseEvent(String orderID, float revenue, int quantity) {
        NuoSingularApi.trackPurchaseEvent(orderID, revenue, quantity);
    }

    /**
     * Package-private, as are mixpanelSetOptInTracking and appboySetOptInTracking, so these are
     * reachable only from this package; amplitudeSetOptOut is public.
     */
    static void singularSetOptInTracking(boolean value) {
        NuoSingularApi.setOptInTracking(value);
    }

    public static void mixpanelCustomEvent(String eventName) {
        NuoMixpanelApi.trackCustomEvent(eventName);
    }

    public static void mixpanelCustomEvent(String eventName, JSONObject props) {
        NuoMixpanelApi.trackCustomEvent(eventName, props);
    }

    public static void mixpanelFlushEvents() {
        NuoMixpanelApi.flushEvents();
    }

    public static void mixpanelSetUserID(String userID) {
        NuoMixpanelApi.setUserID(userID);
    }

    public static void mixpanelSetUserProperty(String key, Object value) {
        NuoMixpanelApi.setUserProperty(key, value);
    }

    public static void mixpanelSetUserPropertyOnce(String key, Object value) {
        NuoMixpanelApi.setUserPropertyOnce(key, value);
    }   

    public static void mixpanelIncrementUserProperty(String key, double value) {
        NuoMixpanelApi.incrementUserProperty(key, value);
    }

    public static void mixpanelSetSuperProperty(String key, Object value) {
        NuoMixpanelApi.setSuperProperty(key, value);
    }

    static void mixpanelSetOptInTracking(boolean value) {
        NuoMixpanelApi.setOptInTracking(value);
    }

    public static void amplitudeSetUserID(String userID) {
        NuoAmplitudeApi.setUserID(userID);
    }

    /**
     * The int and float overloads are chosen by the argument's static type:
     * amplitudeIncrementUserProperty("coins", 5) takes the int form, while 5f or a float variable
     * takes the float form.
     */
    public static void amplitudeIncrementUserProperty(String key, int value) {
        NuoAmplitudeApi.incrementUserProperty(key, value);
    }

    public static void amplitudeIncrementUserProperty(String key, float value) {
        NuoAmplitudeApi.incrementUserProperty(key, value);
    }

    public static void amplitudeSetUserProperty(String key, int value) {
        NuoAmplitudeApi.setUserProperty(key, value);
    }

    public static void amplitudeSetUserProperty(String key, float value) {
        NuoAmplitudeApi.setUserProperty(key, value);
    }

    public static void amplitudeSetOnceUserProperty(String key, int value) {
        NuoAmplitudeApi.setOnceUserProperty(key, value);
    }

    public static void amplitudeSetOnceUserProperty(String key, float value) {
        NuoAmplitudeApi.setOnceUserProperty(key, value);
    }

    public static void amplitudeSetUserProperty(String key, String value) {
       NuoAmplitudeApi.setUserProperty(key, value);
    }

    public static void amplitudeUnsetUserProperty(String key) {
        NuoAmplitudeApi.unsetUserProperty(key);
    }

    public static void amplitudeSetOnceUserProperty(String key, String value) {
        NuoAmplitudeApi.setOnceUserProperty(key, value);
    }

    public static void amplitudeSetUserProperties(JSONObject value, boolean replace) {
        NuoAmplitudeApi.setUserProperties(value, replace);
    }

    public static void amplitudeCustomEvent(String eventName, JSONObject value) {
        NuoAmplitudeApi.customEvent(eventName, value);
    }

    public static void amplitudePurchaseEvent(String identifier, float price, int quantity) {
        NuoAmplitudeApi.purchaseEvent(identifier, price, quantity);
    }

    public static void amplitudeSetOptOut(boolean value) {
        NuoAmplitudeApi.setOptOut(value);
    }

    /**
     * Overloads pick the Appboy call by static type: an int literal such as 30 lands in the int
     * form. Only a long such as 30L reaches the long form, which NuoAppboyAnalytics stores as a
     * date in seconds since the epoch.
     */
    public static void appboySetUserProperty(String key, int value) {
        NuoAppboyAnalytics.setUserProperty(key, value);
    }

    /**
     * Pass seconds, not milliseconds: a value from the NuoAndroidAnalytics timestamp getters is
     * already in seconds, while a raw System.currentTimeMillis() value is 1000 times larger.
     */
    public static void appboySetUserProperty(String key, long value) {
        NuoAppboyAnalytics.setUserProperty(key, value);
    }

    public static void appboySetUserProperty(String key, float value) {
        NuoAppboyAnalytics.setUserProperty(key, value);
    }

    public static void appboySetUserProperty(String key, String value) {
        NuoAppboyAnalytics.setUserProperty(key, value);
    }

    public static void appboyIncrementUserProperty(String key,int value) {
        NuoAppboyAnalytics.incrementUserProperty(key,value);
    }

    public static void appboySetUserID(String userID) {
        NuoAppboyAnalytics.setUserID(userID);
    }

    public static void appboyCustomEvent(String eventName, JSONObject props) {
        NuoAppboyAnalytics.customEvent(eventName, props);
    }

    /**
     * The price goes on as a float, and NuoAppboyAnalytics always records it in US dollars
     * whatever the caller's currency.
     */
    public static void appboyPurchaseEvent(String identifier, float price, int quantity) {
        NuoAppboyAnalytics.purchaseEvent(identifier, price, quantity);
    }

    static void appboySetOptInTracking(boolean value) {
        NuoAppboyAnalytics.setOptInTracking(value);
    }
    
    public static void leanplumCustomEvent(String eventName, JSONObject props) {
        NuoLeanplumApi.customEvent(eventName, props);
    }

    public static void leanplumPurchaseEvent(String identifier, float price, int quantity) {
        NuoLeanplumApi.purchaseEvent(identifier, price, quantity);
    }

    public static void leanplumSetUserProperty(String key, int value) {
        NuoLeanplumApi.setUserProperty(key, value);
    }

    public static void leanplumSetUserProperty(String key, float value) {
        NuoLeanplumApi.setUserProperty(key, value);
    }

    public static void leanplumSetUserProperty(String key, String value) {
        NuoLeanplumApi.setUserProperty(key, value);
    }

    public static void leanplumSetUserID(String userID) {
        NuoLeanplumApi.setUserID(userID);
    }

    // Firebase wrapper
    public static void firebaseCustomEvent(String eventName, JSONObject props) { NuoFirebaseAnalytics.trackCustomEvent(eventName, props); }

    public static void firebaseCustomEvent(String eventName) { NuoFirebaseAnalytics.trackCustomEvent(eventName); }

    /**
     * Takes an Object, so any value type reaches NuoFirebaseAnalytics.setUserProperty unchanged
     * and any conversion is left to that wrapper.
     */
    public static void firebaseSetUserProperty(String key, Object value) { NuoFirebaseAnalytics.setUserProperty(key, value); }

    public static void firebaseSetUserID(String userID) { NuoFirebaseAnalytics.setUserID(userID); }

    public static void customEventFacebook(String eventName) {
        NuoFacebookApi.customEvent(eventName);
    }

    public static void customEventFacebook(String eventName, JSONObject props) {
        NuoFacebookApi.customEvent(eventName, props);
    }

    /**
     * Takes no order or product identifier, unlike the other purchase methods; only revenue and
     * quantity reach the Facebook wrapper.
     */
    public static void trackPurchaseEventFacebook(float revenue, int quantity) {
        NuoFacebookApi.trackPurchaseEvent(revenue, quantity);
    }
}
