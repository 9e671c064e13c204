// Stand-in for a Firebase Remote Config value: the text of the value, its source and conversions.
package com.google.firebase.remoteconfig;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A concrete class in this stub, where Firebase's FirebaseRemoteConfigValue is an interface;
 * equality by text and source lets fetchAndActivate tell whether the fetched values changed.
 */
public class FirebaseRemoteConfigValue {
    private static final List<String> TRUE_TEXTS = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static final List<String> FALSE_TEXTS = Arrays.asList("0", "false", "f", "no", "n", "off", "");

    private final String mValue;
    private final int mSource;

    FirebaseRemoteConfigValue(String value, int source) {
        mValue = value;
        mSource = source;
    }

    public int getSource() {
        return mSource;
    }

    public String asString() {
        return mValue;
    }

    // The static value converts to 0 / 0.0 / false; other text that is no number or boolean
    // throws IllegalArgumentException.
    public long asLong() {
        return mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? 0L : Long.parseLong(mValue.trim());
    }

    public double asDouble() {
        return mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? 0.0 : Double.parseDouble(mValue.trim());
    }

    public boolean asBoolean() {
        if (mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return false;
        }
        String text = mValue.trim().toLowerCase(Locale.ROOT);
        if (TRUE_TEXTS.contains(text)) {
            return true;
        }
        if (FALSE_TEXTS.contains(text)) {
            return false;
        }
        throw new IllegalArgumentException("[Value: " + mValue + "] cannot be converted to a boolean.");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FirebaseRemoteConfigValue
                && ((FirebaseRemoteConfigValue) other).mValue.equals(mValue)
                && ((FirebaseRemoteConfigValue) other).mSource == mSource;
    }

    @Override
    public int hashCode() {
        return mValue.hashCode() * 31 + mSource;
    }
}
