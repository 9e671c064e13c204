// Stand-in for Google Play Billing 4 (not served here): the SKUs and type querySkuDetailsAsync asks for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams
{
    private List<String> mSkusList;
    private String mSkuType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public List<String> getSkusList()
    {
        return mSkusList;
    }

    public String getSkuType()
    {
        return mSkuType;
    }

    public static class Builder
    {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        // The list is copied, so later changes by the caller don't reach the query.
        public Builder setSkusList(List<String> skusList)
        {
            mParams.mSkusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type)
        {
            mParams.mSkuType = type;
            return this;
        }

        public SkuDetailsParams build()
        {
            return mParams;
        }
    }
}
