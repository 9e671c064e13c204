// Stand-in for the Firebase Analytics SDK (its server is not served here): logs what it would send.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {
    private static final String TAG = "Stub.FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
            Log.i(TAG, "getInstance package=" + context.getPackageName());
        }
        return sInstance;
    }

    /**
     * Written at once; Firebase Analytics batches events for upload and drops names it rejects,
     * such as reserved ones.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder();
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "send event " + name + text);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "send userProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "send userId " + id);
    }
}
