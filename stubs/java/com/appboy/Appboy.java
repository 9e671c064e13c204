// Stand-in for the Braze SDK's older Appboy entry point: the SDK-wide on/off switch that Braze reads.
package com.appboy;

import android.content.Context;
import android.util.Log;

public class Appboy {
    private static boolean sDisabled = false;

    public static boolean isDisabled() {
        return sDisabled;
    }

    public static void disableSdk(Context context) {
        sDisabled = true;
        Log.i("Stub.Braze", "disableSdk");
    }

    public static void enableSdk(Context context) {
        sDisabled = false;
        Log.i("Stub.Braze", "enableSdk");
    }
}
