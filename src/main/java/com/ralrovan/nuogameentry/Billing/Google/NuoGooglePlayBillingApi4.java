/*
 * Connects the game's billing layer to Google Play Billing through a singleton, created by
 * onCreate, that owns a BillingClient whose listener callbacks all come back to this same object.
 * Connection state is tracked by onBillingSetupFinished and onBillingServiceDisconnected, and
 * reconnects are posted to the main looper with a doubling delay; each purchase operation first
 * checks that state. Product queries cache SkuDetails, and a later buy needs them. Purchase
 * updates and purchase queries are signature-checked and turned into responses in a bounded queue,
 * which a background timer forwards to native in order every 100 ms. Consumption takes a Base64
 * JSON receipt of the form the query path produces.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Billing.Security;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;
import com.ralrovan.nuogameentry.google.NuoGooglePlayApi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all five listener interfaces so the BillingClient and each query can pass this object
 * as the callback, which is why connection, product, purchase and consume results all arrive in
 * the methods under the listener headings below.
 */
public class NuoGooglePlayBillingApi4 extends NuoBilling implements
	PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener
{
    protected final static boolean LOG_ENABLED = true;

	// Reconnection back-off limits
	private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
	private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
	/**
	 * Bound to the main looper, so delayed reconnect attempts run on the main thread; being
	 * static, it is shared by every instance.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * While false, internalConsumeProduct takes the consumeAsync branch and its result only
	 * reaches onConsumeResponse; when true it blocks in synchConsumeProduct instead.
	 */
	private final static boolean USE_SYNC_CONSUME = false;
    /**
     * Filled by internalSignalNative from billing callbacks and drained head-first by the timer
     * task, so responses reach native in the order they were queued.
     */
    ArrayBlockingQueue<PurchaseResponse> mResponseQueue = null;
    Timer mTimer = null;
	/**
	 * Delay for the next reconnect attempt; doubled each time a retry is scheduled and reset to
	 * one second once setup succeeds.
	 */
	private long mReconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
	/**
	 * Set only by a successful onBillingSetupFinished and cleared on disconnect;
	 * internalCanMakePurchases needs both this and BillingClient.isReady().
	 */
	private boolean mServiceAvailable = false;

	// Billing client
	private BillingClient mBillingClient = null;

	// SKUs we want to query information for from the Google Play Store
	private final ArrayList<String> mSkuRequest = new ArrayList<>();

	// full set of SKU details for all the products available for purchase.
	private final HashMap<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    /**
     * Private, so onCreate is the only way an instance is made.
     */
    private NuoGooglePlayBillingApi4(Activity activity, NuoView nuoView) {
		super(activity,nuoView);

		// Holds at most 32 pending responses; add beyond that throws IllegalStateException.
		this.mResponseQueue = new ArrayBlockingQueue<>(32);

		// Initialize the Google Play Billing client
		this.mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

		// Periodically forward queued responses to the native side
		this.mTimer = new Timer(true);
		try {
			// Timer(true) runs on a daemon thread, so it does not keep the process alive; the task
			// first runs after 100 ms and then every 100 ms.
			if(this.mTimer!=null) this.mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// element() reads the head without removing it; the entry is taken off only
					// after pushNativeSignal returns true, so a refused push stays at the head for
					// the next tick and later entries never overtake it.
					while(!mResponseQueue.isEmpty() && NuoBilling.pushNativeSignal(mResponseQueue.element().mRequestCode, mResponseQueue.element().mResponseCode, mResponseQueue.element().mData, mResponseQueue.element().mSignature)) {
						NuoLog.log_info("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d\n",mResponseQueue.element().mRequestCode,mResponseQueue.element().mResponseCode);
						try {
							// The queue is non-empty here and this is the only place in the class
							// that removes entries, so take() returns at once with the entry just
							// pushed.
							mResponseQueue.take();
						} catch (InterruptedException e) {
							NuoLog.reportError("INAPP - Java: Critical error while attempting to pushResponse",e);
						}
					}
				}
			},100L,100L);
		} catch(java.lang.NullPointerException ex) {
		}
	}

	/**
	 * Maps a BillingResponseCode to readable text; any code without a case falls to the default
	 * and yields "INVALID_RESPONSE_CODE".
	 */
	private static String getResponseCodeInfo(int aErrorCode)
	{
		String loErrorInfo = null;
		switch (aErrorCode) {
			default: {
				loErrorInfo = "INVALID_RESPONSE_CODE";
				break;
			}
			case BillingResponseCode.OK: {
				loErrorInfo = "Success";
				break;
			}
			case BillingResponseCode.USER_CANCELED: {
				loErrorInfo = "User pressed back or canceled a dialog";
				break;
			}
			case BillingResponseCode.BILLING_UNAVAILABLE: {
				loErrorInfo = "Billing API version is not supported for the type requested";
				break;
			}
			case BillingResponseCode.ITEM_UNAVAILABLE: {
				loErrorInfo = "Requested product is not available for purchase";
				break;
			}
			case BillingResponseCode.DEVELOPER_ERROR: {
				loErrorInfo = "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";
				break;
			}
			case BillingResponseCode.ERROR: {
				loErrorInfo = "Fatal error during the API action";
				break;
			}
			case BillingResponseCode.ITEM_ALREADY_OWNED: {
				loErrorInfo = "Failure to purchase since item is already owned";
				break;
			}
			case BillingResponseCode.ITEM_NOT_OWNED: {
				loErrorInfo = "Failure to consume since item is not owned";
				break;
			}
			case BillingResponseCode.SERVICE_DISCONNECTED: {
				loErrorInfo = "Play Store service is not connected now.";
				break;
			}
			case BillingResponseCode.FEATURE_NOT_SUPPORTED: {
				loErrorInfo = "Requested feature is not supported by Play Store on the current device.";
				break;
			}
			case BillingResponseCode.SERVICE_TIMEOUT: {
				loErrorInfo = "The request has reached the maximum timeout before Google Play responds.";
				break;
			}
			case BillingResponseCode.SERVICE_UNAVAILABLE: {
				loErrorInfo = "Network connection is down";
				break;
			}
		}
		// Every code except OK and USER_CANCELED, including unknown ones, is also reported as an
		// error, so a user backing out of the dialog raises no report.
		if(aErrorCode!=BillingResponseCode.OK && aErrorCode!=BillingResponseCode.USER_CANCELED) NuoLog.reportError(loErrorInfo,null);
		return loErrorInfo;
	}

	/**
	 * Only queues the response; the timer task delivers it. ArrayBlockingQueue.add throws
	 * IllegalStateException when 32 entries are already waiting, which the loop in
	 * processPurchases catches.
	 */
	private void internalSignalNative(int aRequestCode, int aResponseCode, String aData, String aSignature)
	{
		this.mResponseQueue.add(new PurchaseResponse(aRequestCode,aResponseCode, aData, aSignature));
	}

	/**
	 * Does nothing when Google Play services are unavailable, leaving mSingleton null; a second
	 * call keeps the existing instance.
	 */
	public static void onCreate(Activity aParent, NuoView aView)
	{
		if(!NuoGooglePlayApi.isGooglePlayServicesAvailable()) return;

		// Create the singleton
        if(NuoBilling.mSingleton==null) NuoBilling.mSingleton = new NuoGooglePlayBillingApi4(aParent,aView);
	}
	
	private static void printResponseCode(int responseCode)
	{
		NuoLog.log("INAPP - Java: RESPONSE_CODE(" + Integer.toString(responseCode) + "): " + getResponseCodeInfo(responseCode));
	}

	/**
	 * Posts startConnection after the current delay, then doubles the delay for the next call,
	 * capped at 15 minutes. Example: repeated failures wait 1, 2, 4 … 512 seconds; the next
	 * doubling to 1024 s is clamped to 900 s and stays there until setup succeeds.
	 */
	private void retryBillingServiceConnectionWithExponentialBackoff()
	{
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                if(mBillingClient!=null) mBillingClient.startConnection(NuoGooglePlayBillingApi4.this);
			}
		}, mReconnectMilliseconds);
		mReconnectMilliseconds = Math.min(mReconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
	}

	/**
	 * Turns the asynchronous consume into a blocking call. A helper thread starts consumeAsync and
	 * polls every millisecond until the matching callback arrives, while the caller joins that
	 * thread; returns true only for an OK result.
	 */
	private boolean synchConsumeProduct(String purchaseToken)
	{

		class ConsumeResponseRunnableListener implements Runnable,ConsumeResponseListener
		{

			BillingClient mBillingClient = null;
			String mPurchaseToken = null;
			public ConsumeResponseRunnableListener(BillingClient aBillingClient, String aPurchaseToken) {
				this.mBillingClient = aBillingClient;
				this.mPurchaseToken = aPurchaseToken;
			}

			private BillingResult mBillingResult = null;
			public BillingResult getBillingResult() {
				return this.mBillingResult;
			}
			/**
			 * Volatile so the polling loop in run() sees the write made on the callback's thread;
			 * the plain write to mBillingResult just before it becomes visible with it.
			 */
			private volatile boolean mIsReady = false;
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				// Callbacks for other tokens are ignored, so only the consume this runnable
				// started can end the wait.
				if(!purchaseToken.equals(this.mPurchaseToken)) return;
				this.mBillingResult = billingResult;
				this.mIsReady = true;
			}

			@Override
			public void run() {
				this.mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(this.mPurchaseToken).build(), this);
				while(!this.mIsReady) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		ConsumeResponseRunnableListener callback = new ConsumeResponseRunnableListener(mBillingClient,purchaseToken);
		Thread thread = new Thread(callback);
		thread.start();
		try {
		// If the caller is interrupted while joining, false is returned without reading the
		// result.
		thread.join();} catch (InterruptedException e) {NuoLog.reportError("INAPP - Java: Consume product result thread interrupted!", e); return false;}
		BillingResult result = callback.getBillingResult();
		int responseCode = result.getResponseCode();
		String debugMessage = result.getDebugMessage();
		NuoLog.log_info("INAPP - Java: synchConsumeProduct - billingResult responseCode:%d debugMessage:%s\n",responseCode,debugMessage);
		printResponseCode(responseCode);
		return responseCode==BillingResponseCode.OK;

	}

	/**
	 * Needs a connected client and SkuDetails cached by onSkuDetailsResponse for productInfo.id,
	 * so the product list must have been queried first. True only means the purchase flow was
	 * requested: a non-OK launch code is just logged, and the purchase itself arrives in
	 * onPurchasesUpdated.
	 */
	@Override
	protected boolean internalBuyProduct(final ProductInfo productInfo, final NuoBilling.PurchaseRequestDeveloperInfo developerInfo)
	{
		NuoLog.logFunctionName("");

		// Sanity check
		if(!internalCanMakePurchases()) return false;

		SkuDetails skuDetails = mSkuDetailsMap.get(productInfo.id);
		if(skuDetails == null) {
			NuoLog.log_error("INAPP - Java: Couldn't find SkuDetails for product Id " + productInfo.id);
			return false;
		}

		// This overrides the suspend just once
        mNuoView.setIgnoreSuspendOnce();

		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.setObfuscatedAccountId(developerInfo.playerUUID)
				.build();
		BillingResult billingResult = this.mBillingClient.launchBillingFlow(this.mActivity, flowParams);
		int responseCode = billingResult.getResponseCode();
		printResponseCode(responseCode);
		if(responseCode==BillingResponseCode.ITEM_ALREADY_OWNED) {
            // There is probably an unfinalized purchase that could not be consumed;
            //	query the purchased items so that purchase becomes available for verification and an eventual consume call.
			internalQueryPurchasedItems();
        }
		
		return true;
	}

	@Override
	protected boolean internalCanMakePurchases()
	{
		NuoLog.logFunctionName("");
		
		// Both conditions must hold: setup reported success and the client still reports itself
		// ready.
		return mServiceAvailable && (this.mBillingClient!=null && this.mBillingClient.isReady()) ? true : false;
	}

	/**
	 * aData is Base64 of JSON carrying product_id and transaction_id, the form processPurchases
	 * queues with request code 65001; transaction_id holds the purchase token that is consumed.
	 */
	@SuppressWarnings("null")
	@Override
	protected boolean internalConsumeProduct(String aData)
	{
		NuoLog.logFunctionName("");

		if(!internalCanMakePurchases()) 
		{
			NuoLog.reportError("INAPP - Java: cannot make purchases!", null);
			return false;
		}
		
		String productId = null;
		String purchaseToken = "";

		try {
			// If Base64 or JSON parsing fails, the error is reported and purchaseToken stays
			// empty, so the check below returns false and no consume request is made.
			String jsonReceipt = new String(Base64.decode(aData, Base64.DEFAULT), "UTF-8");
			NuoLog.log("INAPP - Java: Decided receipt: " + jsonReceipt);
			JSONObject jsonReceiptObject = new JSONObject(jsonReceipt);
			productId = jsonReceiptObject.getString("product_id");
			purchaseToken = jsonReceiptObject.getString("transaction_id");
			NuoLog.log_info("INAPP - Java - Consume: procuctId:'%s' purchaseToken:'%s'\n",productId,purchaseToken);
		} catch (JSONException ex) {
			NuoLog.reportError("INAPP - Java: Failed to extract purchaseData from the receipt",ex);
		} catch(UnsupportedEncodingException | IllegalArgumentException ex) {
			NuoLog.reportError("INAPP - Java: Failed to decode Base64 receipt: ",ex);
		}
		
		if(purchaseToken==null || purchaseToken.isEmpty()) return false;

		// Send consume request
		if(USE_SYNC_CONSUME) {
			return this.synchConsumeProduct(purchaseToken);
		} else {
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken(purchaseToken)
					.build();
			this.mBillingClient.consumeAsync(consumeParams,this);
			// True means the request was sent, not that it succeeded; the result is only logged in
			// onConsumeResponse.
			return true;
		}
	}

	@Override
	protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		NuoLog.logFunctionName("");
		// Always returns false, so no activity result is treated as handled by this class.
		return false;
	}

	@Override
	protected void internalOnDestroy()
	{
		NuoLog.logFunctionName("");

        // Very important to call this.
        if(this.mBillingClient!=null) this.mBillingClient.endConnection();
	}

	@Override
	protected void internalOnPause()
	{
		// Only the logging inside the check happens; its result is discarded and no state changes.
		this.internalCanMakePurchases();
	}

	@Override
	protected void internalOnResume()
	{
		if(!internalCanMakePurchases()) return;

		// Check the BillingClient state, if not connected, attempt to reconnect
		if(this.mBillingClient!=null) {
			int	billingState = this.mBillingClient.getConnectionState();
			// Reconnects only when the client reports CLOSED or DISCONNECTED, using the same
			// growing delay as a lost connection.
			if (billingState==BillingClient.ConnectionState.CLOSED || billingState==BillingClient.ConnectionState.DISCONNECTED) {
				retryBillingServiceConnectionWithExponentialBackoff();
			}
		}
	}

	@Override
	protected void internalQueryProductList(List<ProductInfo> aProductList)
	{
		NuoLog.logFunctionName("");
			
		// When billing is not usable, a product-list change is still announced, with no products
		// added.
		if(!internalCanMakePurchases()) {
			NuoBilling.notifyProductsChanged();
			return;
		}

		// Add the requested products to the pending SKU requests
		for(ProductInfo itProduct : aProductList) {
			NuoLog.log("INAPP - Java: Query item - " + itProduct.id);
			// Ids accumulate across calls and are cleared only by a successful, non-empty
			// onSkuDetailsResponse, so one query can include ids from earlier calls that were
			// never answered.
			this.mSkuRequest.add(itProduct.id);
		}

		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		// Only in-app (INAPP) products are queried; the answer comes back in onSkuDetailsResponse.
		skuDetailsParamsBuilder.setSkusList(mSkuRequest).setType(BillingClient.SkuType.INAPP);

        // Get SKU details for the request
        this.mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),this);
	}

	@Override
	protected void internalQueryPurchasedItems()
	{
		// The answer arrives in onQueryPurchasesResponse, which runs processPurchases in query
		// mode.
		NuoLog.logFunctionName("");

		// Sanity check
		if(!internalCanMakePurchases()) return;

		// Notify the purchased items
		mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
	}

	@Override
	protected void internalStartService()
	{
		NuoLog.logFunctionName("");
		
		// No-op when already usable; otherwise the outcome comes through onBillingSetupFinished,
		// which starts retries on failure.
		if(internalCanMakePurchases()) return;

		this.mBillingClient.startConnection(this);
	}

	@NonNull
    @Override
	protected String internalGetMarketplace() { return "google-play"; }

	// BILLING CLIENT STATE LISTENER
	//
	// In-App Billing is maintained on a separate connection to Google Play.
	// 	This method to be invoked upon disconnection to Google Play Billing service, such as in the
	// 	event of an unexpected disconnection.
	//	We recommend calling startConnection after a delay, preferably using an exponential backoff algorithm.
	//	Make sure to keep your app in memory and maintain the connection to Billing,
	// 	while charged users would still be able to complete purchases,
	// 	they would not receive purchase updates for purchases made outside of the app.
	@Override
	public void onBillingServiceDisconnected() {
		NuoLog.log("INAPP - Java: Service Disconnected");
		// Marks billing unusable at once, so every purchase call refuses until setup succeeds
		// again.
		mServiceAvailable = false;
		retryBillingServiceConnectionWithExponentialBackoff();
	}

	@Override
	public void onBillingSetupFinished(@NonNull BillingResult billingResult)
	{
		NuoLog.log("INAPP - Java: Service Connected");

		// Setup successfully completed
		if(billingResult.getResponseCode()==BillingResponseCode.OK) {
			// Resets the back-off so the next outage starts again from one second.
			mReconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
			mServiceAvailable = true;
			return;
		}

		// Failed, lets retry
		retryBillingServiceConnectionWithExponentialBackoff();
	}

	// CONSUME RESPONSE LISTENER
	@Override
	public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
	{
        // The result is only logged; nothing is queued for native, so the consume outcome is not
        // signalled back.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        NuoLog.log_info("INAPP - Java: onConsumeResponse - billingResult responseCode:%d debugMessage:%s\n",responseCode,debugMessage);
		printResponseCode(responseCode);
	}

	// PURCHASE RESPONSE LISTENER
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchaseList)
	{
        NuoLog.logFunctionName("");
        // Purchases from a launched flow are processed in update mode, which forwards the raw
        // purchase JSON.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
		NuoLog.log_info("INAPP - Java: onPurchasesUpdated - billingResult responseCode:%d debugMessage:%s\n",responseCode,debugMessage);
        printResponseCode(responseCode);
        processPurchases(false,billingResult,purchaseList);
	}

	@Override
	public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,@NonNull List<Purchase> purchases)
	{
		NuoLog.logFunctionName("");
        // Purchases from internalQueryPurchasedItems are processed in query mode, which builds the
        // receipt JSON.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        NuoLog.log_info("INAPP - Java: onQueryPurchasesResponse - billingResult responseCode:%d debugMessage:%s\n",responseCode,debugMessage);
        printResponseCode(responseCode);
		processPurchases(true,billingResult, purchases);
	}

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        NuoLog.logFunctionName("");
        NuoLog.log_info("INAPP - Java: onSkuDetailsResponse - billingResult responseCode:%d debugMessage:%s\n",responseCode,debugMessage);
        printResponseCode(responseCode);
        // A failed query returns before the map is cleared, leaving the cached SkuDetails and
        // pending ids untouched.
        if(responseCode!=BillingResponseCode.OK) return;

		// Clear the map
		mSkuDetailsMap.clear();

        // Sanity check
        if(skuDetailsList == null || skuDetailsList.isEmpty()) {
            // The map has already been cleared here; pending ids stay queued for the next query
            // and no change notification is sent.
            NuoLog.log("onSkuDetailsResponse: Found null or empty SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
            return;
        }

        for(SkuDetails itSkuDetails : skuDetailsList) {

			// Each returned SKU leaves the pending list and is cached so internalBuyProduct can
			// launch a flow for it.
			String sku = itSkuDetails.getSku();

			// we processed this request
			mSkuRequest.remove(sku);

			// So we can buy this item
			mSkuDetailsMap.put(sku, itSkuDetails);

			// Register the product
			float priceValue = (float)itSkuDetails.getPriceAmountMicros() / 1000000.0f;
            // The price comes from micros: 1990000 micros gives 1.99f, passed alongside the
            // store's formatted price string.
            NuoBilling.addProduct(sku,itSkuDetails.getTitle(),itSkuDetails.getDescription(),itSkuDetails.getPrice(),priceValue,1);
            NuoLog.log_info("INAPP - Java: onSkuDetailsResponse - Product SKU %s, Title: %s", sku, itSkuDetails.getTitle());
        }

        // Any SKUs left were not returned by the store
		for(String missingSku : mSkuRequest) {
			// Ids still pending were requested but not returned; they are logged here and dropped
			// by the clear below.
			NuoLog.log_warning("INAPP - Java: onSkuDetailsResponse - Missing Requested SKU: %s", missingSku);
		}
		mSkuRequest.clear();

		// All done
        NuoBilling.notifyProductsChanged();

        // Request for purchased items as well
		if(!mSkuDetailsMap.isEmpty()) {
			// Purchases are queried only when at least one product is cached.
			internalQueryPurchasedItems();
		}
    }

	/**
	 * Turns a billing result into queued native responses: update mode forwards raw purchase data,
	 * and query mode builds a consumable receipt for purchased items. Nothing happens while
	 * billing is unusable.
	 */
	public void processPurchases(boolean isQueryResponse, @NonNull final BillingResult billingResult,@Nullable List<Purchase> purchaseList)
	{
		// Sanity check
		if(!internalCanMakePurchases()) return;

		// was this a successful request?
		if(billingResult.getResponseCode()!=BillingResponseCode.OK || purchaseList==null) {
			// A failed result or a null list becomes a single 65000 response with no data,
			// carrying the failing code.
			internalSignalNative(65000,billingResult.getResponseCode(),null,null);
			return;
		}

		// Iterate through the purchases
		for(Purchase itPurchase : purchaseList) {
			// Verify the purchase
			if (!Security.verifyPurchase(NuoActivityResources.getString("PUBLIC_KEY"), itPurchase.getOriginalJson(), itPurchase.getSignature())) {
				// A purchase whose signature does not verify against the PUBLIC_KEY resource is
				// reported and skipped, so it produces no response.
				NuoLog.reportError(String.format("INAPP - Java: failed to verify purchase data!\n purchaseData:'%s'\n signature:'%s'", itPurchase.getOriginalJson(), itPurchase.getSignature()), null);
				continue;
			}

			try {
				// Purchase update: forward the raw purchase data
				if (!isQueryResponse) {
					// In update mode the raw purchase JSON and its signature go out under 65000
					// with the OK code, whatever the purchase state; no receipt is built.
					internalSignalNative(65000, billingResult.getResponseCode(), itPurchase.getOriginalJson(), itPurchase.getSignature());
					continue;
				}

				// Check the SKU
				String sku = null;
				if (itPurchase.getSkus().isEmpty()) NuoLog.reportError("INAPP - Java: Purchase has no SKU.", null);
				else if (itPurchase.getSkus().size() > 1)
					NuoLog.reportError("INAPP - Java: Purchase contains more than one SKU.", null);
				// Only the first SKU is used; an empty or multi-SKU purchase is reported, and any
				// further SKUs are ignored.
				sku = itPurchase.getSkus().get(0);

				// Info
				NuoLog.log("INAPP: received pending purchase info for:" + sku);

				// Purchased, notify native side
				if (itPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					// Create object data
					JSONObject jsonData = new JSONObject();
					// The receipt holds the SKU, the purchase token as transaction_id, the
					// signature and the raw JSON. It is Base64-encoded (flag 0 is DEFAULT) and
					// queued under 65001 with code 0 and the SKU in the signature slot;
					// internalConsumeProduct decodes this form. Only PURCHASED entries reach here,
					// so pending purchases send nothing.
					try {
						jsonData.put("product_id", sku);
						jsonData.put("transaction_id", itPurchase.getPurchaseToken());
						jsonData.put("transaction_signature", itPurchase.getSignature());
						jsonData.put("transaction_receipt_raw", itPurchase.getOriginalJson());
					} catch (Exception e) {
						NuoLog.reportError("INAPP - Java: Unable to encode json node of '%s': " + sku, e);
					}

					// All done, send the signal event
					internalSignalNative(65001, 0, Base64.encodeToString(jsonData.toString().getBytes(), 0), sku);
				}
			} catch (IllegalStateException e) {
                NuoLog.reportError("INAPP - Java: Response queue is full!", e);
				// A full queue stops the loop, so purchases after this one are not sent in this
				// pass.
				break;
			}


		}
	}
}
