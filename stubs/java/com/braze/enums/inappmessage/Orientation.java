// Stand-in for the Braze SDK in-app message orientation.
package com.braze.enums.inappmessage;

public enum Orientation {
    ANY,
    LANDSCAPE
}
