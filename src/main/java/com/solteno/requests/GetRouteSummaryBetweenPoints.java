/*
 * Requests a route summary between a start and an end coordinate, all four held as strings, and
 * reads the reply into a GetRouteSummaryBetweenPointsResponse. The setters return void and cannot
 * be chained, so each coordinate is set by its own statement before toJson is called.
 */
package com.solteno.requests;

import com.solteno.responses.GetRouteSummaryBetweenPointsResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRouteSummaryBetweenPoints implements TaxiMessage {

    private static final String mType = "GetRouteSummaryBetweenPoints";
    private static final String mStartLatTag = "startLat";
    private static final String mStartLonTag = "startLon";
    private static final String mEndLatTag = "endLat";
    private static final String mEndLonTag = "endLon";

    /**
     * Held as strings, so each is sent exactly as given, as a JSON string rather than a number. A
     * start latitude of "45.81" goes out as "startLat":"45.81", and no numeric check is made.
     */
    private String startLat;
    private String startLon;
    private String endLat;
    private String endLon;

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public void setStartLon(String startLon) {
        this.startLon = startLon;
    }

    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    public void setEndLon(String endLon) {
        this.endLon = endLon;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A coordinate left null drops its key from the body, because org.json's put removes a key
        // whose value is null.
        json.put(GetRouteSummaryBetweenPoints.mStartLatTag, this.startLat);
        json.put(GetRouteSummaryBetweenPoints.mStartLonTag, this.startLon);
        json.put(GetRouteSummaryBetweenPoints.mEndLatTag, this.endLat);
        json.put(GetRouteSummaryBetweenPoints.mEndLonTag, this.endLon);

        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetRouteSummaryBetweenPointsResponse response = new GetRouteSummaryBetweenPointsResponse();
        response.fromJson(json);

        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        GetRouteSummaryBetweenPointsResponse response = new GetRouteSummaryBetweenPointsResponse();
        response.fromJsonArray(json);

        return response;
    }

    @Override
    public String getType(boolean loggedIn) {
        return GetRouteSummaryBetweenPoints.mType;
    }
}
