// Stand-in for the Braze SDK slide-up in-app message.
package com.braze.models.inappmessage;

public class InAppMessageSlideup extends InAppMessageBase {
}
