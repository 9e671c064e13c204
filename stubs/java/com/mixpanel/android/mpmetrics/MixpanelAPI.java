// Stand-in for the Mixpanel SDK (its server is not served here): logs what it would send.
// Members carry the short names the code calls: A getInstance, H identify, D getPeople,
// M optInTracking, O optOutTracking, s flush, T registerSuperProperties, V/W track.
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
    private final JSONObject mSuperProperties = new JSONObject();
    private final People mPeople = new People();
    private String mDistinctId;
    private boolean mOptedOut;

    private MixpanelAPI(String token, boolean optOutTrackingDefault) {
        mToken = token;
        mOptedOut = optOutTrackingDefault;
    }

    // One instance per token.
    public static MixpanelAPI A(Context context, String token, boolean optOutTrackingDefault) {
        MixpanelAPI instance = sInstances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token, optOutTrackingDefault);
            sInstances.put(token, instance);
            Log.i(TAG, "getInstance token=" + token + " package=" + context.getPackageName());
        }
        return instance;
    }

    public void H(String distinctId) {
        mDistinctId = distinctId;
        Log.i(TAG, "identify " + distinctId);
    }

    public People D() {
        return mPeople;
    }

    public void M() {
        mOptedOut = false;
        Log.i(TAG, "optInTracking");
    }

    public void O() {
        mOptedOut = true;
        Log.i(TAG, "optOutTracking");
    }

    public void s() {
        Log.i(TAG, "flush");
    }

    public void T(JSONObject superProperties) {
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

    public void V(String eventName) {
        W(eventName, null);
    }

    public void W(String eventName, JSONObject properties) {
        JSONObject all = new JSONObject();
        try {
            all.put("token", mToken);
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

    // Profile updates: j identify, m increment, c set, a setOnce.
    public class People {
        private String mPeopleId;

        public void j(String distinctId) {
            mPeopleId = distinctId;
            Log.i(TAG, "people identify " + distinctId);
        }

        public void m(String property, double value) {
            send("people $add " + property + "=" + value + " distinct_id=" + mPeopleId);
        }

        public void c(String property, Object value) {
            send("people $set " + property + "=" + value + " distinct_id=" + mPeopleId);
        }

        public void a(String property, Object value) {
            send("people $set_once " + property + "=" + value + " distinct_id=" + mPeopleId);
        }
    }
}
