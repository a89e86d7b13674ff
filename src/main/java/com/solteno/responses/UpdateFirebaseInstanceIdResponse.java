/*
 * Reads the reply's boolean under key "d" into the public Success field.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFirebaseInstanceIdResponse extends TaxiMessageResponse {
    private static final String mDataTag = "d";

    /**
     * false by default, so a null reply and a missing or non-boolean "d" both read as false.
     */
    public boolean Success;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            Success = json.getBoolean(mDataTag);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
