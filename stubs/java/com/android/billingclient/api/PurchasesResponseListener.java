// Stand-in for Google Play Billing 4 (not served here): listener of the local store in BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
