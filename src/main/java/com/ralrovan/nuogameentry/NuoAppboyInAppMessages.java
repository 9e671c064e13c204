/*
 * Controls when Braze in-app messages may appear by registering itself as the message manager's
 * custom listener and answering each display request from a static paused flag. setActivity must
 * run before enable. enable subscribes to message events through that Activity's application
 * context, registers the manager and asks it to show a message. Messages start paused:
 * beforeInAppMessageDisplayed answers DISPLAY_LATER until resumeInAppMessages clears the flag and
 * requests display again. onPause and onResume unregister and re-register the manager around the
 * Activity lifecycle without touching the paused flag.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.braze.enums.inappmessage.Orientation;
import com.braze.models.inappmessage.IInAppMessage;
import com.braze.models.inappmessage.InAppMessageBase;
import com.braze.models.inappmessage.InAppMessageSlideup;
import com.braze.models.inappmessage.MessageButton;
import com.braze.support.BrazeFunctionNotImplemented;
import com.braze.support.BrazeLogger;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.InAppMessageCloser;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener;

public class NuoAppboyInAppMessages implements IInAppMessageManagerListener {

    private static Activity sActivity;
    private static BrazeInAppMessageManager sMessageManager;
    private static NuoAppboyInAppMessages sInstance;
    /**
     * Starts true and is reset to true by every enable and disable, so messages stay held back
     * until resumeInAppMessages is called explicitly.
     */
    private static boolean sInAppMessagesPaused = true;
    private static boolean sEnableSdk = false;


    private NuoAppboyInAppMessages() {}

    public static void enable() {
        // Repeated calls are ignored, so the listener and event subscription are set up once per
        // enable/disable cycle.
        if (sEnableSdk) {
            return;
        }

        sEnableSdk = true;
        sInAppMessagesPaused = true;

        BrazeLogger.setLogLevel(Log.VERBOSE);

        // Get the in-app message manager singleton
        sMessageManager = BrazeInAppMessageManager.getInstance();

        // Set this class as custom IInAppMessageManagerListener
        sInstance = new NuoAppboyInAppMessages();
        sMessageManager.setCustomInAppMessageManagerListener(sInstance);

        // Dereferences sActivity, so setActivity with a non-null Activity must come first.
        sMessageManager.ensureSubscribedToInAppMessageEvents(sActivity.getApplicationContext());

        // Start showing in app messages
        onResume();
    }

    /**
     * Has no enabled check and uses sMessageManager directly, so it must only follow a successful
     * enable; afterwards the guarded methods return early again.
     */
    public static void disable() {
        sInAppMessagesPaused = true;

        // Stop showing in app messages
        sMessageManager.unregisterInAppMessageManager(sActivity);
        sMessageManager.setCustomInAppMessageManagerListener(null);
        sMessageManager = null;
        sInstance = null;

        sEnableSdk = false;
    }

    public static boolean isInAppMessagesPaused() {
        // While disabled this reports paused regardless of the flag.
        if (!sEnableSdk) {
            return true;
        }

        return sInAppMessagesPaused;
    }

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static void onPause() {
        if (!sEnableSdk) {
            return;
        }

        sMessageManager.hideCurrentlyDisplayingInAppMessage(false);

        // Unregister messaging manager
        sMessageManager.unregisterInAppMessageManager(sActivity);
    }

    public static void onResume() {
        if (!sEnableSdk) {
            return;
        }

        // Register messaging manager
        sMessageManager.registerInAppMessageManager(sActivity);

        // and start polling for a message to display
        sMessageManager.requestDisplayInAppMessage();
    }


    public static void testMessage() {

        if (!sEnableSdk) {
            return;
        }

        // Queue a test slideup message
        InAppMessageBase slideupAppboyInAppMessage = new InAppMessageSlideup();
        slideupAppboyInAppMessage.setMessage("Welcome to Braze! This is a slideup in-app message.");
        // 20000 ms keeps the test slideup on screen for 20 seconds.
        slideupAppboyInAppMessage.setDurationInMilliseconds(20000);
        sMessageManager.addInAppMessage(slideupAppboyInAppMessage);
    }

    public static void pauseInAppMessages() {
        if (!sEnableSdk) {
            return;
        }

        sMessageManager.hideCurrentlyDisplayingInAppMessage(false);
        sInAppMessagesPaused = true;
    }

    public static void resumeInAppMessages() {
        if (!sEnableSdk) {
            return;
        }

        sInAppMessagesPaused = false;
        // The flag is cleared before the request so that beforeInAppMessageDisplayed answers
        // DISPLAY_NOW when asked.
        sMessageManager.requestDisplayInAppMessage();
    }


    /* IInAppMessageManagerListener related methods */
    @Override
    public boolean onInAppMessageClicked(IInAppMessage inAppMessage) {
        // Returning false leaves click handling to the manager's default behaviour.
        return false;
    }

    @Override
    public boolean onInAppMessageClicked(IInAppMessage iInAppMessage, InAppMessageCloser inAppMessageCloser) throws BrazeFunctionNotImplemented {
        // The overloads that take a closer defer to the interface's default implementations, not
        // to the two-argument overrides in this class.
        return IInAppMessageManagerListener.super.onInAppMessageClicked(iInAppMessage, inAppMessageCloser);
    }

    @Override
    public boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button) {
        return false;
    }

    @Override
    public boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button, InAppMessageCloser inAppMessageCloser) throws  BrazeFunctionNotImplemented {
        return IInAppMessageManagerListener.super.onInAppMessageButtonClicked(inAppMessage, button, inAppMessageCloser);
    }

    @Override
    public void onInAppMessageDismissed(IInAppMessage inAppMessage) {}

    @Override
    public void beforeInAppMessageViewOpened(View view, IInAppMessage inAppMessage) {}

    @Override
    public void afterInAppMessageViewOpened(View view, IInAppMessage inAppMessage) {}

    @Override
    public void beforeInAppMessageViewClosed(View view, IInAppMessage inAppMessage) {}

    @Override
    public void afterInAppMessageViewClosed(IInAppMessage inAppMessage) {}

    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {

        // Every message is forced to landscape before the display decision, including ones that
        // are then deferred because messages are paused.
        inAppMessage.setOrientation(Orientation.LANDSCAPE);
        return sInAppMessagesPaused ? InAppMessageOperation.DISPLAY_LATER : InAppMessageOperation.DISPLAY_NOW;
    }
}
