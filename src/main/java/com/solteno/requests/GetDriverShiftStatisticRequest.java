/*
 * Asks for a driver's shift statistics by sending the public IdDriver field as the only JSON key.
 * The reply, whether an object or an array, is read into a GetVehicleShiftStatisticResponse.
 */
package com.solteno.requests;

import com.solteno.responses.GetVehicleShiftStatisticResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDriverShiftStatisticRequest implements TaxiMessage {

    /**
     * Public and never set in this class, so a request built without assigning it sends 0.
     */
    public int IdDriver;

    private static final String mType = "GetDriverShiftStatisticRequest";
    private static final String mIdDriverTag = "IdDriver";

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // For IdDriver = 42 the body is {"IdDriver":42}, with the id as a JSON number.
        json.put(GetDriverShiftStatisticRequest.mIdDriverTag, this.IdDriver);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetVehicleShiftStatisticResponse response = new GetVehicleShiftStatisticResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        GetVehicleShiftStatisticResponse response = new GetVehicleShiftStatisticResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return GetDriverShiftStatisticRequest.mType;
    }
}
