/*
 * Reads Firebase Remote Config values for the game and reports fetch completion to native code.
 * onCreate must run before any getter or refresh, since they use the stored instance.
 * startupRemoteConfig marks the module initialized and starts a fetch-and-activate; its listener
 * logs every value and calls signalNative with the task's success. The getters return a fetched
 * value only when its source is remote, and fall back to the caller's default for static or in-app
 * default values.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.List;
import java.util.Map;

public class NuoRemoteConfig {

  private static final String TAG = "NuoRemoteConfig";

  private static Activity sActivity = null;
  private static FirebaseRemoteConfig sFirebaseRemoteConfig = null;
  private static boolean sIsInitialized = false;

  // Getters
  public static boolean getBool(String key, boolean defaultVal) {
    // A value not set remotely, or one whose text does not convert, yields defaultVal; e.g. a
    // remote "true" gives true, while "maybe" logs a warning and returns the default.
    FirebaseRemoteConfigValue value = sFirebaseRemoteConfig.getValue(key);
    if(value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
      try {
        return value.asBoolean();
      } catch (IllegalArgumentException e) {
        Log.w(TAG, "value conversion to boolean failed");
      }
    }
    return defaultVal;
  }

  public static float getFloat(String key, float defaultVal) {
    FirebaseRemoteConfigValue value = sFirebaseRemoteConfig.getValue(key);
    if(value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
      try {
        // Read as a double and narrowed, so 0.1 returns the nearest float.
        return (float)(value.asDouble());
      } catch (IllegalArgumentException e) {
        Log.w(TAG, "value conversion to float failed");
      }
    }
    return defaultVal;
  }

  public static int getInt(String key, int defaultVal) {
    FirebaseRemoteConfigValue value = sFirebaseRemoteConfig.getValue(key);
    if(value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
      try {
        return (int)(value.asLong());
      } catch (IllegalArgumentException e) {
        Log.w(TAG, "value conversion to int failed");
      }
    }
    return defaultVal;
  }

  /**
   * Keys are appended to the caller's list, which is not cleared first.
   */
  public static void getKeys(List keysList) {
    Map<String, FirebaseRemoteConfigValue> map = sFirebaseRemoteConfig.getAll();
    for (Map.Entry<String, FirebaseRemoteConfigValue> pair : map.entrySet()) {
      keysList.add(pair.getKey());
    }
  }

  public static String getString(String key, String defaultVal) {
    FirebaseRemoteConfigValue value = sFirebaseRemoteConfig.getValue(key);
    if((value != null) && (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE)) {
      return value.asString();
    }
    return defaultVal;
  }

  public static boolean isInitialized() {
    return sIsInitialized;
  }

  public static void onCreate(Activity activity) {
    sFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    sActivity = activity;
  }

  public static void refresh() {
    sFirebaseRemoteConfig.fetchAndActivate()
    .addOnCompleteListener(sActivity, new OnCompleteListener<Boolean>() {
      @Override
      public void onComplete(Task<Boolean> task) {
        if (task.isSuccessful()) {
          boolean updated = task.getResult();
          Log.d(TAG, "Config params updated: " + updated);
        } else {
          Log.e(TAG, "Config params fetch failed");
        }

        Map<String, FirebaseRemoteConfigValue> map = sFirebaseRemoteConfig.getAll();
        for (Map.Entry<String, FirebaseRemoteConfigValue> pair : map.entrySet()) {
          Log.d(TAG, "\t" + pair.getKey() + " = " + pair.getValue().asString());
        }
        // Called on failure too, with false, so native code learns that each fetch has ended.
        signalNative(task.isSuccessful());
      }
    }); // end OnCompleteListener
  }

  public static void startupRemoteConfig() {
    // The flag is set before the fetch completes, so it means a fetch has started, not that values
    // have arrived.
    sIsInitialized = true;
    refresh();
  }

  // Tells native code that the remote config has finished loading
  private static native void signalNative(boolean success);
}
