// Stand-in for the Adjust SDK configuration (real environment strings).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context mContext;
    final String mAppToken;
    final String mEnvironment;
    LogLevel mLogLevel;
    boolean mEventBufferingEnabled;

    public AdjustConfig(Context context, String appToken, String environment) {
        mContext = context;
        mAppToken = appToken;
        mEnvironment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    // No attribution arrives here, so the listener is never called.
    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
    }

    public void setEventBufferingEnabled(boolean enabled) {
        mEventBufferingEnabled = enabled;
    }
}
