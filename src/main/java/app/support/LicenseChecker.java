package app.support;

import android.content.Context;

public class LicenseChecker {
    private static final Logger log = Logger.get(LicenseChecker.class.getSimpleName());

    static abstract class LicenseCallback {
        /**
         * Callback method invoked with the result of the license check.
         */
        public abstract void onResult(int responseCode, String packageName, String errorMessage);
    }

    /**
     * Runs the license check and reports the result to the callback.
     *
     * @param context            - The context of the application.
     * @param licenseCallBackObj - Receives the result of the check.
     */
    public static void check(Context context, LicenseCallback licenseCallBackObj) {
        // Any exception from verification is logged and swallowed, so check never throws; in that
        // case the callback may never be called.
        try {
            new LicenseVerifier(context, licenseCallBackObj).verify();
        } catch (Exception e) {
            log.error("Error occurred while trying to run license check", e);
        }
    }
}
