/*
 * Builds the login request from email, password, imei and device type, and parses the reply into a
 * LoginResponse, which can also replace the category lists on MainActivity. toJson checks the
 * AppSettings encryption flag each time it runs.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login implements TaxiMessage {

    private static final String mType = "Login";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mImeiTag = "imei";
    private static final String mDeviceTypeTag = "deviceType";

    private String email;
    private String password;
    private String imei;
    private String deviceType;

    public String getEmail() {
        return email;
    }

    public Login setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Returns the value as set, never an encrypted form; encryption happens only inside toJson.
     */
    public String getPassword() {
        return password;
    }

    public Login setPassword(String password) {
        this.password = password;
        return this;
    }

    public Login setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public Login setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // When the flag is on, the email and password are replaced by the results of
        // RijndaelHelper.Encrypt under the same keys. The fields keep the plain values, so each
        // toJson call encrypts them afresh.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(Login.mEmailTag, RijndaelHelper.Encrypt(this.email));
            json.put(Login.mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            json.put(Login.mEmailTag, this.email);
            json.put(Login.mPasswordTag, this.password);
        }
        // imei and deviceType are never encrypted; a null in either drops that key.
        json.put(Login.mImeiTag, this.imei);
        json.put(Login.mDeviceTypeTag, this.deviceType);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        LoginResponse response = new LoginResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        LoginResponse response = new LoginResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return Login.mType;
    }
}
