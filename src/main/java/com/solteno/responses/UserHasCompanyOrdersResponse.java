/*
 * Reads a single boolean stored under key "d" in a reply object and exposes it through
 * getUserHasCompanyOrders.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class UserHasCompanyOrdersResponse extends TaxiMessageResponse {
    private static final String mDataTag = "d";

    /**
     * Defaults to false, which is also what a failed read leaves, so only the flagged service
     * error tells a failure apart from a real false.
     */
    private boolean userHasCompanyOrders;

    public boolean getUserHasCompanyOrders() {
        return userHasCompanyOrders;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            userHasCompanyOrders = json.getBoolean(mDataTag);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
