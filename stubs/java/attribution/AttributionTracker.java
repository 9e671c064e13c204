// Stand-in for the attribution tracking SDK (its server is not served here): logs what it would send.
package attribution;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AttributionTracker {
    private static final String TAG = "Stub.AttributionTracker";

    private static String sApiKey;
    private static boolean sTrackingStopped = false;
    private static String sCustomUserId;

    public static void init(Context context, String apiKey, String secret) {
        sApiKey = apiKey;
        Log.i(TAG, "init apiKey=" + apiKey + " package=" + context.getPackageName());
    }

    public static void trackingOptIn() {
        sTrackingStopped = false;
        Log.i(TAG, "trackingOptIn");
    }

    public static void stopTracking() {
        sTrackingStopped = true;
        Log.i(TAG, "stopTracking");
    }

    public static void setCustomUserId(String customUserId) {
        sCustomUserId = customUserId;
        Log.i(TAG, "setCustomUserId " + customUserId);
    }

    public static void trackEvent(String name) {
        send("event name=" + name);
    }

    public static void trackEventWithValues(String name, JSONObject values) {
        send("event name=" + name + " values=" + values);
    }

    public static void trackPurchase(String currency, double revenue, String productSku, String productName,
                                     String productCategory, int productQuantity, double productPrice) {
        send("purchase revenue=" + revenue + " " + currency + " sku=" + productSku + " name=" + productName
                + " category=" + productCategory + " quantity=" + productQuantity + " price=" + productPrice);
    }

    private static void send(String what) {
        if (sApiKey == null || sTrackingStopped) {
            Log.i(TAG, "dropped (" + (sApiKey == null ? "not initialised" : "tracking stopped") + "): " + what);
            return;
        }
        Log.i(TAG, "send " + what + " customUserId=" + sCustomUserId);
    }
}
