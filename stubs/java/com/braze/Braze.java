// Stand-in for the Braze SDK (its server is not served here): logs what it would send.
package com.braze;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appboy.Appboy;
import com.braze.models.outgoing.BrazeProperties;

import java.math.BigDecimal;

/**
 * One shared instance turns each call into a log line; getInstance ignores its context, which the
 * Braze SDK uses to read its configuration.
 */
public class Braze {
    static final String TAG = "Stub.Braze";
    private static Braze sInstance;

    private BrazeUser mCurrentUser = new BrazeUser(null);

    private Braze() {
    }

    public static Braze getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Braze();
        }
        return sInstance;
    }

    public void openSession(Activity activity) {
        send("openSession activity=" + activity.getClass().getName());
    }

    public void closeSession(Activity activity) {
        send("closeSession activity=" + activity.getClass().getName());
    }

    public BrazeUser getCurrentUser() {
        return mCurrentUser;
    }

    public void changeUser(String userId) {
        mCurrentUser = new BrazeUser(userId);
        send("changeUser " + userId);
    }

    public void logCustomEvent(String eventName, BrazeProperties properties) {
        send("customEvent " + eventName + " properties=" + properties + " user=" + mCurrentUser.mUserId);
    }

    public void logPurchase(String productId, String currencyCode, BigDecimal price, int quantity) {
        send("purchase " + productId + " price=" + price.toPlainString() + " " + currencyCode + " quantity=" + quantity
                + " user=" + mCurrentUser.mUserId);
    }

    static void send(String what) {
        if (Appboy.isDisabled()) {
            Log.i(TAG, "dropped (sdk disabled): " + what);
            return;
        }
        Log.i(TAG, "send " + what);
    }
}
