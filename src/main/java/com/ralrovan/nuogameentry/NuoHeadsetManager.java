package com.ralrovan.nuogameentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows the wired headset through the headset-plug broadcast while resumed, and tells the
 * delegate and the engine of each change. The broadcast is sticky, so registering in onResume
 * delivers the current state at once.
 */
class NuoHeadsetManager
{
    /**
     * Told of every headset-plug broadcast, on the main thread.
     */
    public abstract static class HeadsetChangedDelegate {
        public abstract void onHeadsetChanged(boolean headsetConnected, boolean micConnected);
    }

    // Device state, shared by all instances.
    private static boolean sHeadsetConnected = false;
    private static boolean sMicrophoneConnected = false;

    private final Context mContext;
    private final HeadsetChangedDelegate mDelegate;
    private boolean mRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // "state" is 1 when plugged, "microphone" is 1 when the headset has one.
            sHeadsetConnected = intent.getIntExtra("state", 0) == 1;
            sMicrophoneConnected = sHeadsetConnected && intent.getIntExtra("microphone", 0) == 1;

            mDelegate.onHeadsetChanged(sHeadsetConnected, sMicrophoneConnected);

            if (NuoApplication.LoadedLibraries())
            {
                NuoApplicationJNI.notifyHeadsetState(sHeadsetConnected);
            }
        }
    };

    NuoHeadsetManager(Context context, HeadsetChangedDelegate delegate)
    {
        mContext = context;
        mDelegate = delegate;
    }

    public static boolean isHeadsetConnected()
    {
        return sHeadsetConnected;
    }

    public boolean isHeadsetMicrophoneConnected()
    {
        return sMicrophoneConnected;
    }

    /**
     * Only unregisters what onResume registered: the game pauses without having resumed its sound
     * when its data is missing.
     */
    public void onPause()
    {
        if (mRegistered)
        {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    public void onResume()
    {
        if (!mRegistered)
        {
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            mRegistered = true;
        }
    }
}
