// Stand-in for the Mixpanel SDK (its server is not served here): logs what it would send.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MixpanelAPI {
    private static final String TAG = "Stub.Mixpanel";
    private static final Map<String, MixpanelAPI> sInstances = new HashMap<>();

    private final String mToken;
    /**
     * Super properties live only in this instance's memory, where Mixpanel's SDK persists them
     * across launches.
     */
    private final JSONObject mSuperProperties = new JSONObject();
    private final People mPeople = new People();
    private String mDistinctId;
    private boolean mOptedOut;

    private MixpanelAPI(String token, boolean optOutTrackingDefault) {
        mToken = token;
        mOptedOut = optOutTrackingDefault;
    }

    // One instance per token.
    public static MixpanelAPI getInstance(Context context, String token, boolean optOutTrackingDefault) {
        MixpanelAPI instance = sInstances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token, optOutTrackingDefault);
            sInstances.put(token, instance);
            Log.i(TAG, "getInstance token=" + token + " package=" + context.getPackageName());
        }
        return instance;
    }

    public void identify(String distinctId) {
        mDistinctId = distinctId;
        Log.i(TAG, "identify " + distinctId);
    }

    public People getPeople() {
        return mPeople;
    }

    public void optInTracking() {
        mOptedOut = false;
        Log.i(TAG, "optInTracking");
    }

    public void optOutTracking() {
        mOptedOut = true;
        Log.i(TAG, "optOutTracking");
    }

    /**
     * Nothing is queued in this stub, so flush only logs; Mixpanel's SDK sends its queued events
     * here.
     */
    public void flush() {
        Log.i(TAG, "flush");
    }

    public void registerSuperProperties(JSONObject superProperties) {
        Iterator<String> keys = superProperties.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                mSuperProperties.put(key, superProperties.get(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "registerSuperProperties failed", e);
        }
        Log.i(TAG, "registerSuperProperties " + superProperties);
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public void track(String eventName, JSONObject properties) {
        JSONObject all = new JSONObject();
        try {
            all.put("token", mToken);
            // Before any identify call mDistinctId is null, and org.json's put then drops the key,
            // where Mixpanel's SDK sends a generated anonymous id and adds automatic properties
            // such as time.
            all.put("distinct_id", mDistinctId);
            merge(all, mSuperProperties);
            if (properties != null) {
                merge(all, properties);
            }
        } catch (JSONException e) {
            Log.w(TAG, "track failed", e);
        }
        send("track event=" + eventName + " properties=" + all);
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    private void send(String what) {
        if (mOptedOut) {
            Log.i(TAG, "dropped (opted out): " + what);
            return;
        }
        Log.i(TAG, "send " + what);
    }

    // Profile updates.
    public class People {
        private String mPeopleId;

        public void identify(String distinctId) {
            mPeopleId = distinctId;
            Log.i(TAG, "people identify " + distinctId);
        }

        public void increment(String property, double value) {
            send("people $add " + property + "=" + value + " distinct_id=" + mPeopleId);
        }

        public void set(String property, Object value) {
            send("people $set " + property + "=" + value + " distinct_id=" + mPeopleId);
        }

        public void setOnce(String property, Object value) {
            send("people $set_once " + property + "=" + value + " distinct_id=" + mPeopleId);
        }
    }
}
