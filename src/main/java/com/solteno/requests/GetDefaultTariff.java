package com.solteno.requests;

import com.solteno.model.Tariff;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request and response in one; the parse methods fill and return this instance.
 */
public class GetDefaultTariff extends TaxiMessageResponse implements TaxiMessage {

    public Tariff Tariff = new Tariff();

    private static final String mType = "GetDefaultTariff";
    private static final String mReturnDefaultTariffTag = "returnDefaultTariff";
    private static final String mDataTag = "d";

    /**
     * The tariff sits under "d", and all six fields are required.
     */
    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            JSONObject d = json.getJSONObject(GetDefaultTariff.mDataTag);

            Tariff tariff = new Tariff();
            tariff.setIdTariff(d.getInt("IdTariff"));
            tariff.setTariffName(d.getString("TariffName"));
            tariff.setPriceKm(d.getDouble("PriceKm"));
            tariff.setStartFee(d.getDouble("StartFee"));
            tariff.setWaitTimeHour(d.getDouble("WaitTimeHour"));
            tariff.setDefault(d.getBoolean("IsDefault"));
            // Assigned only after every field parsed. A failure keeps the previous Tariff (a blank
            // one at first) and sets RESPONSE_SERVICE_ERROR.
            this.Tariff = tariff;
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }

    /**
     * The body is always {"returnDefaultTariff": true}.
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(GetDefaultTariff.mReturnDefaultTariffTag, true);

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
        return GetDefaultTariff.mType;
    }
}
