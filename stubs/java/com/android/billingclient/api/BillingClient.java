// Stand-in for Google Play Billing 4 (not served here): a plain local store. The run fills its
// catalogue (addCatalogueItem); a purchase is answered unpaid (USER_CANCELED) unless test code sets
// sPaid; owned purchases are kept in memory for the process. Listener callbacks arrive on the main
// looper, as the real client delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class BillingClient
{
    public interface BillingResponseCode
    {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType
    {
        String INAPP = "inapp";
    }

    public interface ConnectionState
    {
        int DISCONNECTED = 0;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    private static final String TAG = "Stub.Billing";

    /**
     * Test-only switch, to be set by test code alone: when true, launchBillingFlow delivers a
     * PURCHASED purchase (empty signature, since no key exists) instead of USER_CANCELED.
     */
    public static boolean sPaid = false;

    // Products by SKU, and owned purchases by purchase token
    private static final LinkedHashMap<String, SkuDetails> sCatalogue = new LinkedHashMap<>();
    private static final LinkedHashMap<String, Purchase> sOwned = new LinkedHashMap<>();

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private int mConnectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener)
    {
        mContext = context;
        mListener = listener;
    }

    /**
     * Puts a product into the store's catalogue, as its JSON reads in the real store; the price
     * text is priceMicros formatted in the currency.
     */
    public static void addCatalogueItem(String sku, String type, String title, String description, long priceMicros, String currency)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        try
        {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", type);
            json.put("title", title);
            json.put("description", description);
            json.put("price", format.format(priceMicros / 1000000.0));
            json.put("price_amount_micros", priceMicros);
            json.put("price_currency_code", currency);
            synchronized (sCatalogue)
            {
                sCatalogue.put(sku, new SkuDetails(json.toString()));
            }
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    public static class Builder
    {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context)
        {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        /**
         * This stub returns the builder and records nothing, and build() checks nothing; the real
         * Billing 4 build() throws IllegalArgumentException when pending purchases were not
         * enabled or no listener was set.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(mContext, mListener);
        }
    }

    private static BillingResult result(int responseCode)
    {
        return new BillingResult(responseCode, "");
    }

    private static void post(Runnable callback)
    {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        Log.i(TAG, "startConnection");
        mConnectionState = ConnectionState.CONNECTED;
        // Setup is always answered OK and onBillingServiceDisconnected is never called, whereas
        // the real client binds to the Play service and can report a failed setup or a later
        // disconnect.
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection()
    {
        Log.i(TAG, "endConnection");
        mConnectionState = ConnectionState.CLOSED;
    }

    public boolean isReady()
    {
        return mConnectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState()
    {
        return mConnectionState;
    }

    // Answers with the catalogue's products of the asked type among the asked SKUs.
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        // Neither this call nor the other store calls check the connection state; the real client
        // answers SERVICE_DISCONNECTED when it is not connected.
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (sCatalogue)
        {
            for (String sku : params.getSkusList())
            {
                SkuDetails details = sCatalogue.get(sku);
                if (details != null && details.getType().equals(params.getSkuType()))
                    found.add(details);
            }
        }
        Log.i(TAG, "querySkuDetailsAsync " + params.getSkuType() + " " + params.getSkusList() + ": " + found.size() + " found");
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    // The flow itself is answered OK; its outcome reaches the listener through onPurchasesUpdated.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        String sku = params.getSkuDetails().getSku();
        Log.i(TAG, "launchBillingFlow " + sku + " account " + params.getObfuscatedAccountId() + (sPaid ? ": paid" : ": unpaid"));
        // No purchase screen is shown here: the outcome is posted straight away, where the real
        // client shows the Play purchase UI first.
        if (!sPaid)
        {
            post(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        final Purchase purchase;
        synchronized (sOwned)
        {
            for (Purchase owned : sOwned.values())
            {
                if (owned.getSkus().contains(sku))
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
            try
            {
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA.local-" + (sOwned.size() + 1));
                json.put("packageName", mContext.getPackageName());
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
                json.put("quantity", 1);
                json.put("acknowledged", false);
                purchase = new Purchase(json.toString(), "");
            }
            catch (JSONException e)
            {
                return result(BillingResponseCode.ERROR);
            }
            sOwned.put(purchase.getPurchaseToken(), purchase);
        }
        post(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK);
    }

    // Removes the owned purchase with the token: OK, or ITEM_NOT_OWNED when there is none.
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener)
    {
        final String token = params.getPurchaseToken();
        final int responseCode;
        synchronized (sOwned)
        {
            responseCode = sOwned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        Log.i(TAG, "consumeAsync " + token + ": " + responseCode);
        post(() -> listener.onConsumeResponse(result(responseCode), token));
    }

    // Lists the owned purchases whose product is of the asked type.
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener)
    {
        final List<Purchase> found = new ArrayList<>();
        synchronized (sOwned)
        {
            for (Purchase owned : sOwned.values())
            {
                SkuDetails details;
                synchronized (sCatalogue)
                {
                    // A purchase whose SKU is not in this catalogue is left out, whereas the real
                    // client lists owned purchases without reference to any SKU details.
                    details = sCatalogue.get(owned.getSkus().get(0));
                }
                if (details != null && details.getType().equals(skuType))
                    found.add(owned);
            }
        }
        Log.i(TAG, "queryPurchasesAsync " + skuType + ": " + found.size() + " owned");
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }
}
