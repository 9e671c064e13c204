/*
 * Abstract in-app purchase layer whose static API forwards to one storefront-specific subclass
 * held in mSingleton. onCreate chooses a class name from the configured storefront and invokes
 * that class's static onCreate by reflection. Every other public call checks mSingleton and falls
 * back to false, to doing nothing, or to "unhandled-platform" while it is unset. Subclasses
 * implement the abstract internal hooks and reach native code through the static native methods.
 * onDestroy tears the instance down and clears mSingleton, so later calls fall back again until an
 * instance is set once more.
 */
package com.ralrovan.nuogameentry.Billing;

import android.app.Activity;
import android.content.Intent;

import com.ralrovan.nuogameentry.NuoApplication;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

/******************************************************************************
 * NuoBilling provides in-app purchase services to the native layer.
 * The storefront-specific implementation is loaded by reflection and
 * every public call is passed through to it.
 *****************************************************************************/
public abstract class NuoBilling
{
    /******************************
     * STRUCTS
     *****************************/
    public static class ProductInfo
    {
        /**
         * The quantity argument is stored in the field named amount.
         */
        public ProductInfo (String identifier, float price, int quantity)
        {
            this.id         = identifier;
            this.price      = price;
            this.amount    = quantity;
        }

        public String id;
        public float price;
        public int   amount;
    }

    public static class PurchaseRequestDeveloperInfo
    {
        public PurchaseRequestDeveloperInfo (String _player_uuid)
        {
            playerUUID = _player_uuid;
        }

        public String playerUUID;
    }

    /**
     * Unlike the two structs above this class is not static, so it can only be constructed through
     * an enclosing NuoBilling instance, for example from inside a subclass.
     */
    public class PurchaseResponse
    {
        public PurchaseResponse (int requestCode, int responseCode, String data, String signature)
        {
            this.mRequestCode  = requestCode;
            this.mResponseCode = responseCode;
            this.mData         = data;
            this.mSignature    = signature;
        }

        public int mRequestCode;
        public int mResponseCode;
        public String mData;
        public String mSignature;
    }

    /*****************************
     * CONSTANTS
     ****************************/
    protected static final boolean LOG_ENABLED       = true;
    protected static final int SIGNAL_VALUE_RANGE    = 65000;
    protected static final int SIGNAL_BUY_INTENT_FINISHED = 65000;
    protected static final int SIGNAL_NATIVE_PURCHASED_ITEM = 65001;
    protected static final String TRANSACTION_RECEIPT_RAW = "transaction_receipt_raw";
    protected static final String TRANSACTION_SIGNATURE = "transaction_signature";
    protected static final String REDIS_TRANSACTION_ID = "transaction_id";
    protected static final String REDIS_TRANSACTION_TOKEN = "transaction_token";
    protected static final String REDIS_USER_ID = "user_id";
    protected static final String REDIS_PRODUCT_ID = "product_id";

    /**
     * Protected so only storefront subclasses construct it; the activity and view are kept for
     * their use.
     */
    protected NuoBilling (Activity activity, NuoView view)
    {
        mActivity = activity;
        mNuoView  = view;
    }

    /*****************************
     * MEMBERS
     ****************************/

    protected abstract boolean internalBuyProduct (ProductInfo productInfo, PurchaseRequestDeveloperInfo developerInfo);
    /**
     * Each public static method below forwards to one of these hooks on mSingleton, and a concrete
     * subclass must supply all of them except internalOnPause.
     */
    protected abstract boolean internalCanMakePurchases ();
    protected abstract boolean internalConsumeProduct (String id);
    protected abstract String internalGetMarketplace ();
    protected abstract boolean internalOnActivityResult (int requestCode, int responseCode, Intent intent);
    protected abstract void internalOnDestroy ();
    protected abstract void internalOnResume ();
    protected abstract void internalStartService ();
    protected abstract void internalQueryProductList (List<ProductInfo> listOfProductIds);
    protected abstract void internalQueryPurchasedItems ();

    /**
     * Default no-op, so unlike the abstract hooks a subclass overrides it only when its storefront
     * needs pause handling.
     */
    protected void internalOnPause () {} // not every platform must do anything here

    /**
     * Read by every static call to choose between delegating and falling back; nothing in this
     * class sets it to an instance, and onDestroy resets it to null.
     */
    static protected NuoBilling mSingleton = null;

    protected Activity mActivity = null;
    protected NuoView mNuoView = null;

    /***************************** PUBLIC API *******************************/

    /******
     * Attempt to buy a product by its product-id (what the api calls a product-'sku').
     *******/
    public static boolean buyProduct (ProductInfo product, PurchaseRequestDeveloperInfo developerInfo)
    {
        // False here also means no instance exists, so by this value alone a caller cannot tell a
        // missing billing service from a refused purchase.
        if (mSingleton == null)
            return false;
        else
            return mSingleton.internalBuyProduct(product, developerInfo);
    }

    public static boolean canMakePurchases ()
    {
        if (mSingleton == null)
            return false;
        else
            return mSingleton.internalCanMakePurchases();
    }

    public static boolean consumeProduct (String id)
    {
        if (mSingleton == null)
            return false;
        else
            return mSingleton.internalConsumeProduct(id);
    }

    public static String getMarketplace ()
    {
        // Without an instance the fallback is a fixed label rather than null.
        if (mSingleton == null)
            return "unhandled-platform";
        else
            return mSingleton.internalGetMarketplace();
    }

    public static String getTrueMarketplace ()
    {
        // Joins the two with a colon; with no instance and a TRUE_STOREFRONT of X the result is
        // "unhandled-platform:X".
        return getMarketplace()  + ":" + NuoApplication.Configuration().TRUE_STOREFRONT;
    }

    public static boolean onActivityResult (int requestCode, int responseCode, Intent data)
    {
        // False without an instance, otherwise whatever the subclass reports for this result.
        if (mSingleton == null)
            return false;
        else
            return mSingleton.internalOnActivityResult(requestCode, responseCode, data);
    }

    /******
     * Called in onCreate callback
     ******/
    public static void onCreate (Activity activity, NuoView view)
    {
        // This check sits outside the try block, so a missing configuration throws
        // NullPointerException to the caller instead of being logged like a loading failure.
        Objects.requireNonNull(NuoApplication.Configuration());
        String type = "";

        // Only SAMSUNG and GOOGLE map to an implementation class; any other storefront leaves no
        // class name to load.
        switch (NuoApplication.Configuration().STOREFRONT)
        {
            case SAMSUNG:
                type = "com.ralrovan.nuogameentry.Billing.Samsung.NuoSamsungBillingApi6";
                break;
            case GOOGLE:
                type = "com.ralrovan.nuogameentry.Billing.Google.NuoGooglePlayBillingApi4";
                break;
            default:
                break;
        }

        try
        {
            Class cls         = Class.forName(type);
            // getMethod finds only public methods, so the implementation must expose a public
            // onCreate(Activity, NuoView), and passing null as the receiver to invoke requires
            // that method to be static.
            Method method     = cls.getMethod("onCreate", Activity.class, NuoView.class);

            method.invoke(null, activity, view);
        }
        catch(Exception ex)
        {
            // Every reflection failure ends here under one message, including a missing class, a
            // missing method, or an exception thrown inside the invoked onCreate, and mSingleton
            // is left as it was.
            NuoLog.log("Failed to load IAP Service!");
        }
    }

    public static void onDestroy ()
    {
        if (mSingleton == null)
            return;

        // The subclass is torn down before the reference is cleared, so its hook still runs on a
        // live instance; after that, every static call falls back until mSingleton is set again.
        mSingleton.internalOnDestroy();
        mSingleton = null;
    }

    public static void onPause ()
    {
        if (mSingleton == null)
            return;

        // Pause, resume, query and startService calls made before an instance exists are ignored
        // without any log.
        mSingleton.internalOnPause();
    }

    public static void onResume ()
    {
        if (mSingleton == null)
            return;

        mSingleton.internalOnResume();
    }

    /******
     * Request details for the given list of products.
     *****/
    public static void queryList (List<ProductInfo> listOfProductIds)
    {
        if (mSingleton == null)
            return;

        mSingleton.internalQueryProductList(listOfProductIds);
    }

    public static void queryPurchasedItems ()
    {
        if (mSingleton == null)
            return;

        mSingleton.internalQueryPurchasedItems();
    }

    public static void startService ()
    {
        if (mSingleton == null)
            return;

        mSingleton.internalStartService();
    }

    /**********************
     * Native Interfaces
     *********************/
    public static native void addProduct (String id, String title, String description, String formattedPrice, float nativePrice, int type);
    /**
     * Like addProduct above, these are implemented in native code, and calling one before its
     * native implementation is registered throws UnsatisfiedLinkError.
     */
    public static native void notifyProductsChanged ();
    public static native boolean pushNativeSignal (int signal, int responseCode, String data, String signature);
}
