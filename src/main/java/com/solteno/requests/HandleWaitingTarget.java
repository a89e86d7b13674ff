package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request and response in one; a reply only sets handledSuccessfully on this instance.
 */
public class HandleWaitingTarget extends TaxiMessageResponse implements TaxiMessage {

    private static final String mType = "HandleWaitingTarget";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mIdTargetTag = "idTarget";
    private static final String mUnitIdTag = "unitId";
    private static final String mArrivalMinutesTag = "arrivalMinutes";
    private static final String mHandledTag = "handled";
    private static final String mDataTag = "d";

    private String email;
    private String password;
    private int idTarget;
    private String unitId;
    private int arrivalMinutes;
    private boolean handled;
    /**
     * False until a reply with a boolean "d" is parsed. A failed parse keeps the previous value.
     */
    private boolean handledSuccessfully;

    public HandleWaitingTarget setEmail(String email) {
        this.email = email;
        return this;
    }

    public HandleWaitingTarget setPassword(String password) {
        this.password = password;
        return this;
    }

    public HandleWaitingTarget setIdTarget(int idTarget) {
        this.idTarget = idTarget;
        return this;
    }

    public HandleWaitingTarget setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    public HandleWaitingTarget setArrivalMinutes(int arrivalMinutes) {
        this.arrivalMinutes = arrivalMinutes;
        return this;
    }

    public HandleWaitingTarget setHandled(boolean handled) {
        this.handled = handled;
        return this;
    }

    public boolean isHandledSuccessfully() {
        return handledSuccessfully;
    }

    /**
     * The whole result is the boolean under "d". A missing or non-boolean value flags
     * RESPONSE_SERVICE_ERROR.
     */
    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            handledSuccessfully = json.getBoolean(HandleWaitingTarget.mDataTag);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }

    /**
     * Only the credentials follow the encryption setting; target id, unit, minutes and the handled
     * flag always go plain. Unset ints go as 0 and handled as false. A null unitId omits its key.
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(HandleWaitingTarget.mEmailTag, RijndaelHelper.Encrypt(this.email));
            json.put(HandleWaitingTarget.mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            json.put(HandleWaitingTarget.mEmailTag, this.email);
            json.put(HandleWaitingTarget.mPasswordTag, this.password);
        }
        json.put(HandleWaitingTarget.mIdTargetTag, this.idTarget);
        json.put(HandleWaitingTarget.mUnitIdTag, this.unitId);
        json.put(HandleWaitingTarget.mArrivalMinutesTag, this.arrivalMinutes);
        json.put(HandleWaitingTarget.mHandledTag, this.handled);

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
        return HandleWaitingTarget.mType;
    }
}
