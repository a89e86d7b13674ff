package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request and response in one; replies are parsed into this instance.
 */
public class GetTarget extends TaxiMessageResponse implements TaxiMessage {

    public int IdTarget;
    public double DriverFare;

    private static final String mType = "GetTarget";
    private static final String mIdTargetTag = "IdTarget";
    private static final String mDriverFareTag = "DriverFare";

    /**
     * Only DriverFare is read back, so IdTarget keeps the value that was sent. A missing or
     * non-numeric DriverFare keeps the old fare and flags a service error.
     */
    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            DriverFare = json.getDouble(GetTarget.mDriverFareTag);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }

    /**
     * IdTarget goes out as 0 unless it was set.
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(GetTarget.mIdTargetTag, this.IdTarget);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        this.fromJson(json);

        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        this.fromJsonArray(json);

        return this;
    }

    @Override
    public String getType(boolean loggedIn) {
        return GetTarget.mType;
    }
}
