/*
 * Builds a status query from credentials, a device identifier and a target id, and reads the reply
 * into a GetStatusResponse. toJson reads the encryption setting from AppSettings on every call, so
 * the same object can serialise differently if that setting changes between calls.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStatus implements TaxiMessage {

    private static final String mType = "GetStatus";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mImeiTag = "imei";
    private static final String mIdTargetTag = "IdTarget";

    private String email;
    private String password;
    private String imei;
    /**
     * An int that defaults to 0 and is always sent as a JSON number.
     */
    private int idTarget;

    public GetStatus setEmail(String email) {
        this.email = email;
        return this;
    }

    public GetStatus setPassword(String password) {
        this.password = password;
        return this;
    }

    public GetStatus setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public GetStatus setIdTarget(int idTarget) {
        this.idTarget = idTarget;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Only the email and password are passed through RijndaelHelper.Encrypt. The keys are the
        // same in both branches, so the shape of the body does not show whether encryption was
        // applied.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(GetStatus.mEmailTag, RijndaelHelper.Encrypt(this.email));
            json.put(GetStatus.mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            json.put(GetStatus.mEmailTag, this.email);
            json.put(GetStatus.mPasswordTag, this.password);
        }
        // imei and IdTarget are written without encryption in both modes; a null imei leaves its
        // key out.
        json.put(GetStatus.mImeiTag, this.imei);
        json.put(GetStatus.mIdTargetTag, this.idTarget);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetStatusResponse response = new GetStatusResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        GetStatusResponse response = new GetStatusResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return GetStatus.mType;
    }
}
