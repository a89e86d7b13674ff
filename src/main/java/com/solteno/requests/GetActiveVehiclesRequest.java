/*
 * Requests the active vehicles for an account identified by Email and Password, and parses replies
 * into GetActiveVehiclesResponse, whose ActiveVehicle items ActiveVehicleAdapter lists.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.GetActiveVehiclesResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetActiveVehiclesRequest implements TaxiMessage {

    public String Email;
    public String Password;

    private static final String mType = "GetActiveVehiclesRequest";
    private static final String mEmailTag = "Email";
    private static final String mPasswordTag = "Password";

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The credentials go through RijndaelHelper.Encrypt only when AppSettings enables it, and
        // are otherwise written as given. In plain mode a null Email or Password drops that key,
        // because JSONObject.put removes a null value.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(GetActiveVehiclesRequest.mEmailTag, RijndaelHelper.Encrypt(this.Email));
            json.put(GetActiveVehiclesRequest.mPasswordTag, RijndaelHelper.Encrypt(this.Password));
        } else {
            json.put(GetActiveVehiclesRequest.mEmailTag, this.Email);
            json.put(GetActiveVehiclesRequest.mPasswordTag, this.Password);
        }

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Object and array replies both become a GetActiveVehiclesResponse, each filled by its
        // matching parser.
        GetActiveVehiclesResponse response = new GetActiveVehiclesResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        GetActiveVehiclesResponse response = new GetActiveVehiclesResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        // Fixed type string; loggedIn is ignored.
        return GetActiveVehiclesRequest.mType;
    }
}
