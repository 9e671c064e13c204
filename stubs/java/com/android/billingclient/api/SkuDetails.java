// Stand-in for Google Play Billing 4 (not served here): a product of the local store's catalogue,
// read from its JSON as the real one is.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku()
    {
        return mJson.optString("productId");
    }

    public String getType()
    {
        return mJson.optString("type");
    }

    public String getTitle()
    {
        return mJson.optString("title");
    }

    public String getDescription()
    {
        return mJson.optString("description");
    }

    public String getPrice()
    {
        return mJson.optString("price");
    }

    public long getPriceAmountMicros()
    {
        return mJson.optLong("price_amount_micros");
    }
}
