/*
 * Each request implements this contract: it serialises itself to a JSON string, names its type,
 * and picks the response class that parses its replies.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface TaxiMessage {
    String toJson() throws JSONException;

    String getType(boolean loggedIn);

    TaxiMessageResponse parseResponseFromJson(JSONObject json);

    TaxiMessageResponse parseResponseFromJsonArray(JSONArray json);
}
