/*
 * Wraps the Adjust SDK in static calls guarded by one flag, sAdjustIsRunning. adjustConfigure sets
 * the flag once, then configures and starts the SDK on the activity's UI thread, using the
 * production environment for distribution builds and sandbox otherwise. Every other method returns
 * at once while the flag is false, so lifecycle and event calls made before configuration are
 * dropped. disable turns the SDK off without clearing the flag, so later calls still reach Adjust.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

public class NuoAdjustApi
{
    private static final boolean LOG_ENABLED = true;
    /**
     * Set synchronously in adjustConfigure, before the setup Runnable runs, and never reset in
     * this class.
     */
    private static boolean sAdjustIsRunning = false;

    public static void adjustConfigure(final Activity activity, final String app_id)
    {
        // Repeat calls return here, so the SDK is configured only once while this class stays
        // loaded, whichever activity calls.
        if(sAdjustIsRunning) return;
        sAdjustIsRunning = true;

        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                Adjust.setEnabled(true);

                String env = AdjustConfig.ENVIRONMENT_SANDBOX;

                if(NuoApplication.Configuration().IS_DISTRIBUTION)
                    env = AdjustConfig.ENVIRONMENT_PRODUCTION;

                AdjustConfig config = new AdjustConfig(activity.getApplication(), app_id, env);
                config.setLogLevel(LogLevel.VERBOSE);
                config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                    @Override
                    public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                    }
                });

                // With event buffering on, the SDK may hold tracked events and send them together.
                config.setEventBufferingEnabled(true);

                Adjust.onCreate(config);

                NuoLog.log("Adjust SDK configured and enabled");
            }
        };

        // runOnUiThread runs the setup immediately when called on the UI thread, and posts it
        // otherwise.
        activity.runOnUiThread(r);
    }

    public static void disable()
    {
        if(!sAdjustIsRunning) return;

        Adjust.setEnabled(false);

        NuoLog.log("Adjust disabled");
    }


    // Core

    public static void onPause()
    {
        if(!sAdjustIsRunning) return;

        Adjust.onPause();

        if(LOG_ENABLED)
            NuoLog.log("Adjust onPause");
    }

    public static void onResume()
    {
        if(!sAdjustIsRunning) return;

        Adjust.onResume();

        if(LOG_ENABLED)
            NuoLog.log("Adjust onResume");
    }


    // Event

    public static void trackCustomEvent(String event_token)
    {
        if(!sAdjustIsRunning) return;

        AdjustEvent event = new AdjustEvent(event_token);

        Adjust.trackEvent(event);

        if(LOG_ENABLED)
            NuoLog.log("Adjust: tracked custom event:" + event_token);
    }

    public static void trackPurchaseEvent(String event_token, float price, int quantity)
    {
        if(!sAdjustIsRunning) return;

        AdjustEvent event = new AdjustEvent(event_token);

        // Revenue is price multiplied by quantity and is always reported in USD. Example:
        // price 2.5 with quantity 2 gives 5.0.
        event.setRevenue(price * quantity, "USD");

        Adjust.trackEvent(event);

        if(LOG_ENABLED)
            NuoLog.log("Adjust: tracked purchase event:" + event_token);
    }
}
