package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.leanplum.Leanplum;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NuoLeanplumApi
{
    private static final boolean LOG_ENABLED = true;
    private static boolean sLeanplumIsRunning = false;

    /**
     * Called from NuoApplication.onCreate, before any activity exists. The Leanplum setup needs an
     * activity, so it waits for configure; nothing is customised here yet.
     */
    public static void setupCustomization()
    {
        if(LOG_ENABLED)
            NuoLog.log("Leanplum customization set up");
    }

    /**
     * Only the first successful configure takes effect. The flag is set after the SDK has started,
     * so a null activity throws NullPointerException and leaves the wrapper unconfigured.
     */
    public static void configure(Activity activity, String app_id, String access_key, boolean isDevelopmentMode)
    {
        if(sLeanplumIsRunning) return;

        if(isDevelopmentMode)
            Leanplum.setAppIdForDevelopmentMode(app_id, access_key);
        else
            Leanplum.setAppIdForProductionMode(app_id, access_key);

        Leanplum.start(activity.getApplicationContext());

        sLeanplumIsRunning = true;

        NuoLog.log("Leanplum SDK configured and started");
    }

    /**
     * Later calls do nothing until configure runs again.
     */
    public static void disable()
    {
        if(!sLeanplumIsRunning) return;

        sLeanplumIsRunning = false;

        NuoLog.log("Leanplum disabled");
    }


    // Event

    public static void customEvent(String eventName, JSONObject props)
    {
        if(!sLeanplumIsRunning) return;

        Leanplum.track(eventName, toMap(props));

        if(LOG_ENABLED)
            NuoLog.log("Leanplum: tracked custom event:" + eventName);
    }

    public static void purchaseEvent(String identifier, float price, int quantity)
    {
        if(!sLeanplumIsRunning) return;

        // Value is price multiplied by quantity and always in USD; the quantity goes along as a
        // parameter.
        Leanplum.trackPurchase(identifier, price * (float)quantity, "USD", Collections.singletonMap("quantity", quantity));

        if(LOG_ENABLED)
            NuoLog.log("Leanplum: tracked purchase event:" + identifier);
    }


    // User

    public static void setUserProperty(String key, int value)
    {
        setUserAttribute(key, value);
    }

    public static void setUserProperty(String key, float value)
    {
        setUserAttribute(key, value);
    }

    public static void setUserProperty(String key, String value)
    {
        setUserAttribute(key, value);
    }

    public static void setUserID(String userID)
    {
        if(!sLeanplumIsRunning) return;

        Leanplum.setUserId(userID);
    }

    private static void setUserAttribute(String key, Object value)
    {
        if(!sLeanplumIsRunning) return;

        Leanplum.setUserAttributes(Collections.singletonMap(key, value));
    }

    /**
     * Null props give null parameters.
     */
    private static Map<String, Object> toMap(JSONObject props)
    {
        if(props == null) return null;

        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = props.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            map.put(key, props.opt(key));
        }
        return map;
    }
}
