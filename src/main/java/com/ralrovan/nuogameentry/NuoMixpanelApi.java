/*
 * Static wrapper over one MixpanelAPI instance. mixpanelConfigure creates it once and sets
 * sMixpanelIsRunning. Every other method that touches Mixpanel returns early until that flag is
 * true, so calls made before configuration, or after getInstance returned null, are dropped
 * silently.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class NuoMixpanelApi {

  private static MixpanelAPI sMixpanel;
  private static boolean sMixpanelIsRunning = false;
  private static final boolean LOG_ENABLED = false;

  public static void mixpanelConfigure(final Activity activity, String projectToken, String userIdentifier) {
    // Repeat calls are ignored once running, so a later token or user id has no effect here;
    // setUserID changes the identity instead.
    if (sMixpanelIsRunning)
      return;

    sMixpanel = MixpanelAPI.getInstance(activity.getApplicationContext(), projectToken, LOG_ENABLED);

    sMixpanelIsRunning = (sMixpanel != null);
    if (!sMixpanelIsRunning)
      return;

    // An empty identifier skips identify, leaving the identity Mixpanel already holds.
    if(!userIdentifier.isEmpty()) {
      sMixpanel.identify(userIdentifier);
      // The People profile identity is set as well, so profile updates go to the same user as the
      // events.
      sMixpanel.getPeople().identify(userIdentifier);
    }
  }

  public static void setOptInTracking(boolean optedInForTracking) {
    if (!sMixpanelIsRunning)
      return;

    if (optedInForTracking)
      sMixpanel.optInTracking();
    else
      sMixpanel.optOutTracking();
  }

  public static void incrementUserProperty(String userProperty, double incrementAmount) {
    if (!sMixpanelIsRunning)
      return;

    sMixpanel.getPeople().increment(userProperty, incrementAmount);
  }

  public static void onPause() {
    if (!sMixpanelIsRunning)
      return;

    // Flushing on pause sends queued events before the app may be stopped.
    flushEvents();
  }

  public static void flushEvents() {
    if (!sMixpanelIsRunning)
      return;

    sMixpanel.flush();
  }

  public static void onResume(Activity activity) {
  }

  public static void mixpanelDisable() {
  }

  public static void setSuperProperty(String superPropertyName, Object superPropertyValue) {
    if (!sMixpanelIsRunning)
      return;

    // A one-key object; registerSuperProperties adds it to the super properties sent with later
    // events.
    JSONObject newSuperProperty = new JSONObject();
    try {
      newSuperProperty.put(superPropertyName, superPropertyValue);
    } catch (JSONException e) {
      // Only a JSONException from put, for example a NaN double value or a null name, makes this
      // skip registration.
      return;
    }
    sMixpanel.registerSuperProperties(newSuperProperty);
  }

  public static void setUserID(String userId) {
    if (!sMixpanelIsRunning)
      return;

    sMixpanel.identify(userId);
    sMixpanel.getPeople().identify(userId);
  }

  public static void setUserProperty(String userProperty, Object propertyValue) {
    if (!sMixpanelIsRunning)
      return;

    sMixpanel.getPeople().set(userProperty, propertyValue);
  }

  public static void setUserPropertyOnce(String userProperty, Object propertyValue) {
    if (!sMixpanelIsRunning)
      return;

    sMixpanel.getPeople().setOnce(userProperty, propertyValue);
  }

  public static void trackCustomEvent(String eventName) {
    if (!sMixpanelIsRunning)
      return;

    sMixpanel.track(eventName);
  }

  public static void trackCustomEvent(String eventName, JSONObject properties) {
    if (!sMixpanelIsRunning)
      return;

    sMixpanel.track(eventName, properties);
  }
}
