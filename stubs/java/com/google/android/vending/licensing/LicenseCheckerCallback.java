// Stand-in for Google Play licensing (LVL, not served here): the answer of a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow(int reason);

    void dontAllow(int reason);
}
