/*
 * Static front for third-party login: onCreate picks a provider class from the configured
 * storefront, builds it by reflection and keeps it in mImpl, and the other static methods forward
 * to it. Until onCreate succeeds, those methods do nothing or return false.
 */
package com.ralrovan.nuogameentry.Auth;

import android.app.Activity;

import com.ralrovan.nuogameentry.NuoApplication;
import com.ralrovan.nuogameentry.NuoLog;

import java.lang.reflect.Constructor;

public class NuoAuthApi
{
    protected NuoAuthApi ()
    {
    }

    public static native void nativeLoginSuccess (String sessionToken);
    public static native void nativeLoginFailed ();
    public static native void nativeLogout ();

    public static void initialize ()
    {
        if (mImpl != null)
            mImpl.initialize();
    }

    public static boolean isThirdPartyAuthAvailable ()
    {
        if (mImpl != null)
            return mImpl.isAvailable();
        else
            return false;
    }

    public static void login ()
    {
        if (mImpl != null)
            mImpl.login();
    }

    public static void logout ()
    {
        if (mImpl != null)
            mImpl.logout();
    }

    public static void onCreate (Activity activity)
    {
        String type  = "";

        // Only NEUNION maps to a provider class; other storefronts leave no class name to load.
        switch (NuoApplication.Configuration().STOREFRONT)
        {
            case NEUNION:
                type = "com.ralrovan.nuogameentry.Auth.NEUnion.NuoNeunionAuthApi";
                break;
            default:
                break;
        }

        try
        {
            Class cls                = Class.forName(type);
            // getConstructor finds only a public constructor taking Activity, and a class not
            // implementing INuoAuthProvider fails the cast below.
            Constructor constructor  = cls.getConstructor(Activity.class);

            mImpl = (INuoAuthProvider)(constructor.newInstance(activity));
        }
        catch(Exception ex)
        {
            // Any failure leaves mImpl as it was, since it is assigned only after construction and
            // cast succeed.
            NuoLog.log("Failed to load Auth Service:[" + type + "]");
        }
    }

    public static void setRoleData (String roleId, String roleName, String roleLevel, String serverId, String serverName)
    {
        if (mImpl != null)
            mImpl.setRoleData(roleId, roleName, roleLevel, serverId, serverName);
    }
    protected static INuoAuthProvider mImpl;
}
