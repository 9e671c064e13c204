package com.ralrovan.nuogameentry;

import android.content.Context;

/* NuoSound is a static access point that forwards audio routing queries and lifecycle events
    to a single AudioRouteManager, and declares the native callbacks for audio input and output
    route changes.
 */
public class NuoSound
{
    /**
     * Set by onCreate and cleared by onDestroy. Every other method dereferences it, so calling
     * them outside that window throws NullPointerException.
     */
    public static AudioRouteManager sInstance;

    /*****************************************************
     * Private Constructor
     *****************************************************/

    private NuoSound()
    {
        /// Not instantiable; all access is static
        throw new UnsupportedOperationException();
    }

    /*****************************************************
     * Native Declarations
     *****************************************************/

    static public native void onAudioOutputChanged(int newAudioOutput);

    /**
     * Native callbacks; the library that implements them must be loaded before they are invoked.
     */
    static public native void onAudioInputChanged(int newAudioInput);

    /*****************************************************
     * Public Methods
     *****************************************************/

    public static void debugPrintInfo()
    {
        sInstance.logAudioRouteState();
    }

    public static int getCurrentInput()
    {
        return sInstance.getMicrophoneRoute();
    }

    public static int getCurrentOutput()
    {
        return sInstance.getOutputRoute();
    }

    public static boolean isHighLatency()
    {
        // Bluetooth routes are the ones treated as high latency.
        return sInstance.isBluetoothRoute();
    }

    static public void onCreate(Context activityContext)
    {
        sInstance = new AudioRouteManager();
        sInstance.init(activityContext);
    }

    static public void onPause()
    {
        sInstance.pause();
    }

    public static void onDestroy()
    {
        sInstance.release();
        // Cleared after release, so later calls throw instead of reaching a released manager.
        sInstance = null;
    }

    static public void onResume()
    {
        sInstance.resume();
    }
}
