// Stand-in for the Braze SDK event properties.
package com.braze.models.outgoing;

import org.json.JSONObject;

public class BrazeProperties {
    private final JSONObject mProperties;

    public BrazeProperties(JSONObject properties) {
        mProperties = properties;
    }

    @Override
    public String toString() {
        return String.valueOf(mProperties);
    }
}
