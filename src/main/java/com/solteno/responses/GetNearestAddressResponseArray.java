/*
 * Parses an array of address objects into three parallel arrays, so getStreet()[i], getLat()[i]
 * and getLon()[i] all describe element i of the reply.
 */
package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressResponseArray extends TaxiMessageResponse {
    private static final String mStreetTag = "Street";
    private static final String mLatTag = "Lat";
    private static final String mLonTag = "Lon";

    /**
     * Start empty rather than null, so callers can read length even if nothing was parsed; the
     * getters return these arrays themselves.
     */
    private String[] street = new String[0];
    private double[] lat = new double[0];
    private double[] lon = new double[0];

    public String[] getStreet() {
        return street;
    }

    public double[] getLat() {
        return lat;
    }

    public double[] getLon() {
        return lon;
    }

    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        if (jsonArray == null) {
            return;
        }

        try {
            // Results go into locals and are stored only once every element has parsed, so a
            // failure partway keeps the earlier arrays and never leaves the three out of step.
            String[] streets = new String[jsonArray.length()];
            double[] lats = new double[jsonArray.length()];
            double[] lons = new double[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                streets[i] = jsonObj.getString(mStreetTag);
                lats[i] = jsonObj.getDouble(mLatTag);
                lons[i] = jsonObj.getDouble(mLonTag);
            }

            street = streets;
            lat = lats;
            lon = lons;
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
