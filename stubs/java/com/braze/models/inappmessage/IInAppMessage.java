// Stand-in for the Braze SDK in-app message.
package com.braze.models.inappmessage;

import com.braze.enums.inappmessage.Orientation;

public interface IInAppMessage {
    void setOrientation(Orientation orientation);

    Orientation getOrientation();

    String getMessage();

    int getDurationInMilliseconds();
}
