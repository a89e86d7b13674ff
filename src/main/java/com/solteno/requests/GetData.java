package com.solteno.requests;

import android.location.Location;

import com.solteno.responses.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both request and response. The parse methods fill this object and return it, so reusing
 * an instance overwrites earlier results.
 */
public class GetData extends TaxiMessageResponse implements TaxiMessage {

    public ArrayList<Location> Vehicles = new ArrayList<>();

    private static final String mType = "GetData";
    private static final String mLatTag = "lat";
    private static final String mLonTag = "lon";

    private double lat;
    private double lon;

    public GetData setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public GetData setLon(double lon) {
        this.lon = lon;
        return this;
    }

    /**
     * The base class sees the array first, null included. For null, Vehicles is left untouched.
     */
    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        if (jsonArray == null) {
            return;
        }

        ArrayList<Location> vehicles = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                Location vehicle = new Location(GetData.mType);
                // Reply keys are capitalised "Lat"/"Lon", unlike the lowercase keys the request
                // sends.
                vehicle.setLatitude(jsonObj.getDouble("Lat"));
                vehicle.setLongitude(jsonObj.getDouble("Lon"));
                vehicles.add(vehicle);
            }
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
        // This runs after the catch, so after a bad entry Vehicles still holds the entries parsed
        // before it, alongside RESPONSE_SERVICE_ERROR.
        Vehicles = vehicles;
    }

    /**
     * lat and lon go out as 0.0 when their setters were never called.
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(GetData.mLatTag, this.lat);
        json.put(GetData.mLonTag, this.lon);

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
        return GetData.mType;
    }
}
