// Stand-in for the Braze SDK in-app message closer.
package com.braze.ui.inappmessage;

public class InAppMessageCloser {
}
