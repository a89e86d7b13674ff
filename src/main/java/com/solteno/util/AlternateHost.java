/*
 * Reads an alternate server entry from JSON and tests whether a location lies within its radius of
 * a centre point.
 */
package com.solteno.util;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class AlternateHost {
    private static final String mIdAlternateHostTag = "IdAlternateHost";
    private static final String mConnectionUrlTag = "ConnectionUrl";
    private static final String mIsEnabledTag = "IsEnabled";
    private static final String mLatTag = "Lat";
    private static final String mLonTag = "Lon";
    private static final String mRadiusKmTag = "RadiusKm";

    public int IdAlternateHost;
    public String ConnectionUrl;
    public boolean IsEnabled;
    public double Lat;
    public double Lon;
    public double RadiusKm;

    /**
     * Each get call throws JSONException for a missing or unconvertible key, so an incomplete
     * entry yields no object.
     */
    public AlternateHost(JSONObject json) throws JSONException {
        IdAlternateHost = json.getInt(mIdAlternateHostTag);
        ConnectionUrl = json.getString(mConnectionUrlTag);
        IsEnabled = json.getBoolean(mIsEnabledTag);
        Lat = json.getDouble(mLatTag);
        Lon = json.getDouble(mLonTag);
        RadiusKm = json.getDouble(mRadiusKmTag);
    }

    public boolean isLocationInRange(Location location) {
        Location centre = new Location("AlternateHost");
        centre.setLatitude(Lat);
        centre.setLongitude(Lon);

        // distanceTo gives metres. 2500 m becomes 2.5 km, which is inside a RadiusKm of 3, and a
        // distance equal to the radius counts as in range. IsEnabled is not checked here.
        return location.distanceTo(centre) / 1000.0 <= RadiusKm;
    }
}
