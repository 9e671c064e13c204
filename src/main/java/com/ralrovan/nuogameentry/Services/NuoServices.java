package com.ralrovan.nuogameentry.Services;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoAnalytics;
import com.ralrovan.nuogameentry.NuoAppboyInAppMessages;
import com.ralrovan.nuogameentry.NuoLocalNotification;
import com.ralrovan.nuogameentry.NuoRemoteConfig;
import com.ralrovan.nuogameentry.NuoShare;
import com.ralrovan.nuogameentry.NuoView;
import com.ralrovan.nuogameentry.NuoVoIPClientAgora;
import com.ralrovan.nuogameentry.VideoPlayer;

/**
 * Hub of the game's services: starts them with the game activity, forwards its lifecycle to
 * them, and runs their per-frame work around each engine step. onCreate must run first.
 */
public class NuoServices
{
    private static NuoServices mSingleton = null;

    private final Activity mActivity;
    /**
     * The video player attaches its frame to the content view, which the game sets after
     * onCreate; so the player is made on the first onStart of each game activity.
     */
    private boolean mbVideoPlayerCreated = false;

    private NuoServices(Activity activity)
    {
        mActivity = activity;
    }

    public static void onCreate(Activity activity)
    {
        mSingleton = new NuoServices(activity);

        NuoAnalytics.onCreate(activity);
        NuoShare.onCreate(activity);
        NuoLocalNotification.onCreate(activity);
        NuoRemoteConfig.onCreate(activity);
        NuoVoIPClientAgora.onCreate(activity);
        NuoAppboyInAppMessages.setActivity(activity);
    }

    public static void onStart(Activity activity)
    {
        NuoAnalytics.onStart();

        if (!mSingleton.mbVideoPlayerCreated)
        {
            VideoPlayer.onCreate(activity);
            mSingleton.mbVideoPlayerCreated = true;
        }
    }

    public static void onResume(Activity activity)
    {
        NuoAnalytics.onResume();
        NuoVoIPClientAgora.onResume();
        NuoAppboyInAppMessages.onResume();
        VideoPlayer.onResume(activity);
    }

    public static void onPause()
    {
        NuoAnalytics.onPause();
        NuoVoIPClientAgora.onPause();
        NuoAppboyInAppMessages.onPause();
    }

    public static void onStop(Activity activity)
    {
        NuoAnalytics.onStop();
    }

    /**
     * GL thread, before each engine step.
     */
    public static void preStep()
    {
        NuoVoIPClientAgora.update();
    }

    /**
     * GL thread, after each engine step. A screenshot the view read back for NuoShare is taken
     * once (the view's copy is cleared) and shared from the UI thread, which starts the chooser.
     */
    public static void postStep()
    {
        final NuoView view = ((NuoActivityGame) mSingleton.mActivity).getNuoView();
        final Bitmap screenshot = view.getCurrentBitmap();
        if (screenshot == null)
        {
            return;
        }
        view.setCurrentBitmap(null);

        mSingleton.mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                NuoShare.presentScreenshot(screenshot);
            }
        });
    }
}
