/*
 * Connects the game's billing layer to the Play Store in-app billing service through an AIDL
 * binding, and passes results on to native code through a queue. onCreate builds one instance, and
 * only when Google Play services are available. internalStartService binds the service; the
 * connection callback stores the stub and marks the service available, and every operation checks
 * both through internalCanMakePurchases. Product and purchase queries run asynchronously through
 * NuoGoogleBillingHelper and come back in onQueryInventoryFinished, while a buy opens a Play
 * purchase screen whose result arrives in internalOnActivityResult. Both paths put
 * PurchaseResponse entries into a bounded queue, which a background timer drains into
 * NuoBilling.pushNativeSignal in arrival order.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Billing.Security;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.NuoHelpers;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;
import com.ralrovan.nuogameentry.google.NuoGooglePlayApi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the inventory listener so that both helper queries, for products and for purchases,
 * report back into onQueryInventoryFinished.
 */
public class NuoGooglePlayBillingApi extends NuoBilling implements NuoGoogleBillingHelper.QueryInventoryFinishedListener {
    /**
     * Gates every log line here. getResponseCodeInfo is only reached through logging calls, so
     * this flag also gates the error reports that method makes.
     */
    protected static final boolean LOG_ENABLED = true;
    /**
     * Billing API version passed to every service call: isBillingSupported, getBuyIntent and
     * consumePurchase.
     */
    public static final int GOOGLE_PLAY_VERSION = 3;
    /**
     * Keys of the Bundle and Intent extras exchanged with the billing service.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * Service response codes, turned into text by getResponseCodeInfo; isBillingSupported and
     * consumePurchase count anything other than RESULT_OK as failure.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Purchase states; onQueryInventoryFinished forwards a purchase only when its state equals
     * PURCHASE_STATE_PURCHASED.
     */
    private static final int PURCHASE_STATE_PURCHASED = 0;
    private static final int PURCHASE_STATE_CANCELED = 1;
    private static final int PURCHASE_STATE_REFUNDED = 2;
    /**
     * FIFO queue of results waiting for native code, bounded at 32 entries by the constructor.
     * Callbacks add to it through internalSignalNative and only the timer task removes from it, so
     * ArrayBlockingQueue's own locking keeps the two threads consistent.
     */
    ArrayBlockingQueue<PurchaseResponse> mRequestStack = null;
    /**
     * Receiver for purchase-update broadcasts, registered while the activity is resumed;
     * mbRegisteredPurchaseListener records whether it is currently registered.
     */
    private NuoGooglePurchaseListener mPurchaseListener = new NuoGooglePurchaseListener();
    private Boolean mbRegisteredPurchaseListener = false;

    /**
     * Billing stub, set and cleared by mServiceConn; null means there is no live binding.
     */
    IInAppBillingService mService = null;
    ServiceConnection mServiceConn = null;
    Timer mTimer = null;

    /**
     * Set only in onServiceConnected, after the Play Store package resolves the bind intent;
     * internalCanMakePurchases needs it together with a non-null mService.
     */
    boolean mServiceAvailable = false;

    /**
     * Private, so instances come only from onCreate. Sets up the queue, the service connection and
     * the delivery timer but does not bind; internalStartService does that.
     */
    private NuoGooglePlayBillingApi(Activity inActivity, NuoView inView) {
        super(inActivity, inView);

        mRequestStack = new ArrayBlockingQueue<PurchaseResponse>(32);

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                NuoLog.log("INAPP - Java: Service Disconnected");
                // Dropping the stub makes internalCanMakePurchases return false, so every billing
                // operation is refused until the service connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                NuoLog.log("INAPP - Java: Service Connected");
                // Wraps the raw binder so the rest of the class can call the billing methods
                // directly.
                mService = IInAppBillingService.Stub.asInterface(service);

                // Checks that the Play Store package resolves the billing bind intent before
                // marking billing available. If nothing resolves, mServiceAvailable stays false
                // and every billing call is refused even though mService is set.
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                try {
                    List<ResolveInfo> intentServices = mActivity.getPackageManager().queryIntentServices(serviceIntent, 0);
                    if (!intentServices.isEmpty()) {
                        // service available to handle that Intent
                        mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                        mServiceAvailable = true;
                    } else {
                        // no service available to handle that Intent
                        NuoLog.reportError("GooglePlayBilling is unavailable!", null);
                    }
                } catch (Exception ex) {
                    // Any exception from the lookup or from the bind is reported and leaves
                    // mServiceAvailable unchanged.
                    NuoLog.reportError("GooglePlayBilling is unavailable! (Maybe the package mananger died?)", ex);
                }
            }
        };

        // Daemon timer, so its thread does not keep the process alive.
        mTimer = new Timer(true);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick pushes the head entry to native code and removes it only when
                // pushNativeSignal returns true. A false return leaves the entry at the head and
                // ends the tick, so it is retried 100 ms later and entries reach native code
                // strictly in order.
                while (!mRequestStack.isEmpty()
                        && NuoBilling.pushNativeSignal(mRequestStack.element().mRequestCode,
                        mRequestStack.element().mResponseCode,
                        mRequestStack.element().mData,
                        mRequestStack.element().mSignature)) {
                    if (LOG_ENABLED) {
                        NuoLog.log(String.format("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d\n",
                                mRequestStack.element().mRequestCode,
                                mRequestStack.element().mResponseCode));
                    }

                    try {
                        // take() removes the same entry that was just pushed, because this task is
                        // the only code that removes from the queue; it does not block, since the
                        // queue was just checked to be non-empty.
                        mRequestStack.take();
                    } catch (InterruptedException ex) {
                        NuoLog.reportError("INAPP - Java: Critical error while attempting to pushResponse", ex);
                    }
                }
            }
        };

        try {
            // First run after 100 ms, then every 100 ms.
            if (mTimer != null)
                mTimer.schedule(timerTask, 100, 100);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Class initialization.
     *
     * @param inActivity Reference to the launcher activity is mandatory
     */
    static public void onCreate(Activity inActivity, NuoView inView) {
        // Without Google Play services no instance of this class is created.
        if (!NuoGooglePlayApi.isGooglePlayServicesAvailable()) {
			return;
        }

        // Later calls keep the first instance and ignore the new activity and view.
        if (mSingleton == null) {
            mSingleton = new NuoGooglePlayBillingApi(inActivity, inView);
        }
    }

    /**
     * Maps a response code to text; for example, 7 gives the already-owned message, and any code
     * outside 0 to 8 gives INVALID_RESPONSE_CODE. Every code except OK and USER_CANCELED is also
     * sent to reportError, so the lookup has a side effect.
     */
    private static String getResponseCodeInfo(int responseCode) {
        String responseInfo = "INVALID_RESPONSE_CODE";
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                responseInfo = "Success";
                break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                responseInfo = "User pressed back or canceled a dialog";
                break;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                responseInfo = "Network connection is down";
                break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                responseInfo = "Billing API version is not supported for the type requested";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                responseInfo = "Requested product is not available for purchase";
                break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                responseInfo = "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";
                break;
            case BILLING_RESPONSE_RESULT_ERROR:
                responseInfo = "Fatal error during the API action";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                responseInfo = "Failure to purchase since item is already owned";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                responseInfo = "Failure to consume since item is not owned";
                break;
        }
        if (responseCode != BILLING_RESPONSE_RESULT_OK && responseCode != BILLING_RESPONSE_RESULT_USER_CANCELED) {
			NuoLog.reportError(responseInfo, null);
        }
        return responseInfo;
    }

    /**
     * Logs the code with its text. When LOG_ENABLED is false nothing is logged, and the error
     * report from getResponseCodeInfo is skipped as well.
     */
    private static void printResponseCode(int responseCode) {
        if (NuoGooglePlayBillingApi.LOG_ENABLED) {
            NuoLog.log("INAPP - Java: RESPONSE_CODE(" + Integer.toString(responseCode) + "): " + NuoGooglePlayBillingApi.getResponseCodeInfo(responseCode));
        }
    }

    @Override
    protected void internalOnResume() {
        // Registration waits until billing is usable, so a resume before the service connects
        // registers nothing; a later resume after connection does the registering.
        if (!internalCanMakePurchases())
        {
            return;
        }

        // The flag keeps a second resume from registering the receiver twice.
        if (!mbRegisteredPurchaseListener) {
            NuoLog.log("Adding Google Play purchase listener");
            mActivity.registerReceiver(mPurchaseListener, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
            mbRegisteredPurchaseListener = true;
        }
    }

    @Override
    protected void internalOnPause() {
        if (!internalCanMakePurchases())
        {
            return;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag is checked first.
        if (mbRegisteredPurchaseListener) {
            NuoLog.log("Removing Google Play purchase listener");
            mActivity.unregisterReceiver(mPurchaseListener);
            mbRegisteredPurchaseListener = false;
        }
    }

    @Override
    protected void internalStartService() {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("");
        }

        // A service that is already usable is not bound again.
        if (internalCanMakePurchases()) {
            return;
        }

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous; billing becomes usable only once onServiceConnected runs on
        // mServiceConn.
        mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected boolean internalCanMakePurchases() {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("");
        }

        if (mService == null || !mServiceAvailable)
        {
            return false;
        }

        try {
            // Asks the service on every call, so each operation that starts with this check makes
            // a remote call first.
            int response = mService.isBillingSupported(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), "inapp");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return false;
            }
            return true;
        } catch (RemoteException ex) {
            NuoLog.reportError("INAPP - Java: Billing is not supported!", ex);
            return false;
        }

    }

    @Override
    protected void internalOnDestroy() {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("");
        }

        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound;
                // that is printed and ignored. Setting mServiceConn to null makes later calls to
                // this method do nothing.
                mActivity.unbindService(mServiceConn);
            } catch(IllegalArgumentException exception)
            {
                exception.printStackTrace();
            }
            mServiceConn = null;
        }
    }

    @Override
    public void onQueryInventoryFinished(NuoGoogleBillingResult result, NuoGoogleBillingInventory inventory) {
        // A failed result ends the callback: no products are added, no notification is sent and no
        // purchase is forwarded.
        if (result.isFailure()) {
            NuoLog.reportError("INAPP - Failed for reason: ", new Exception(result.getMessage()));
            return;
        }
        else {
            if (LOG_ENABLED) {
                NuoLog.log(result.getMessage());
            }
        }

        List<NuoGoogleBillingSkuDetails> products = inventory.getAllSkuDetails();
        List<NuoGoogleBillingPurchase> purchases = inventory.getAllPurchases();

        // Each product is added to the base list with its converted micro price, and then one
        // notification covers the whole batch. With neither products nor purchases, listeners are
        // still notified; with purchases only, no products notification is sent.
        if(!products.isEmpty())
        {
            for( NuoGoogleBillingSkuDetails productDetails : products )
            {
                NuoGooglePlayBillingApi.super.addProduct(productDetails.getProductId(),
                        productDetails.getTitle(),
                        productDetails.getDescription(),
                        productDetails.getPrice(),
                        productDetails.getConvertedMicroPrice(),
                        1);
            }

            notifyProductsChanged();
        }
        else
        {
            // If we're here we can assume that perhaps the client did retrieving a list of purchased products.
            if(purchases.isEmpty())
                notifyProductsChanged();
        }

        if(!purchases.isEmpty())
        {
            for(NuoGoogleBillingPurchase purchase : purchases)
            {

                // Verify purchase data here for security to clear it of ill formatted and harmful data.
                if(Security.verifyPurchase(NuoActivityResources.getString("PUBLIC_KEY"), purchase.getOriginalJson(), purchase.getSignature()))
                {
                    if (LOG_ENABLED) {
                        NuoLog.log("INAPP: received pending purchase info for:" + purchase.getProductId());
                    }

                    // Builds the receipt that native code later passes back to
                    // internalConsumeProduct, which reads product_id and transaction_id from it;
                    // transaction_id carries the purchase token that the service needs for
                    // consumption.
                    JSONObject productInfo = new JSONObject();

                    try{
                        productInfo.put("product_id", purchase.getProductId());
                        productInfo.put("transaction_id", purchase.getPurchaseToken());
                        productInfo.put("transaction_signature", purchase.getSignature());
                        productInfo.put("transaction_receipt_raw", purchase.getOriginalJson());
                    } catch (Exception exception) {
                        NuoLog.reportError("INAPP - Java: Unable to encode json node of '%s': " + purchase.getProductId(), exception);
                    }

                    // Only purchased entries are forwarded; canceled or refunded ones are only
                    // reported.
                    if(purchase.getPurchaseState() == PURCHASE_STATE_PURCHASED)
                    {
                        // Queued with request code 65001 and response code 0; the data slot holds
                        // the Base64 of the JSON receipt and the signature slot holds the product
                        // id. When 32 entries are already waiting, add throws
                        // IllegalStateException, which propagates out of this callback.
                        internalSignalNative(65001, 0, Base64.encodeToString(productInfo.toString().getBytes(), Base64.DEFAULT), purchase.getProductId());
                    }
                    else {
                        NuoLog.reportError(String.format("INAPP - Java: '%s' purchase state is not ok '%d'\n purchaseData: '%s'\n signature: '%s'\n",
                                purchase.getProductId(),
                                purchase.getPurchaseState(),
                                purchase.getOriginalJson(),
                                purchase.getSignature()), null);
                    }
                }
                else{
                    // A purchase that fails verification is reported with its raw data, and
                    // nothing is queued for it.
                    NuoLog.reportError(String.format("INAPP - Java: failed to verify purchase data!\n purchaseData:'%s'\n signature:'%s'",
                            purchase.getOriginalJson(),
                            purchase.getSignature()), null);
                }
            }
        }
    }

    @Override
    protected void internalQueryProductList(List<ProductInfo> inProductList) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("");
        }

        // Without usable billing, listeners are still notified, so the request gets an answer.
        if (!internalCanMakePurchases()) {
            notifyProductsChanged();
            return;
        }

        {
            List<String> productIds = new ArrayList<String>();
            for (ProductInfo info : inProductList) {
                if (LOG_ENABLED) {
                    NuoLog.log("INAPP - Java: Query item - " + info);
                }
                productIds.add(info.id);
            }

            try {
                // Results arrive later in onQueryInventoryFinished with this object as listener.
                // The helper throws when another async operation is running, and then listeners
                // are notified at once.
                NuoGoogleBillingHelper.querySkuDetailsAsync(new NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper(this.mService, this.mActivity), productIds, this);
            } catch (NuoGoogleBillingHelper.NuoGoogleBillingAsyncInProgressException exception) {
                NuoLog.reportError("INAPP - Unable to retrieve product list!", exception);
                notifyProductsChanged();
            }
        }
    }

    @Override
    protected boolean internalBuyProduct(ProductInfo inProductInfo, PurchaseRequestDeveloperInfo developerInfo) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("");
        }

        if (!internalCanMakePurchases()) {
            return false;
        }

        // userInfo is a JSON string that gets the player's UUID added; if it cannot be parsed or
        // extended, the unchanged string is used as the developer payload.
        String userInfo = NuoHelpers.getUserInfo(this.mActivity, false, false);

        String sku = inProductInfo.id;
        try {
            JSONObject json = new JSONObject(userInfo);
            json.put("purchaserUUID", developerInfo.playerUUID);
            userInfo = json.toString();
        } catch (Exception exception) {
            NuoLog.reportError("INAPP - Java: Couldn't add developer info to userInfo string " + userInfo, exception);
        }

        PendingIntent pendingIntent;
        try {
            mNuoView.setIgnoreSuspendOnce();
            // The payload travels with the buy request. Any exception, including a null bundle, is
            // reported and returns false.
            Bundle buyIntentBundle = mService.getBuyIntent(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), sku, "inapp", userInfo);
            pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        } catch (Exception e) {
            NuoLog.reportError("INAPP - Java: Something went wrong while getting a buy intent. userInfo: " + userInfo, e);
            return false;
        }

        // A bundle without BUY_INTENT is handled as an already-owned product: purchased items are
        // queried so the owned purchase reaches native code through onQueryInventoryFinished, and
        // true is returned as if the purchase had started.
        if(pendingIntent == null)
        {
            NuoLog.reportError("INAPP - Java: Attempting to purchase an unavailible productID '" + sku +"', the product is probably already owned by the user.", null);
            internalQueryPurchasedItems();
            return true;
        }

        try {
            // Request code 65000 routes the Play result back into internalOnActivityResult; the
            // three zeros set no fill-in, mask or extra flags.
            mActivity.startIntentSenderForResult(
                    pendingIntent.getIntentSender(),
                    65000,
                    new Intent(),
                    (Integer.valueOf(0)),
                    (Integer.valueOf(0)),
                    (Integer.valueOf(0)));
        }
        catch (Exception e) {
            NuoLog.reportError("INAPP - Java: Something went wrong while starting a buy intent. userInfo: " + userInfo, e);
            return false;
        }
        return true;
    }

    @Override
    protected void internalQueryPurchasedItems() {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("");
        }

        if (!internalCanMakePurchases()) {
            return;
        }

        try {
            // The result comes back through onQueryInventoryFinished; if another async operation
            // is running, the query is reported and dropped.
            NuoGoogleBillingHelper.queryPurchaseDetailsAsync(new NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper(this.mService, this.mActivity), this);
        } catch (NuoGoogleBillingHelper.NuoGoogleBillingAsyncInProgressException exception) {
            NuoLog.reportError("INAPP - Java: Unable to fetch purchased items.", exception);
        }
    }

    @Override
    protected boolean internalConsumeProduct(String receiptData) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("");
        }

        if (!internalCanMakePurchases()) {
            NuoLog.reportError("INAPP - Java: cannot make purchases!", null);
            return false;
        }

        // Both stay empty if the receipt cannot be decoded or parsed, and consumePurchase is then
        // still called with the empty token.
        String procuctId = "";
        String purchaseToken = "";

        try {
            // Expects the Base64 JSON built in onQueryInventoryFinished, so the transaction_id
            // read below is the purchase token that consumePurchase takes.
            String decoded = new String(Base64.decode(receiptData, Base64.DEFAULT), "UTF-8");
            if (LOG_ENABLED) {
                NuoLog.log("INAPP - Java: Decided receipt: " + decoded);
            }

            JSONObject json = new JSONObject(decoded);
            procuctId = json.getString("product_id");
            purchaseToken = json.getString("transaction_id");

            NuoLog.log(String.format("INAPP - Java - Consume: procuctId:'%s' purchaseToken:'%s'\n", procuctId, purchaseToken));

        } catch (JSONException jsex) {
            NuoLog.reportError("INAPP - Java: Failed to extract purchaseData from the receipt", jsex);
        } catch (UnsupportedEncodingException e) {
            NuoLog.reportError("INAPP - Java: Failed to decode Base64 receipt: ", e);
        }

        int responseCode = BILLING_RESPONSE_RESULT_OK;
        try {
            responseCode = mService.consumePurchase(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), purchaseToken);

        } catch (Exception e) {
            NuoLog.reportError("INAPP - Java: Something went wrong while trying to consume '" + procuctId + "'.", e);
            return false;
        }

        if (LOG_ENABLED) {
            NuoLog.log("INAPP - Java: ConsumeItem response(" + Integer.toString(responseCode) + "): " + NuoGooglePlayBillingApi.getResponseCodeInfo(responseCode));
        }

        // Only RESULT_OK counts as consumed; any other code, like a remote exception above,
        // returns false.
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            NuoLog.reportError("INAPP - Java: Respomse error, while trying to consume '" + procuctId + "'.", null);
            return false;
        }
        return true;
    }

    @Override
    protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent inData) {
        if (LOG_ENABLED) {
            NuoLog.logFunctionName("");
        }

        if (!internalCanMakePurchases()) {
            // Calling internalCanMakePurchases queries the internal google service, so no need
            // for service availability checks here.
            return false;
        }

        // Without result data there is nothing to forward, so false tells the caller the result
        // was not handled.
        if (inData == null) {
            return false;
        }

        switch (requestCode) {
            case 65000: {
                if (LOG_ENABLED) {
                    NuoLog.log("INAPP - Java: Purchase REQUEST_CODE(" + Integer.toString(resultCode) + ")");
                }

                // A missing RESPONSE_CODE extra defaults to OK.
                int responseCode = inData.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                printResponseCode(responseCode);

                // Either string is null when its extra is absent, and it is queued as it is.
                String purchaseData = inData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                String purchaseSignature = inData.getStringExtra(RESPONSE_INAPP_SIGNATURE);

                try {
                    // Queued with the original request code 65000. If the queue is full, add
                    // throws IllegalStateException; that is reported and the result is dropped,
                    // yet true is still returned.
                    internalSignalNative(requestCode, responseCode, purchaseData, purchaseSignature);
                } catch (IllegalStateException exception) {
                    NuoLog.reportError("INAPP - Java: Response queue is full!", exception);
                }
                return true;
            }
        }
        return false;
    }

    private void internalSignalNative(int requestCode, int responseCode, String data, String signature) {
        // add throws IllegalStateException rather than blocking when all 32 slots are taken, so
        // the caller never waits for the timer to free a slot.
        mRequestStack.add(new PurchaseResponse(requestCode, responseCode, data, signature));
    }

    @Override
    protected String internalGetMarketplace() {
        // Fixed marketplace identifier for this billing backend.
        return "google-play";
    }
}
