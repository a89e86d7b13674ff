/*
 * Sends a coordinate pair and reads the reply into a GetNearestAddressResponseArray. The setters
 * return this, so a caller can chain setLat(...).setLon(...) before serialising. The type name
 * does not depend on login state.
 */
package com.solteno.requests;

import com.solteno.responses.GetNearestAddressResponseArray;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddress implements TaxiMessage {

    private static final String mType = "GetNearestAddress";
    private static final String mLatTag = "lat";
    private static final String mLonTag = "lon";

    /**
     * Both default to 0.0, so an unset coordinate is sent as 0 rather than left out.
     */
    private double lat;
    private double lon;

    public GetNearestAddress setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public GetNearestAddress setLon(double lon) {
        this.lon = lon;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Doubles go out as JSON numbers, so lat 45.5 becomes "lat":45.5. A NaN or infinite
        // coordinate makes put throw JSONException.
        json.put(GetNearestAddress.mLatTag, this.lat);
        json.put(GetNearestAddress.mLonTag, this.lon);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetNearestAddressResponseArray response = new GetNearestAddressResponseArray();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        GetNearestAddressResponseArray response = new GetNearestAddressResponseArray();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return GetNearestAddress.mType;
    }
}
