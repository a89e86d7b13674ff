/*
 * Carries an account's current email and password together with the profile values to apply (name,
 * surname, phone, new email, new password, language) and serialises them as one UpdateUserStatus
 * message. Setters chain by returning this. In toJson both the old and the new email/password
 * pairs go through RijndaelHelper.Encrypt when AppSettings enables encryption, while name,
 * surname, phone and language are always sent as set. UpdateUserStatusResponse parses the reply
 * from an object or an array.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateUserStatusResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserStatus implements TaxiMessage {

    private static final String mType = "UpdateUserStatus";
    private static final String mOldEmailTag = "oldEmail";
    private static final String mOldPasswordTag = "oldPassword";
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mPhoneTag = "phone";
    private static final String mNewEmailTag = "newEmail";
    private static final String mNewPasswordTag = "newPassword";
    private static final String mIso3LanguageTag = "iso3Language";

    /**
     * Every field starts null; one not set before toJson is left out of the body, since
     * JSONObject.put removes a key whose value is null.
     */
    private String oldEmail;
    private String oldPassword;
    private String name;
    private String surname;
    private String phone;
    private String newEmail;
    private String newPassword;
    private String iso3Language;

    public UpdateUserStatus setOldEmail(String oldEmail) {
        this.oldEmail = oldEmail;
        return this;
    }

    public UpdateUserStatus setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
        return this;
    }

    public UpdateUserStatus setName(String name) {
        this.name = name;
        return this;
    }

    public UpdateUserStatus setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public UpdateUserStatus setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public UpdateUserStatus setNewEmail(String newEmail) {
        this.newEmail = newEmail;
        return this;
    }

    public UpdateUserStatus setNewPassword(String newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    public UpdateUserStatus setIso3Language(String iso3Language) {
        this.iso3Language = iso3Language;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // With the flag on, oldEmail is sent as RijndaelHelper.Encrypt(oldEmail), and the same
        // applies to oldPassword here and to both new credentials below.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(UpdateUserStatus.mOldEmailTag, RijndaelHelper.Encrypt(this.oldEmail));
            json.put(UpdateUserStatus.mOldPasswordTag, RijndaelHelper.Encrypt(this.oldPassword));
        } else {
            json.put(UpdateUserStatus.mOldEmailTag, this.oldEmail);
            json.put(UpdateUserStatus.mOldPasswordTag, this.oldPassword);
        }
        // Profile fields are never encrypted, whatever the setting.
        json.put(UpdateUserStatus.mNameTag, this.name);
        json.put(UpdateUserStatus.mSurnameTag, this.surname);
        json.put(UpdateUserStatus.mPhoneTag, this.phone);
        // The flag is read again here instead of reusing the first result, so each credential pair
        // follows the setting as read at its own check.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(UpdateUserStatus.mNewEmailTag, RijndaelHelper.Encrypt(this.newEmail));
            json.put(UpdateUserStatus.mNewPasswordTag, RijndaelHelper.Encrypt(this.newPassword));
        } else {
            json.put(UpdateUserStatus.mNewEmailTag, this.newEmail);
            json.put(UpdateUserStatus.mNewPasswordTag, this.newPassword);
        }
        json.put(UpdateUserStatus.mIso3LanguageTag, this.iso3Language);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // Declared as the base type; cast to UpdateUserStatusResponse to read getUserStatus.
        UpdateUserStatusResponse response = new UpdateUserStatusResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        UpdateUserStatusResponse response = new UpdateUserStatusResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        // loggedIn has no effect; the type string is always UpdateUserStatus.
        return UpdateUserStatus.mType;
    }
}
