// Stand-in for the Braze SDK logger settings (the stand-ins always log through android.util.Log).
package com.braze.support;

import android.util.Log;

public class BrazeLogger {
    public static void setLogLevel(int logLevel) {
        Log.i("Stub.Braze", "setLogLevel " + logLevel);
    }
}
