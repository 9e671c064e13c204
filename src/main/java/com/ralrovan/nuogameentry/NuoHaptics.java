package com.ralrovan.nuogameentry;

import android.app.Activity;

/**
 * The game activity's haptics. Nothing here reads the vibrator service, so onCreate keeps none.
 */
public class NuoHaptics
{
    public static void onCreate(Activity activity)
    {
    }
}
