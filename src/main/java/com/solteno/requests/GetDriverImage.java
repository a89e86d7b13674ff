/*
 * Builds a request that carries no parameters. Its body is always an empty JSON object, and any
 * reply is read into the base TaxiMessageResponse, which records only whether a reply arrived.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDriverImage implements TaxiMessage {

    private static final String mType = "GetDriverImage";

    @Override
    public String toJson() throws JSONException {
        return new JSONObject().toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        TaxiMessageResponse response = new TaxiMessageResponse();
        // A null reply gives RESPONSE_SERVICE_ERROR and anything else gives RESPONSE_OK; no
        // further fields are read.
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        TaxiMessageResponse response = new TaxiMessageResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return GetDriverImage.mType;
    }
}
