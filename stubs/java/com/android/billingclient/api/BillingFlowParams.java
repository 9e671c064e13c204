// Stand-in for Google Play Billing 4 (not served here): what launchBillingFlow is asked to buy.
package com.android.billingclient.api;

public class BillingFlowParams
{
    private SkuDetails mSkuDetails;
    private String mObfuscatedAccountId;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    SkuDetails getSkuDetails()
    {
        return mSkuDetails;
    }

    String getObfuscatedAccountId()
    {
        return mObfuscatedAccountId;
    }

    public static class Builder
    {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId)
        {
            mParams.mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /**
         * This stub builds even when no SkuDetails were set, unlike the real builder, which then
         * throws IllegalArgumentException.
         */
        public BillingFlowParams build()
        {
            return mParams;
        }
    }
}
