/*
 * Reads the integer RegisterStatus of a reply object into registerStatus.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponse extends TaxiMessageResponse {
    private static final String mRegisterStatusTag = "RegisterStatus";

    /**
     * Stays -1 if the reply is null, and also if RegisterStatus is missing or not an integer, in
     * which case the response is flagged as a service error too.
     */
    private int registerStatus = -1;

    public int getRegisterStatus() {
        return registerStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            registerStatus = json.getInt(mRegisterStatusTag);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
