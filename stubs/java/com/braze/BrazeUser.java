// Stand-in for the Braze SDK user: logs the attribute updates it would send.
package com.braze;

/**
 * Setters here always return true; the Braze SDK returns false for a key or value it rejects.
 */
public class BrazeUser {
    final String mUserId;

    BrazeUser(String userId) {
        mUserId = userId;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        return set(key, "\"" + value + "\"");
    }

    public boolean setCustomUserAttribute(String key, int value) {
        return set(key, Integer.toString(value));
    }

    public boolean setCustomUserAttribute(String key, float value) {
        return set(key, Float.toString(value));
    }

    public boolean setCustomUserAttributeToSecondsFromEpoch(String key, long secondsFromEpoch) {
        return set(key, "date(" + secondsFromEpoch + "s)");
    }

    public boolean incrementCustomUserAttribute(String key, int incrementValue) {
        Braze.send("user " + mUserId + " increment " + key + " by " + incrementValue);
        return true;
    }

    private boolean set(String key, String value) {
        Braze.send("user " + mUserId + " set " + key + "=" + value);
        return true;
    }
}
