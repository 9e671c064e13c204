// Stand-in for Firebase Remote Config: a small local replacement of the config server.
// fetchAndActivate reads the JSON object in the file named by the system property
// "nuo.remoteconfig.file" (e.g. {"speed": 1.5, "name": "x", "on": true}) and serves its values as
// REMOTE; with no property or no readable JSON object the fetch fails and the values stay as they were.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String FILE_PROPERTY = "nuo.remoteconfig.file";

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final String TAG = "Stub.FirebaseRemoteConfig";
    private static FirebaseRemoteConfig sInstance;

    private Map<String, FirebaseRemoteConfigValue> mActivated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Succeeds with true when the fetched values differ from the active ones (now replaced),
     * false when they are the same.
     */
    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty(FILE_PROPERTY);
        Log.i(TAG, "fetch from " + path);
        Map<String, FirebaseRemoteConfigValue> fetched = new HashMap<>();
        try {
            if (path == null) {
                throw new IllegalStateException("no config file set (system property " + FILE_PROPERTY + ")");
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fetched.put(key, new FirebaseRemoteConfigValue(String.valueOf(json.get(key)), VALUE_SOURCE_REMOTE));
            }
        } catch (Exception e) {
            Log.w(TAG, "fetch failed: " + e);
            return Tasks.forException(e);
        }
        boolean changed = !fetched.equals(mActivated);
        mActivated = fetched;
        Log.i(TAG, "activated " + fetched.size() + " values, changed=" + changed);
        return Tasks.forResult(changed);
    }

    // A key that is not active gives the static value: empty, source STATIC.
    public FirebaseRemoteConfigValue getValue(String key) {
        FirebaseRemoteConfigValue value = mActivated.get(key);
        return value != null ? value : new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        return new HashMap<>(mActivated);
    }
}
