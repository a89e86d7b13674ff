/*
 * Reads the integer UserStatus of a reply object into userStatus.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserStatusResponse extends TaxiMessageResponse {
    private static final String mUserStatusTag = "UserStatus";

    /**
     * Stays -1 when the reply is null or UserStatus cannot be read as an integer; only the latter
     * also flags a service error.
     */
    private int userStatus = -1;

    public int getUserStatus() {
        return userStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            userStatus = json.getInt(mUserStatusTag);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
