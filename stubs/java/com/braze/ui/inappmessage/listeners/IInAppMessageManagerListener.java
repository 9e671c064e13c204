// Stand-in for the Braze SDK in-app message manager listener.
package com.braze.ui.inappmessage.listeners;

import android.view.View;

import com.braze.models.inappmessage.IInAppMessage;
import com.braze.models.inappmessage.MessageButton;
import com.braze.support.BrazeFunctionNotImplemented;
import com.braze.ui.inappmessage.InAppMessageCloser;
import com.braze.ui.inappmessage.InAppMessageOperation;

/**
 * The stub manager calls only beforeInAppMessageDisplayed; Braze's manager also calls the click,
 * dismiss and view callbacks.
 */
public interface IInAppMessageManagerListener {
    InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage);

    boolean onInAppMessageClicked(IInAppMessage inAppMessage);

    // Not implemented unless a listener overrides it; the overload without the closer is the one that counts.
    default boolean onInAppMessageClicked(IInAppMessage inAppMessage, InAppMessageCloser closer) throws BrazeFunctionNotImplemented {
        throw new BrazeFunctionNotImplemented();
    }

    boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button);

    default boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button, InAppMessageCloser closer) throws BrazeFunctionNotImplemented {
        throw new BrazeFunctionNotImplemented();
    }

    void onInAppMessageDismissed(IInAppMessage inAppMessage);

    void beforeInAppMessageViewOpened(View view, IInAppMessage inAppMessage);

    void afterInAppMessageViewOpened(View view, IInAppMessage inAppMessage);

    void beforeInAppMessageViewClosed(View view, IInAppMessage inAppMessage);

    void afterInAppMessageViewClosed(IInAppMessage inAppMessage);
}
