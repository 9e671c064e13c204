package com.ralrovan.nuogameentry.Licensing;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * Licence check through Google Play licensing, with the PUBLIC_KEY string resource as the key.
 * The answer always reaches the callback on the activity's UI thread.
 */
public class Checker
{
    public interface LicenseCallback
    {
        void onLicenseCheck(boolean licensed);
    }

    /**
     * Without a PUBLIC_KEY resource nothing can be checked, so the answer is false at once.
     */
    public static void CheckLicense(final Activity activity, final LicenseCallback callback)
    {
        String publicKey = NuoActivityResources.getString("PUBLIC_KEY");
        if (publicKey == null || publicKey.isEmpty())
        {
            NuoLog.log("License check: no PUBLIC_KEY resource, refused", NuoLog.LogLevel.WARNING);
            answer(activity, callback, false);
            return;
        }

        LicenseChecker checker = new LicenseChecker(activity, new StrictPolicy(), publicKey);
        checker.checkAccess(new LicenseCheckerCallback()
        {
            @Override
            public void allow(int reason)
            {
                answer(activity, callback, true);
            }

            @Override
            public void dontAllow(int reason)
            {
                NuoLog.log("License check: not allowed, reason " + reason, NuoLog.LogLevel.WARNING);
                answer(activity, callback, false);
            }
        });
    }

    private static void answer(Activity activity, final LicenseCallback callback, final boolean licensed)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onLicenseCheck(licensed);
            }
        });
    }
}
