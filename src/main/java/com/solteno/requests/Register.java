/*
 * Collects the details for a new account through chained setters that each return this, then turns
 * them into the JSON body of a Register message. When AppSettings enables Rijndael encryption,
 * only email and password pass through RijndaelHelper.Encrypt before being put; every other field
 * goes out exactly as set. Replies are parsed by RegisterResponse from either an object or an
 * array.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register implements TaxiMessage {

    private static final String mType = "Register";
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mPhoneTag = "phone";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mDeviceTokenTag = "deviceToken";
    private static final String mDeviceTypeTag = "deviceType";
    private static final String mImeiTag = "imei";
    private static final String mIso3LanguageTag = "iso3Language";

    /**
     * Every field starts null and stays null until its setter runs; no setter checks, trims or
     * copies its argument.
     */
    private String name;
    private String surname;
    private String phone;
    private String email;
    private String password;
    private String deviceToken;
    private String deviceType;
    private String imei;
    private String iso3Language;

    public Register setName(String name) {
        this.name = name;
        return this;
    }

    public Register setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public Register setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    /**
     * Returns the email as set, never the encrypted form; encryption is applied only while toJson
     * builds the body.
     */
    public String getEmail() {
        return email;
    }

    public Register setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Register setPassword(String password) {
        this.password = password;
        return this;
    }

    public Register setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    public Register setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public Register setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public Register setIso3Language(String iso3Language) {
        this.iso3Language = iso3Language;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        // A field still null here is dropped from the body, because JSONObject.put removes the key
        // for a null value, so the server sees it missing rather than null.
        JSONObject json = new JSONObject();
        json.put(Register.mNameTag, this.name);
        json.put(Register.mSurnameTag, this.surname);
        json.put(Register.mPhoneTag, this.phone);
        // The flag is read on every call, so one Register object can yield an encrypted or a plain
        // body depending on the setting at the moment it is serialised.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(Register.mEmailTag, RijndaelHelper.Encrypt(this.email));
            json.put(Register.mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            json.put(Register.mEmailTag, this.email);
            json.put(Register.mPasswordTag, this.password);
        }
        json.put(Register.mDeviceTokenTag, this.deviceToken);
        json.put(Register.mDeviceTypeTag, this.deviceType);
        json.put(Register.mImeiTag, this.imei);
        json.put(Register.mIso3LanguageTag, this.iso3Language);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // A RegisterResponse is built although the declared return type is the base class, so
        // callers must cast to reach getRegisterStatus.
        RegisterResponse response = new RegisterResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        RegisterResponse response = new RegisterResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return Register.mType;
    }
}
