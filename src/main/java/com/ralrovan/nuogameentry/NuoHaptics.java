/*
 * Stores the activity's vibrator service in onCreate; until onCreate runs, the field holds null.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * Keeps the game activity's vibrator service.
 */
public class NuoHaptics
{
    private static Vibrator mVibrator = null;

    public static void onCreate(Activity activity)
    {
        mVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
