package com.ralrovan.nuogameentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Holds the per-install secret that NuoEncrypt derives its key from. The secret is made on the
 * first run and kept in private preferences, so it is lost with the app's data (and with it
 * every value NuoEncrypt has encrypted).
 */
public class NuoKeyStore
{
    private static final String PREFERENCES_NAME = "NuoKeyStore";
    private static final String PREFERENCE_SECRET = "PREFERENCE_SECRET";
    private static final int SECRET_BYTES = 32;

    private static String sSecret = null;

    /**
     * Loads the secret, or on the first run creates and stores it. Must run before NuoEncrypt is
     * used.
     */
    public static void Validate(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String secret = prefs.getString(PREFERENCE_SECRET, null);

        if (secret == null)
        {
            byte[] bytes = new byte[SECRET_BYTES];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(PREFERENCE_SECRET, secret).commit();
        }

        sSecret = secret;
    }

    /**
     * Null until Validate has run.
     */
    static char[] getSecret()
    {
        return sSecret == null ? null : sSecret.toCharArray();
    }
}
