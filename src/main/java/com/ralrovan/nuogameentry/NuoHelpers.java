package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Keeps the application context and the game activity, and answers device and build questions.
 * onCreate must run before getApplicationContext or getRevisionNumber is used.
 */
public class NuoHelpers
{
    /**
     * GL_RENDERER string of the device, set by NuoView once its GL surface is created.
     */
    public static String mDeviceGpuRenderer = null;

    private static Context mApplicationContext = null;
    private static NuoActivityGame mGameActivity = null;

    /**
     * Safe to call again from each activity; they all share one application context.
     */
    public static void onCreate(Activity activity)
    {
        mApplicationContext = activity.getApplicationContext();
    }

    public static void setGameActivity(NuoActivityGame activity)
    {
        mGameActivity = activity;
    }

    public static Context getApplicationContext()
    {
        return mApplicationContext;
    }

    /**
     * The device model, e.g. "Nexus 9" or "Mi 10".
     */
    public static String getHardwareName()
    {
        return Build.MODEL;
    }

    /**
     * The app's version code. The installer stores it as the revision of the unpacked assets.
     * Gives 0 if the package can't be read.
     */
    public static int getRevisionNumber()
    {
        try
        {
            // versionCode, not getLongVersionCode: the app runs from API level 24.
            return mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            NuoLog.reportError("Unable to read the version code.", e);
            return 0;
        }
    }
}
