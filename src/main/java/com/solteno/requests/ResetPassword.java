/*
 * Requests a password reset for an email address, passes the iso3Language value alongside it, and
 * reads the reply into a ResetPasswordResponse.
 */
package com.solteno.requests;

import com.solteno.responses.ResetPasswordResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword implements TaxiMessage {

    private static final String mType = "ResetPassword";
    private static final String mEmailTag = "email";
    private static final String mIso3LanguageTag = "iso3Language";

    /**
     * Both stay null until their setters run; the setters return this so calls can be chained.
     */
    private String email;
    private String iso3Language;

    public ResetPassword setEmail(String email) {
        this.email = email;
        return this;
    }

    public ResetPassword setIso3Language(String iso3Language) {
        this.iso3Language = iso3Language;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Unlike Login and GetStatus, this request always sends the email in plain text, whatever
        // the AppSettings encryption flag says. A null field drops its key.
        json.put(ResetPassword.mEmailTag, this.email);
        json.put(ResetPassword.mIso3LanguageTag, this.iso3Language);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        ResetPasswordResponse response = new ResetPasswordResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        ResetPasswordResponse response = new ResetPasswordResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        // The type name is the same whether or not the user is logged in.
        return ResetPassword.mType;
    }
}
