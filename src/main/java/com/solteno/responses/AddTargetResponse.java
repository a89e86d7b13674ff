/*
 * Extends the LoginResponse parsing with a required TargetStatus and an optional IdTarget and
 * TargetTimeOfArrival, each exposed through a getter.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTargetResponse extends LoginResponse {
    private static final String mTargetStatusTag = "TargetStatus";
    private static final String mIdTargetTag = "IdTarget";
    private static final String mTargetTimeOfArrivalTag = "TargetTimeOfArrival";

    /**
     * Stays -1 when the reply is null or TargetStatus cannot be read, since getInt throws before
     * assigning.
     */
    private int targetStatus = -1;
    private int idTarget;
    private String targetTimeOfArrival = "";

    public int getTargetStatus() {
        return targetStatus;
    }

    public int getIdTarget() {
        return idTarget;
    }

    public String getTargetTimeOfArrival() {
        return targetTimeOfArrival;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            // TargetStatus is read first; if it throws, IdTarget and TargetTimeOfArrival are
            // skipped and keep 0 and "".
            targetStatus = json.getInt(mTargetStatusTag);
            idTarget = json.optInt(mIdTargetTag, 0);
            targetTimeOfArrival = json.optString(mTargetTimeOfArrivalTag, "");
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
