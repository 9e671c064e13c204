// Stand-in for the Adjust SDK attribution (the attribution server is not served, so none arrives).
package com.adjust.sdk;

public class AdjustAttribution {
}
