package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.model.WaitingTargetItem;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request and response in one; the parse methods fill this instance.
 */
public class GetWaitingTargets extends TaxiMessageResponse implements TaxiMessage {

    /**
     * Stays null until a non-null array is parsed.
     */
    public ArrayList<WaitingTargetItem> WaitingTargetsArray;

    private static final String mType = "GetWaitingTargets";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";

    private String email;
    private String password;

    public GetWaitingTargets setEmail(String email) {
        this.email = email;
        return this;
    }

    public GetWaitingTargets setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Each non-null array replaces the list. IdTarget and Street are required; Remark and Phone
     * default to "".
     */
    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        if (jsonArray == null) {
            return;
        }

        // Created before the loop, so after a bad entry the list holds only the items parsed up to
        // it.
        WaitingTargetsArray = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                WaitingTargetsArray.add(new WaitingTargetItem(
                        jsonObj.getInt("IdTarget"),
                        jsonObj.getString("Street"),
                        jsonObj.optString("Remark", ""),
                        jsonObj.optString("Phone", "")));
            }
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }

    /**
     * The encryption setting is read on every call, so a change applies to the next send. With it
     * off, a null email or password leaves its key out, because JSONObject.put drops null values.
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(GetWaitingTargets.mEmailTag, RijndaelHelper.Encrypt(this.email));
            json.put(GetWaitingTargets.mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            json.put(GetWaitingTargets.mEmailTag, this.email);
            json.put(GetWaitingTargets.mPasswordTag, this.password);
        }

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        this.fromJson(json);

        return this;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        this.fromJsonArray(json);

        return this;
    }

    @Override
    public String getType(boolean loggedIn) {
        return GetWaitingTargets.mType;
    }
}
