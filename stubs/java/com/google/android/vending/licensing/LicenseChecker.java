// Stand-in for Google Play licensing (LVL, not served here). The licence server it stands in for
// always refuses: every check is answered NOT_LICENSED, run through the policy, and reported to the
// callback later, through a post to the main looper (callers must not rely on the thread, the real
// checker answers on a worker thread). Since no signed server answer ever arrives, the public key
// is never used to verify one.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker
{
    private final Context mContext;
    private final Policy mPolicy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
        mContext = context;
        mPolicy = policy;
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        final String packageName = mContext.getPackageName();
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("Stub.Licensing", "checkAccess " + packageName + ": server answers NOT_LICENSED");
            mPolicy.processServerResponse(Policy.NOT_LICENSED);
            if (mPolicy.allowAccess())
                callback.allow(Policy.LICENSED);
            else
                callback.dontAllow(Policy.NOT_LICENSED);
        });
    }
}
