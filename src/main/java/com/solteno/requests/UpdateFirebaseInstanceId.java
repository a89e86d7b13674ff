/*
 * Sends a device id and a messaging token together with the user's credentials, all fixed at
 * construction because there are no setters. When AppSettings enables encryption, only the email
 * and password are encrypted, and the reply is read into an UpdateFirebaseInstanceIdResponse.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateFirebaseInstanceIdResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFirebaseInstanceId implements TaxiMessage {

    private static final String mType = "UpdateFirebaseInstanceId";
    private static final String mDeviceIdTag = "deviceId";
    private static final String mFirebaseTokenTag = "firebaseToken";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";

    private String deviceId;
    private String firebaseToken;
    private String email;
    private String password;

    /**
     * All four values are stored as passed. A null here shows up only later, when toJson leaves
     * that key out.
     */
    public UpdateFirebaseInstanceId(String deviceId, String firebaseToken, String email, String password) {
        this.deviceId = deviceId;
        this.firebaseToken = firebaseToken;
        this.email = email;
        this.password = password;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The device id and token are written in plain form in both modes, before the credential
        // branch runs.
        json.put(UpdateFirebaseInstanceId.mDeviceIdTag, this.deviceId);
        json.put(UpdateFirebaseInstanceId.mFirebaseTokenTag, this.firebaseToken);
        // The flag is read on each call, so the choice to encrypt is made when the body is built,
        // not when the object is constructed.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(UpdateFirebaseInstanceId.mEmailTag, RijndaelHelper.Encrypt(this.email));
            json.put(UpdateFirebaseInstanceId.mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            json.put(UpdateFirebaseInstanceId.mEmailTag, this.email);
            json.put(UpdateFirebaseInstanceId.mPasswordTag, this.password);
        }

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        UpdateFirebaseInstanceIdResponse response = new UpdateFirebaseInstanceIdResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        UpdateFirebaseInstanceIdResponse response = new UpdateFirebaseInstanceIdResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return UpdateFirebaseInstanceId.mType;
    }
}
