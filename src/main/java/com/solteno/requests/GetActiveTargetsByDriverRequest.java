/*
 * Requests the active targets for one driver. toJson sends only IdDriver, and replies are parsed
 * into GetActiveTargetsByVehicleResponse, whose ActiveRide items ActiveRidesAdapter lists.
 */
package com.solteno.requests;

import com.solteno.responses.GetActiveTargetsByVehicleResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetActiveTargetsByDriverRequest implements TaxiMessage {

    /**
     * Public and 0 by default, so a request sent before it is set asks for driver 0.
     */
    public int IdDriver;

    private static final String mType = "GetActiveTargetsByDriverRequest";
    private static final String mIdDriverTag = "IdDriver";

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(GetActiveTargetsByDriverRequest.mIdDriverTag, this.IdDriver);

        return json.toString();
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

    @Override
    public String getType(boolean loggedIn) {
        // The same type string is returned whether or not the user is logged in.
        return GetActiveTargetsByDriverRequest.mType;
    }
}
