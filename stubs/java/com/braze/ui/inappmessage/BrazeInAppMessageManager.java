// Stand-in for the Braze SDK in-app message manager: queues added messages and, while an activity
// is registered, shows them one at a time as the listener decides (no message server, no views:
// showing is logged).
package com.braze.ui.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braze.models.inappmessage.IInAppMessage;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;

import java.util.ArrayDeque;

public class BrazeInAppMessageManager {
    private static final String TAG = "Stub.Braze";
    private static BrazeInAppMessageManager sInstance;

    private final ArrayDeque<IInAppMessage> mQueue = new ArrayDeque<>();
    private IInAppMessageManagerListener mListener;
    private Activity mActivity;
    private IInAppMessage mDisplayed;

    public static BrazeInAppMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new BrazeInAppMessageManager();
        }
        return sInstance;
    }

    public void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {
        mListener = listener;
    }

    public void ensureSubscribedToInAppMessageEvents(Context context) {
        Log.i(TAG, "subscribed to in-app message events");
    }

    public void registerInAppMessageManager(Activity activity) {
        mActivity = activity;
        Log.i(TAG, "registered " + activity.getClass().getName());
    }

    public void unregisterInAppMessageManager(Activity activity) {
        mActivity = null;
        Log.i(TAG, "unregistered");
    }

    public void addInAppMessage(IInAppMessage inAppMessage) {
        mQueue.add(inAppMessage);
        Log.i(TAG, "queued in-app message: " + inAppMessage.getMessage());
        requestDisplayInAppMessage();
    }

    /**
     * Offers the oldest queued message to the listener: DISPLAY_NOW shows it, DISPLAY_LATER leaves
     * it queued, DISCARD drops it and offers the next. Nothing is shown while no activity is
     * registered or another message is on screen. True when a message was shown.
     */
    public boolean requestDisplayInAppMessage() {
        while (mActivity != null && mDisplayed == null && !mQueue.isEmpty()) {
            IInAppMessage message = mQueue.peek();
            InAppMessageOperation operation = mListener == null
                    ? InAppMessageOperation.DISPLAY_NOW : mListener.beforeInAppMessageDisplayed(message);
            if (operation == InAppMessageOperation.DISPLAY_LATER) {
                Log.i(TAG, "in-app message kept for later: " + message.getMessage());
                return false;
            }
            mQueue.poll();
            if (operation == InAppMessageOperation.DISCARD) {
                Log.i(TAG, "in-app message discarded: " + message.getMessage());
                continue;
            }
            display(message);
            return true;
        }
        return false;
    }

    public void hideCurrentlyDisplayingInAppMessage(boolean dismissed) {
        if (mDisplayed == null) {
            return;
        }
        Log.i(TAG, "in-app message hidden (dismissed=" + dismissed + "): " + mDisplayed.getMessage());
        mDisplayed = null;
    }

    private void display(final IInAppMessage message) {
        mDisplayed = message;
        Log.i(TAG, "in-app message displayed: " + message.getMessage() + " orientation=" + message.getOrientation()
                + " duration=" + message.getDurationInMilliseconds() + "ms activity=" + mActivity.getClass().getName());
        if (message.getDurationInMilliseconds() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Its time is up: dismiss it (if still shown) and offer the next one.
                    if (mDisplayed == message) {
                        hideCurrentlyDisplayingInAppMessage(true);
                        requestDisplayInAppMessage();
                    }
                }
            }, message.getDurationInMilliseconds());
        }
    }
}
