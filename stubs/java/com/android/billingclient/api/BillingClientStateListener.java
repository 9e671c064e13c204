// Stand-in for Google Play Billing 4 (not served here): listener of the local store in BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
