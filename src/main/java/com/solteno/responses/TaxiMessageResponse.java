/*
 * Base reply holding one status code that every parser sets: 3 when the reply was null and 0
 * otherwise.
 */
package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxiMessageResponse {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_SERVICE_ERROR = 3;

    protected int response = RESPONSE_OK;

    public void fromJson(JSONObject json) {
        // Overwrites any value given earlier through setResponse. LoginResponse calls this before
        // reading its own fields.
        response = json == null ? RESPONSE_SERVICE_ERROR : RESPONSE_OK;
    }

    public void fromJsonArray(JSONArray jsonArray) {
        response = jsonArray == null ? RESPONSE_SERVICE_ERROR : RESPONSE_OK;
    }

    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }
}
