/*
 * Starts and stops FMOD together with a headset manager, and reports the current microphone and
 * output routing as small integer codes. init must run before the route getters, pause or resume,
 * because they use the headset manager that init creates; release closes FMOD and drops that
 * manager. The route getters read AudioManager state on each call instead of caching it, so
 * isBluetoothRoute reflects the latest speaker and Bluetooth flags. logAudioRouteState only writes
 * diagnostics to NuoLog and changes no state.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.text.TextUtils;

import org.fmod.FMOD;

class AudioRouteManager
{
    /**
     * Receives headset changes from the headset manager but ignores them; the route getters poll
     * the current state instead.
     */
    private static class HeadsetChangeListener extends NuoHeadsetManager.HeadsetChangedDelegate {
        @Override
        public void onHeadsetChanged(boolean headsetConnected, boolean micConnected) {
        }
    }


    // Properties //////////////////////////////////////////////////////////////////////////////////
    private HeadsetChangeListener headsetDelegate = null;
    /**
     * Created by init and cleared by release; getMicrophoneRoute, pause and resume dereference it,
     * so init must have run first.
     */
    private NuoHeadsetManager headsetManager = null;


    // Utility /////////////////////////////////////////////////////////////////////////////////////
    public void logAudioRouteState()
    {
        // Logs the AudioManager mode, Bluetooth flags, speakerphone and music-stream volume, then
        // the selected live-audio MediaRouter route.
        final AudioManager audio = (AudioManager) NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        NuoLog.log("Current AudioManager Settings:");
        NuoLog.log(String.format("  Mode: %d", audio.getMode()));
        NuoLog.log(String.format("  Bluetooth A2DP: %b, SCO: %b", audio.isBluetoothA2dpOn(), audio.isBluetoothScoOn()));
        NuoLog.log(String.format("  Speakerphone: %b, Music: %b", audio.isSpeakerphoneOn(), audio.isMusicActive()));
        NuoLog.log(String.format("  Volume: %d/%d", audio.getStreamVolume(AudioManager.STREAM_MUSIC), audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        // Devices and their details are listed only on Android N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NuoLog.log("  Output Devices:");
            final AudioDeviceInfo[] outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i = 0; i < outputs.length; ++i) {
                final int[] rates = outputs[i].getSampleRates();
                // TextUtils.join takes objects, not an int array, so the rates are boxed first; a
                // device with no listed rates logs an empty list.
                Integer[] converted = new Integer[rates.length];
                for (int j = 0; j < rates.length; ++j) {
                    converted[j] = rates[j];
                }
                NuoLog.log(String.format("    %s, Type: %d, Rates: %s", outputs[i].getProductName(), outputs[i].getType(), TextUtils.join(", ", converted)));
            }
        }


        final MediaRouter mediaRouter = (MediaRouter) NuoHelpers.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        NuoLog.log("Current MediaRouter Settings:");
        final MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        NuoLog.log(String.format("  Name: %s", route.getName()));
        // Description and device type of the route are read only on Android N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NuoLog.log(String.format("  Desc: %s Type: %d", route.getDescription(), route.getDeviceType()));
        }
        NuoLog.log(String.format("  Volume: %d/%d", route.getVolume(), route.getVolumeMax()));
    }

    public int getMicrophoneRoute()
    {
        // The checks run in priority order and the first match wins. A muted microphone gives 0
        // even when Bluetooth SCO is on.
        int route = 0;
        final AudioManager audioManager = (AudioManager) NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isMicrophoneMute())
            route = 0;                                             // Microphone is muted
        else if (audioManager.isBluetoothScoOn())
            route = 3;                                             // Bluetooth is active route
        else if (headsetManager.isHeadsetMicrophoneConnected())
            route = 2;                                             // Headset microphone is active route
        else
            route = 1;                                             // Device microphone is active route

        return route;
    }

    public int getOutputRoute()
    {
        int route = 0;
        final AudioManager audioManager = (AudioManager) NuoHelpers.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Priority order decides ties: with speakerphone and A2DP both on, the result is 1, so
        // isBluetoothRoute returns false.
        if (audioManager.isSpeakerphoneOn())
            route = 1;                                             // Device speaker is active output route
        else if (audioManager.isBluetoothA2dpOn())
            route = 4;                                             // Bluetooth is active output route
        else if (NuoHeadsetManager.isHeadsetConnected())
            route = 3;                                             // Device headset is active output route
        else
            route = 2;                                             // Default device output route

        return route;
    }

    public boolean isBluetoothRoute()
    {
        // True only for code 4, the A2DP case; an SCO link alone does not count.
        return getOutputRoute() == 4;
    }


    // Event Handling //////////////////////////////////////////////////////////////////////////////
    public void init(Context context)
    {
        // FMOD gets the context before the headset manager is built, and release closes it again.
        FMOD.init(context);

        headsetDelegate = new HeadsetChangeListener();
        headsetManager = new NuoHeadsetManager(context, headsetDelegate);
    }

    public void release()
    {
        FMOD.close();
        headsetManager = null;
    }

    public void pause()
    {
        headsetManager.onPause();
    }

    public void resume()
    {
        headsetManager.onResume();
    }
}
