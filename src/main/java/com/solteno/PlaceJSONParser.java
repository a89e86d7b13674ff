/*
 * Turns a place-prediction JSON reply into a list of string maps. parse takes the predictions
 * array, getPlaces walks it in order, and getPlace copies two fields from each entry.
 */
package com.solteno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaceJSONParser {

    public List<HashMap<String, String>> parse(JSONObject jObject) throws JSONException {
        // A missing predictions key throws JSONException, while an empty array yields an empty
        // list.
        JSONArray jPlaces = jObject.getJSONArray("predictions");
        return getPlaces(jPlaces);
    }

    private List<HashMap<String, String>> getPlaces(JSONArray jPlaces) throws JSONException {
        List<HashMap<String, String>> placesList = new ArrayList<>();

        for (int i = 0; i < jPlaces.length(); i++) {
            placesList.add(getPlace(jPlaces.getJSONObject(i)));
        }

        return placesList;
    }

    private HashMap<String, String> getPlace(JSONObject jPlace) throws JSONException {
        HashMap<String, String> place = new HashMap<>();

        // Both keys are required: getString throws if either one is absent, and that aborts the
        // whole parse instead of skipping the entry.
        place.put("description", jPlace.getString("description"));
        place.put("place_id", jPlace.getString("place_id"));

        return place;
    }
}
