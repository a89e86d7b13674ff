/*
 * Builds the AddExistingUserFromSavedData message: chained setters fill the device, credential and
 * profile fields, and toJson writes them as one JSON object. Email and password pass through
 * RijndaelHelper.Encrypt when AppSettings enables it, while the other fields are written as they
 * are. Replies in object or array form are both parsed into a base TaxiMessageResponse.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddExistingUserFromSavedData implements TaxiMessage {

    private static final String mType = "AddExistingUserFromSavedData";
    private static final String mDeviceTokenTag = "deviceToken";
    private static final String mDeviceTypeTag = "deviceType";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mPhoneTag = "phone";

    private String deviceToken;
    private String deviceType;
    private String email;
    private String password;
    private String name;
    private String surname;
    private String phone;

    /**
     * Each setter returns this, so a request can be built in one chained expression.
     */
    public AddExistingUserFromSavedData setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    public AddExistingUserFromSavedData setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public AddExistingUserFromSavedData setEmail(String email) {
        this.email = email;
        return this;
    }

    public AddExistingUserFromSavedData setPassword(String password) {
        this.password = password;
        return this;
    }

    public AddExistingUserFromSavedData setName(String name) {
        this.name = name;
        return this;
    }

    public AddExistingUserFromSavedData setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public AddExistingUserFromSavedData setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a field that was never set is left
        // out of the JSON rather than sent as null.
        json.put(AddExistingUserFromSavedData.mDeviceTokenTag, this.deviceToken);
        json.put(AddExistingUserFromSavedData.mDeviceTypeTag, this.deviceType);
        // The setting is read on each toJson call, so changing it affects the next message built,
        // even from the same object.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(AddExistingUserFromSavedData.mEmailTag, RijndaelHelper.Encrypt(this.email));
            json.put(AddExistingUserFromSavedData.mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            json.put(AddExistingUserFromSavedData.mEmailTag, this.email);
            json.put(AddExistingUserFromSavedData.mPasswordTag, this.password);
        }
        json.put(AddExistingUserFromSavedData.mNameTag, this.name);
        json.put(AddExistingUserFromSavedData.mSurnameTag, this.surname);
        json.put(AddExistingUserFromSavedData.mPhoneTag, this.phone);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // The reply is read as a plain TaxiMessageResponse, with no fields specific to this
        // request.
        TaxiMessageResponse response = new TaxiMessageResponse();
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
        // The type is the same whatever loggedIn is.
        return AddExistingUserFromSavedData.mType;
    }
}
