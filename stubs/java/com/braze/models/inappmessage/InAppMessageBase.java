// Stand-in for the Braze SDK in-app message base.
package com.braze.models.inappmessage;

import com.braze.enums.inappmessage.Orientation;

/**
 * Keeps only message, duration and orientation; Braze's class also holds extras, click actions and
 * more.
 */
public abstract class InAppMessageBase implements IInAppMessage {
    private String mMessage;
    private int mDurationInMilliseconds;
    private Orientation mOrientation = Orientation.ANY;

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    // Shown this long, then dismissed (0: stays until hidden).
    public void setDurationInMilliseconds(int durationInMilliseconds) {
        mDurationInMilliseconds = durationInMilliseconds;
    }

    @Override
    public int getDurationInMilliseconds() {
        return mDurationInMilliseconds;
    }

    @Override
    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    @Override
    public Orientation getOrientation() {
        return mOrientation;
    }
}
