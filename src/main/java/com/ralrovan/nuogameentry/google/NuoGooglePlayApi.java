package com.ralrovan.nuogameentry.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * Google Play services for the game activity. Availability is asked through Google Play
 * services' own check; before onCreate it is false.
 */
public class NuoGooglePlayApi
{
    /// Singleton NuoGooglePlayApi reference
    private static NuoGooglePlayApi mSingleton = null;
    private Activity mActivity = null;

    private NuoGooglePlayApi(Activity activity)
    {
        this.mActivity = activity;
    }

    public static void onCreate(Activity activity)
    {
        mSingleton = new NuoGooglePlayApi(activity);
    }

    public static boolean isGooglePlayServicesAvailable()
    {
        if (mSingleton == null)
        {
            return false;
        }
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mSingleton.mActivity);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * True when the result belongs to a request of this class. It starts no activity for a
     * result, so nothing is handled here.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public static void onStop()
    {
        NuoLog.logFunctionName("");
    }
}
