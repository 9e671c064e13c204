// Stand-in for Google Play licensing (LVL, not served here): allows access only after a LICENSED answer.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy
{
    private int mLastResponse = NOT_LICENSED;

    @Override
    public void processServerResponse(int response)
    {
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess()
    {
        return mLastResponse == LICENSED;
    }
}
