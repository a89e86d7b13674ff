/*
 * Looks up addresses by a free-text name. toJson sends the stored address string under one key,
 * and replies are parsed into GetNearestAddressByNameResponseArray, which inherits all of its
 * parsing from GetNearestAddressResponseArray.
 */
package com.solteno.requests;

import com.solteno.responses.GetNearestAddressByNameResponseArray;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressByName implements TaxiMessage {

    private static final String mType = "GetNearestAddressByName";
    private static final String mAddressTag = "address";

    /**
     * Null until setAddress is called; getAddress returns the raw stored value.
     */
    private String address;

    public String getAddress() {
        return address;
    }

    public GetNearestAddressByName setAddress(String address) {
        this.address = address;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // In org.json, putting a null value removes the key, so an unset address serialises to
        // "{}" instead of failing.
        json.put(GetNearestAddressByName.mAddressTag, this.address);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetNearestAddressByNameResponseArray response = new GetNearestAddressByNameResponseArray();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        GetNearestAddressByNameResponseArray response = new GetNearestAddressByNameResponseArray();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return GetNearestAddressByName.mType;
    }
}
