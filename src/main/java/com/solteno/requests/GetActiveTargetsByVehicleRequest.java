package com.solteno.requests;

import com.solteno.responses.GetActiveTargetsByVehicleResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body is an empty object and names no vehicle. Each reply is parsed into a new
 * GetActiveTargetsByVehicleResponse.
 */
public class GetActiveTargetsByVehicleRequest implements TaxiMessage {

    private static final String mType = "GetActiveTargetsByVehicleRequest";

    @Override
    public String toJson() throws JSONException {
        return new JSONObject().toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetActiveTargetsByVehicleResponse response = new GetActiveTargetsByVehicleResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        GetActiveTargetsByVehicleResponse response = new GetActiveTargetsByVehicleResponse();
        response.fromJsonArray(json);

        return response;
    }

    /**
     * The same type is returned for logged-in and anonymous callers.
     */
    @Override
    public String getType(boolean loggedIn) {
        return GetActiveTargetsByVehicleRequest.mType;
    }
}
