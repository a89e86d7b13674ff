/*
 * Asks whether an email address has company orders by sending that address as the only key, and
 * reads the reply into a UserHasCompanyOrdersResponse.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UserHasCompanyOrdersResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHasCompanyOrders implements TaxiMessage {

    /**
     * Static, so one value is shared by every instance. It is not part of the request body.
     */
    public static boolean hasCompanyOrders;

    private static final String mType = "UserHasCompanyOrders";
    private static final String mEmailTag = "email";

    private String email;

    /**
     * A void setter that cannot be chained. Until it is called the body is "{}", because a null
     * email drops the key.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(UserHasCompanyOrders.mEmailTag, this.email);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        UserHasCompanyOrdersResponse response = new UserHasCompanyOrdersResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        UserHasCompanyOrdersResponse response = new UserHasCompanyOrdersResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return UserHasCompanyOrders.mType;
    }
}
