// Stand-in for Google Play services (not served here): a plain device-service stand-in whose
// services are always there.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        Log.i("Stub.PlayServices", "isGooglePlayServicesAvailable: SUCCESS");
        return ConnectionResult.SUCCESS;
    }
}
