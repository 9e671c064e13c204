// Stand-in for the Adjust SDK event.
package com.adjust.sdk;

public class AdjustEvent {
    final String mEventToken;
    double mRevenue;
    String mCurrency;

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }
}
