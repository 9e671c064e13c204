package com.ralrovan.nuogameentry.google;

import android.app.Activity;

import com.google.android.gms.games.PlayGamesSdk;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * Play Games services, initialised once Google Play services are known to be available.
 */
public class NuoGoogleGamesServicesApi
{
    public static void onCreate(Activity activity)
    {
        PlayGamesSdk.initialize(activity);
        NuoLog.log("Play Games initialised");
    }
}
