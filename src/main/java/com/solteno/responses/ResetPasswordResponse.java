/*
 * Reads the integer ResetStatus of a reply object into resetStatus.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordResponse extends TaxiMessageResponse {
    private static final String mResetStatusTag = "ResetStatus";

    /**
     * Stays -1 unless ResetStatus is present and an integer; a null reply leaves it untouched
     * without flagging any error.
     */
    private int resetStatus = -1;

    public int getResetStatus() {
        return resetStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            resetStatus = json.getInt(mResetStatusTag);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
