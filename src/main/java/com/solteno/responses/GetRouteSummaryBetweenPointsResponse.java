/*
 * Reads a route summary reply into two integers, TotalTime and TotalDistance, both required and
 * exposed through getters.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRouteSummaryBetweenPointsResponse extends TaxiMessageResponse {
    private static final String mTotalTimeTag = "TotalTime";
    private static final String mTotalDistanceTag = "TotalDistance";

    private int totalTime;
    private int totalDistance;

    public int getTotalTime() {
        return totalTime;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        try {
            // TotalTime is read first: if it is missing, TotalDistance is not read and both stay
            // 0; if only TotalDistance fails, totalTime keeps its new value.
            totalTime = json.getInt(mTotalTimeTag);
            totalDistance = json.getInt(mTotalDistanceTag);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
