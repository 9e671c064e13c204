/*
 * Connects the game to the Play Store in-app billing service through its bound AIDL interface and
 * turns purchase outcomes into signals for native code. Lifecycle hooks inherited from NuoBilling
 * drive it: internalStartService binds, the ServiceConnection stores mService and marks the
 * service available, and each operation first checks internalCanMakePurchases. Purchase-flow
 * results from onActivityResult and owned items found by the asynchronous inventory query are
 * placed on the shared mRequestStack queue. A background timer drains that queue into
 * NuoBilling.pushNativeSignal every 100 ms. Receipts handed to native code are Base64-encoded
 * JSON, which internalConsumeProduct later decodes to find the purchase token to consume.
 */
package com.ralrovan.nuogameentry.Billing.Google.old;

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

public class NuoGoogleAIDLBillingApi extends NuoBilling implements NuoGoogleAIDLBillingHelper.QueryInventoryFinishedListener {
	
    protected static final boolean LOG_ENABLED = true;

    /**
     * Pending responses for native code, oldest first, with a fixed capacity of 32 set in the
     * constructor. Billing callbacks add entries and the timer thread removes them, which the
     * blocking queue's own locking allows across threads.
     */
    ArrayBlockingQueue<PurchaseResponse> mRequestStack = null;
    
    private NuoGoogleAIDLPurchaseListener mPurchaseListener = new NuoGoogleAIDLPurchaseListener();
    /**
     * Tracks whether mPurchaseListener is registered, so resume never registers it twice and pause
     * never unregisters a receiver that is not registered, which Android rejects with an
     * exception.
     */
    private Boolean mbRegisteredPurchaseListener = false;
    
    // Android In-App Billing Constants
    public static final int GOOGLE_PLAY_VERSION = 3;
    /**
     * Keys of the extras and bundle entries read from service replies and from the purchase result
     * intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Response codes as returned by the service; getResponseCodeInfo turns them into text.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Values compared with a purchase's state; only PURCHASED leads to a native signal.
     */
    private static final int PURCHASE_STATE_PURCHASED = 0;
    private static final int PURCHASE_STATE_CANCELED = 1;
    private static final int PURCHASE_STATE_REFUNDED = 2;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    
    /**
     * Null until onServiceConnected runs, and null again after a disconnect; each path that calls
     * into it checks internalCanMakePurchases first, and that check tests it.
     */
    IInAppBillingService mService = null;
    ServiceConnection mServiceConn = null;
    
    Timer mTimer = null;
    /**
     * Set only after onServiceConnected finds the Play Store billing service resolvable, and never
     * reset in this class.
     */
    boolean mServiceAvailable = false;
    
    /**
     * Maps a service response code to readable text and also reports an error for any code other
     * than success or user cancel. Example: 7 yields the already-owned text plus an error report,
     * while 42 matches no case and yields INVALID_RESPONSE_CODE, which is reported too.
     */
    private static String getResponseCodeInfo(int responseCode) {
    	
    	String szResponseInfo = "INVALID_RESPONSE_CODE";
    	
    	switch (responseCode) {
        case BILLING_RESPONSE_RESULT_OK:
        	szResponseInfo = "Success";
        	break;
        	
        case BILLING_RESPONSE_RESULT_USER_CANCELED:
        	szResponseInfo = "User pressed back or canceled a dialog";
        	break;
        	
        case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
        	szResponseInfo = "Network connection is down";
        	break;
        	
        case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
        	szResponseInfo = "Billing API version is not supported for the type requested";
        	break;
        	
        case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
        	szResponseInfo = "Requested product is not available for purchase";
        	break;
        	
        case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
        	szResponseInfo = "Invalid arguments provided to the API. This error can also indicate " +
        					 "that the application was not correctly signed or properly set up for " +
        					 "In-app Billing in Google Play, or does not have the necessary " +
        					 "permissions in its manifest";
        	break; 
        	
        case BILLING_RESPONSE_RESULT_ERROR:
        	szResponseInfo = "Fatal error during the API action";
        	break;
        	
        case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
        	szResponseInfo = "Failure to purchase since item is already owned";
        	break;
        	
        case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
        	szResponseInfo = "Failure to consume since item is not owned";
        	break;
        	
    	}

        if (responseCode != BILLING_RESPONSE_RESULT_OK && responseCode != BILLING_RESPONSE_RESULT_USER_CANCELED) {
        	NuoLog.reportError(szResponseInfo, null);
        }
        
    	return szResponseInfo;
    }
    
    /**
     * Queues a response for the timer to deliver; add throws IllegalStateException once all 32
     * slots are taken.
     */
    private void internalSignalNative(int requestCode, int responseCode, String purchaseData, String purchaseSignature) {

    	mRequestStack.add(new PurchaseResponse(requestCode, responseCode, purchaseData, purchaseSignature));
    }
    
    /**
     * Creates the single billing object on the first call, and only if Play services are
     * available; later calls, or calls made without Play services, leave mSingleton as it is.
     */
    public static void onCreate(final Activity activity, final NuoView nuoView) {
    	
        // Ensure GooglePlay is available.
        if (!NuoGooglePlayApi.isGooglePlayServicesAvailable()) {
            return;
        }
        
        // Create a new API object
    	if (mSingleton == null) {
    		mSingleton = new NuoGoogleAIDLBillingApi(activity, nuoView);
    	}
    	
    }
    
	private static void printResponseCode(int responseCode) {
		NuoLog.log("INAPP - Java: RESPONSE_CODE(" + Integer.toString(responseCode) + "): " + getResponseCodeInfo(responseCode));
	}
    
    /**
     * Private, so instances come only from onCreate. It sets up the queue, the connection
     * callbacks and the draining timer but does not bind; binding happens in internalStartService.
     */
    private NuoGoogleAIDLBillingApi(final Activity activity, final NuoView view) {
    	    	
    	super(activity, view);
    	
    	mRequestStack = new ArrayBlockingQueue<PurchaseResponse>(32);
    	
    	// Create Service Connection 
    	mServiceConn = new ServiceConnection() {
    	   // Clearing mService makes internalCanMakePurchases return false until the service
    	   // reconnects.
    	   @Override
    	   public void onServiceDisconnected(ComponentName name) {
    		   NuoLog.log("INAPP - Java: Service Disconnected");
    	       mService = null;
    	   }

    	   @Override
    	   public void onServiceConnected(ComponentName name, 
    	      IBinder service) {
    		   NuoLog.log("INAPP - Java: Service Connected");
    	      // Wraps the binder in the generated AIDL proxy so the service methods can be called
    	      // directly.
    	      mService = IInAppBillingService.Stub.asInterface(service);
    	      
    	      // Bind only if the Play Store billing service can be resolved
    	      Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    	      serviceIntent.setPackage("com.android.vending");
    	      
    	      try {
    	    	    // Looks up whether the Play Store package exposes the billing service, and
    	    	    // sets mServiceAvailable only when that lookup finds it. If the lookup finds
    	    	    // nothing or throws, purchases stay disabled.
    	    	    List<ResolveInfo> infoList = mActivity.getPackageManager().queryIntentServices(serviceIntent, 0);
        	      
    	    	    if (!infoList.isEmpty()) {
    	    	    	mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    	    	    	mServiceAvailable = true;
    	    	    } else {
    	    	    	NuoLog.reportError("GooglePlayBilling is unavailable!", null);
    	    	    }
    	    	    
    	      } catch (Exception e) {
      	    	NuoLog.reportError("GooglePlayBilling is unavailable! (Maybe the package mananger died?)", e);
    	      }
    	   }
    	};
    	
    	// Daemon timer, so its thread does not keep the process alive.
    	mTimer = new Timer(true);
    	
    	// On each tick it delivers queued responses in order. It peeks at the head and removes it
    	// only after pushNativeSignal accepts it. At the first refusal it stops and leaves that
    	// response at the head for the next tick, 100 ms later.
    	TimerTask task = new TimerTask() {
    		public void run() {
    			
    			while (!mRequestStack.isEmpty()) {
    				
    				if (NuoBilling.pushNativeSignal(mRequestStack.element().mRequestCode, mRequestStack.element().mResponseCode, mRequestStack.element().mData, mRequestStack.element().mSignature) == true) {
    					NuoLog.log(String.format("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d\n", mRequestStack.element().mRequestCode, mRequestStack.element().mResponseCode));
    					
        				try {
        					// take does not wait here because the head was just seen and only this
        					// thread removes entries.
        					mRequestStack.take();
        				} catch (InterruptedException e) {
        					NuoLog.reportError("INAPP - Java: Critical error while attempting to pushResponse", e);
        				}
    					
    				} else {
    					break;
    				}
    			}
    			
    		}
    	};
        
    	try {
    		if (mTimer != null) {
    			// First run after 100 ms, then every 100 ms.
    			mTimer.schedule(task, 100, 100);			
    		}	    	
    	} catch (NullPointerException e) {
    	}
    }
	
	/**
	 * Handles only the result of the purchase flow started with request code 65000 in
	 * internalBuyProduct. It returns false for any other request code, a missing intent or
	 * unavailable billing, and true once the result has been handed to the queue.
	 */
	@Override
    protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent data) {
		
		NuoLog.logFunctionName("");
		
    	if (!internalCanMakePurchases()) {
    		return false;
    	}
    	
        if (data == null) {
        	return false;        	
        }
        
        if (requestCode != 65000) {
        	
        	
        	return false;
        }

        NuoLog.log("INAPP - Java: Purchase REQUEST_CODE(" + Integer.toString(resultCode) + ")");
    	        
        // A missing RESPONSE_CODE extra is read as 0, which means success.
        int responseCode = data.getIntExtra(RESPONSE_CODE, 0);
        printResponseCode(responseCode);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String purchaseSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

	    try {
		    // The raw purchase JSON and its signature go to native code unchanged under request
		    // code 65000, unlike the Base64 receipts sent with 65001 from the inventory callback.
		    internalSignalNative(requestCode, responseCode, purchaseData, purchaseSignature);
	    } catch (IllegalStateException e) {
	    	
	    	NuoLog.reportError("INAPP - Java: Response queue is full!", e);
	    }
        
        return true;
    }

	/**
	 * Starts the purchase of one product. It returns true when the Play UI was launched, or when
	 * no buy intent came back and an owned-items query was started instead. It returns false when
	 * billing is unavailable or when the service call or the launch throws.
	 */
	@Override
	protected boolean internalBuyProduct(ProductInfo productData, PurchaseRequestDeveloperInfo purchaseInfo) {
		
		NuoLog.logFunctionName("");
		
        // Fail early if we cannot make purchases
        if (!internalCanMakePurchases()) {
        	return false;
        }
        
        // Which item is being purchased
        final String productId = productData.id;

        // Add info about the person buying and the game
        String userInfo = NuoHelpers.getUserInfo(mActivity, false, false);
        
    	try {
    		JSONObject jsonObj = new JSONObject(userInfo);
    		jsonObj.put("purchaserUUID", purchaseInfo.playerUUID);
        	userInfo = jsonObj.toString();
    	} catch (Exception e) {
        	NuoLog.reportError("INAPP - Java: Couldn't add developer info to userInfo string " + userInfo, e);
    	}
    	
        PendingIntent pendingIntent = null;
        Bundle buyIntentBundle = null;
        
        try {
        	mNuoView.setIgnoreSuspendOnce();
        	buyIntentBundle = mService.getBuyIntent(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), productId, "inapp", userInfo);
	    	pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        	
        } catch (Exception e) {
        	
        	NuoLog.reportError("INAPP - Java: Something went wrong while getting a buy intent. userInfo: " + userInfo, e);
        	return false;
        }
        
		// With no buy intent, the owned-items query lets onQueryInventoryFinished queue any owned
		// purchase for native code, so this path still returns true.
		if (pendingIntent == null) {
			NuoLog.reportError("INAPP - Java: Attempting to purchase an unavailible productID '" + productId + "', the product is probably already owned by the user.", null);
			internalQueryPurchasedItems();
			return true;
			
		} else {
            try {
		        // Start purchase flow (this brings up the Google Play UI).
		        // Result will be delivered through onActivityResult().
		        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 65000, new Intent(),
		                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		        
            } catch (Exception e) {
            	NuoLog.reportError("INAPP - Java: Something went wrong while starting a buy intent. userInfo: " + userInfo, e);
            	return false;
            }
		        
		}
        
		return true;
	}

	/**
	 * True only when the service is bound, was found resolvable, and isBillingSupported returns 0
	 * for in-app items; any other code or a RemoteException gives false. Other operations call
	 * this first, so each of them costs one extra service call.
	 */
	@Override
	protected boolean internalCanMakePurchases() {
		NuoLog.logFunctionName("");
		
		if (mService != null && mServiceAvailable == true) {
	    	int ret;
			try {
				ret = mService.isBillingSupported(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), "inapp");
		    	if (ret != 0) {
		    		return false;
		    	}
			} catch (RemoteException e) {
				NuoLog.reportError("INAPP - Java: Billing is not supported!", e);
				return false;
			}
	    	
	    	return true;
		}
		
		return false;
	}

	/**
	 * Consumes a purchase from a receipt built in onQueryInventoryFinished: Base64 text of JSON
	 * whose transaction_id holds the purchase token. Example: a receipt that decodes to
	 * {"product_id":"gems","transaction_id":"tok"} consumes token tok. Returns true only when the
	 * service answers 0.
	 */
	@Override
	protected boolean internalConsumeProduct(String receipt) {

		NuoLog.logFunctionName("");
		
	    // -- Fail early if we cannot make purchases.
	    if (!internalCanMakePurchases()) {

	    	NuoLog.reportError("INAPP - Java: cannot make purchases!", null);
	    	return false;
	    }
	    
	    String productId = "";
	    String purchaseToken = "";
	    
	    // A receipt that fails to decode is still consumed with whatever was extracted
	    try {
	    	
	    	// -- Decode the String
	        String decodedReceipt = new String(Base64.decode(receipt, Base64.DEFAULT), "UTF-8");
	        NuoLog.log("INAPP - Java: Decided receipt: " + decodedReceipt);
	        
	        // -- Parse the purchaseData
	        JSONObject jPurchaseData = new JSONObject(decodedReceipt);	    
	        productId = jPurchaseData.getString("product_id");
	        purchaseToken = jPurchaseData.getString("transaction_id");
	        NuoLog.log(String.format("INAPP - Java - Consume: procuctId:'%s' purchaseToken:'%s'\n", productId, purchaseToken));
	    	
	    } catch (JSONException e) {
	    	
	    	NuoLog.reportError("INAPP - Java: Failed to extract purchaseData from the receipt",  e);
	        
	    } catch (UnsupportedEncodingException e) {
	    	
	    	NuoLog.reportError("INAPP - Java: Failed to decode Base64 receipt: ",  e);
	    }
		
        try {
        	int ret;
        	ret = mService.consumePurchase(GOOGLE_PLAY_VERSION, mActivity.getPackageName(), purchaseToken);
        	
        	NuoLog.log("INAPP - Java: ConsumeItem response(" + Integer.toString(ret) + "): " + getResponseCodeInfo(ret));
        	
        	// Any non-zero reply, such as 8 for an item that is not owned, makes this return false
        	// after logging.
        	if (ret != BILLING_RESPONSE_RESULT_OK){
	    	    NuoLog.reportError("INAPP - Java: Respomse error, while trying to consume '" + productId + "'.", null);
	    	    return false;
	    	} 	
        	
        } catch (Exception e) {
        	
        	NuoLog.reportError("INAPP - Java: Something went wrong while trying to consume '" + productId + "'.", e);
        	return false;
        }
	        
		return true;
    }

	/**
	 * Sends the product ids to the helper's asynchronous SKU query, whose results come back in
	 * onQueryInventoryFinished. When billing is unavailable or a query is already running, it
	 * notifies products-changed right away without adding any products.
	 */
	@Override
	protected void internalQueryProductList(List<ProductInfo> orderedProductList) {
		NuoLog.logFunctionName("");
		
		if (!internalCanMakePurchases()) {
	        NuoBilling.notifyProductsChanged();
			return;
		}
		
        List<String> products = new ArrayList<String>();
        for(ProductInfo value : orderedProductList) {
        	
        	NuoLog.log("INAPP - Java: Query item - " + value);
        	products.add(value.id);
        }
		
		try {
			NuoGoogleAIDLBillingHelper.querySkuDetailsAsync(new NuoGoogleAIDLBillingHelper.NuoGoogleBillingServiceWrapper(mService, mActivity), products, this);	
			
		} catch (NuoGoogleAIDLBillingHelper.NuoGoogleBillingAsyncInProgressException e) {
	        NuoLog.reportError("INAPP - Unable to retrieve product list!", e);
	        NuoBilling.notifyProductsChanged();
		}
	}
	
	/**
	 * Starts an asynchronous owned-purchases query whose results, like product details, arrive in
	 * onQueryInventoryFinished. If a query is already in progress, it logs the error and gives up.
	 */
	@Override
	protected void internalQueryPurchasedItems() {
		NuoLog.logFunctionName("");
		
		if (!internalCanMakePurchases()) {
			return;
		}
		
		try {
			   
			NuoGoogleAIDLBillingHelper.queryPurchaseDetailsAsync(new NuoGoogleAIDLBillingHelper.NuoGoogleBillingServiceWrapper(mService, mActivity), this);
			
		} catch (NuoGoogleAIDLBillingHelper.NuoGoogleBillingAsyncInProgressException e) {
			
			NuoLog.reportError("INAPP - Java: Unable to fetch purchased items.", e);
		}
	}

	/**
	 * Registers the PURCHASES_UPDATED receiver at most once while billing is usable;
	 * internalOnPause removes it.
	 */
	@Override
	protected void internalOnResume() {
    	if (!internalCanMakePurchases()) {
    		return;
    	}
    	
    	if (mbRegisteredPurchaseListener == false) {
    		NuoLog.log("Adding Google Play purchase listener");
        	mActivity.registerReceiver(mPurchaseListener, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        	mbRegisteredPurchaseListener = true;
    	}
	}

	@Override
	protected void internalOnPause() {
    	if (!internalCanMakePurchases()) {
    		return;
    	}
    	
    	if (mbRegisteredPurchaseListener) {
    		NuoLog.log("Removing Google Play purchase listener");
        	// -- Remove Google Play purchase intent receiver
        	mActivity.unregisterReceiver(mPurchaseListener);
        	mbRegisteredPurchaseListener = false;
    	}
	}

    
	/**
	 * Unbinding a connection that is not bound throws IllegalArgumentException, which is only
	 * printed. The connection is then cleared so later calls skip this block.
	 */
	@Override
	protected void internalOnDestroy() {
		NuoLog.logFunctionName("");
		
	    // Unbind from the billing service
		if (mServiceConn != null) {
			
			try {
				mActivity.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
	        mServiceConn = null;
		}
	}

	/**
	 * Binds to the Play Store billing service unless billing already works; onServiceConnected
	 * then completes setup asynchronously.
	 */
	@Override
	protected void internalStartService() {
		
    	NuoLog.logFunctionName("");
    	
    	if (internalCanMakePurchases()) {
    		return;
    	}
    	
  	     Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	     serviceIntent.setPackage("com.android.vending");
	     mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
    /**
     * Shared callback for both product and purchase queries, and failures are logged and ignored.
     * Product details are added to NuoBilling and listeners are notified. With neither details nor
     * purchases, listeners are notified of the empty result, but a result that holds only
     * purchases does not notify.
     */
    @Override
    public void onQueryInventoryFinished(NuoGoogleAIDLBillingResult result, NuoGoogleAIDLBillingInventory inventory) {

        // Is it a failure?
        if (result.isFailure()) {

        	NuoLog.reportError("INAPP - Failed for reason: ",  new Exception(result.getMessage()));
            return;
        }
        
        // Output the result
        NuoLog.log(result.getMessage());
        
        
        List<NuoGoogleAIDLBillingSkuDetails> allDetails = inventory.getAllSkuDetails();
        List<NuoGoogleAIDLBillingPurchase> allPurchases = inventory.getAllPurchases();
        
        if (!allDetails.isEmpty()) {
        	
            for(NuoGoogleAIDLBillingSkuDetails rawProductInfo : allDetails) {
            	NuoBilling.addProduct(rawProductInfo.getProductId(), 
				  rawProductInfo.getTitle(), 
				  rawProductInfo.getDescription(), 
				  rawProductInfo.getPrice(), 
				  rawProductInfo.getConvertedMicroPrice(),
				  1);
            }

            NuoBilling.notifyProductsChanged();
            
        } else if (allPurchases.isEmpty()) {
        	
                NuoBilling.notifyProductsChanged();
        }

    
    	if (!allPurchases.isEmpty()) {
    		for (NuoGoogleAIDLBillingPurchase targetPurchase : allPurchases) {
    			
    	       // Verify signature
    	        if (Security.verifyPurchase(NuoActivityResources.getString("PUBLIC_KEY"), targetPurchase.getOriginalJson(), targetPurchase.getSignature())) {
    	        	
    	        	NuoLog.log("INAPP: received pending purchase info for:" + targetPurchase.getProductId());
    	        	
    				// This JSON, Base64-encoded below, becomes the receipt that
    				// internalConsumeProduct later decodes to read transaction_id.
    				JSONObject publicReceipt = new JSONObject();
    				try {
    					publicReceipt.put("product_id", targetPurchase.getProductId());
    					publicReceipt.put("transaction_id", targetPurchase.getPurchaseToken());
    					publicReceipt.put("transaction_signature", targetPurchase.getSignature());
    					publicReceipt.put("transaction_receipt_raw", targetPurchase.getOriginalJson());		
    				} catch (Exception e) {
    					NuoLog.reportError("INAPP - Java: Unable to encode json node of '%s': " + targetPurchase.getProductId(), e);
    				}
    				
    				String encodedReceipt = Base64.encodeToString(publicReceipt.toString().getBytes(), Base64.DEFAULT);
    	        	if (targetPurchase.getPurchaseState() == PURCHASE_STATE_PURCHASED) {    				
        				// Owned items are signalled with request code 65001, distinct from the
        				// 65000 purchase-flow results; the argument that carries the signature
        				// elsewhere carries the product id here.
        				internalSignalNative(65001, BILLING_RESPONSE_RESULT_OK, encodedReceipt, targetPurchase.getProductId());
    	        	} else {
    	        		NuoLog.reportError(String.format("INAPP - Java: '%s' purchase state is not ok '%d'\n purchaseData: '%s'\n signature: '%s'\n", targetPurchase.getProductId(), targetPurchase.getPurchaseState(), targetPurchase.getOriginalJson(), targetPurchase.getSignature()), null);
    	        	}
    	        	
    	        } else {
    	        	NuoLog.reportError(String.format("INAPP - Java: failed to verify purchase data!\n purchaseData:'%s'\n signature:'%s'", targetPurchase.getOriginalJson(), targetPurchase.getSignature()), null);
    	        } 
    			
    		}
    	}
    }

	@Override
	protected String internalGetMarketplace() {
		// Marketplace name reported for this billing backend.
		return "google-play";
	}
}
