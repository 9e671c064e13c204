/*
 * Stores and reads encrypted string values in private shared preference files named by the caller.
 * It works through one instance that onCreate must create before any other call. Each value is
 * kept under the key with "_value" appended, encrypted by NuoEncrypt on set and decrypted on get.
 * The static methods catch failures and return false or an empty string instead of throwing.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class NuoSecureStorePassword
{
    static private final boolean LOG_ENABLED = false;
    static private final boolean USE_KEYSTORE = false;
    static private NuoSecureStorePassword mSingleton;

    private Activity mActivity = null;

    private NuoSecureStorePassword(Activity activity)
    {
        mActivity = activity;
    }

    public static boolean delete(final String key, final String fileName)
    {
        boolean ret = false;
        try
        {
            // Before onCreate, mSingleton is null; the resulting NullPointerException is caught
            // and reported, giving false.
            ret = mSingleton.internalDelete(key, fileName);
        }
        catch (NullPointerException e)
        {
            NuoLog.reportError("Unable to delete encrypted password.", e);
        }
        return ret;
    }

    public static final String get(final String key, final String fileName)
    {
        try
        {
            // A StopException is dropped without a report, while other failures are reported;
            // either way the caller receives an empty string.
            return mSingleton.internalGet(key, fileName);
        }
        catch (NuoEncrypt.StopException e)
        {
        }
        catch (Exception e)
        {
            NuoLog.reportError("Unable to get encrypted password.", e);
        }
        return "";
    }

    private boolean internalDelete(final String key, final String fileName)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        // commit() finishes before returning, so the contains() check below sees the result of the
        // removal.
        prefs.edit().remove(key+"_value").commit();

        // it is deleted if the pref is no longer there.
        return !prefs.contains(key+"_value");
    }

    private final String internalGet(final String key, final String fileName) throws NuoEncrypt.StopException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // A missing entry is read as an empty string and still passed to Decrypt.
        String existingEncrypted = prefs.getString(key+"_value", "");

        return NuoEncrypt.Decrypt(existingEncrypted);
    }

    private boolean internalSet(final String key, final String fileName, final String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String encryptedValue = NuoEncrypt.Encrypt(value);

        // Returns commit()'s result, which is true only when the encrypted value was written to
        // storage.
        return prefs.edit().putString(key+"_value", encryptedValue).commit();
    }

    public static void onCreate(Activity activity)
    {
        mSingleton = new NuoSecureStorePassword(activity);
    }

    public static boolean set(final String key, final String fileName, final String value)
    {
        boolean ret = false;
        try
        {
            // Any exception, including the NullPointerException before onCreate, is reported and
            // leaves the result false.
            ret = mSingleton.internalSet(key, fileName, value);
        }
        catch (Exception e)
        {
            NuoLog.reportError("Unable to set encrypted password.", e);
        }
        return ret;
    }
}
