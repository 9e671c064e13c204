// Stand-in for the Facebook SDK app event parameter names (real value).
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";
}
