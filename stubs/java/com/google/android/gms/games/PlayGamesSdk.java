// Stand-in for the Play Games SDK (not served here): logs what it would initialise.
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public class PlayGamesSdk
{
    public static void initialize(Context context)
    {
        Log.i("Stub.PlayGames", "initialize " + context.getPackageName());
    }
}
