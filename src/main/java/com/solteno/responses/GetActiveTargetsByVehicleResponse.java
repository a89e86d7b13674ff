/*
 * Turns an array reply into ActiveRide entries, one per element in array order, appended to the
 * public ActiveRideList.
 */
package com.solteno.responses;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetActiveTargetsByVehicleResponse extends TaxiMessageResponse {

    /**
     * Only ever appended to, so parsing a second array adds to the rides already held.
     */
    public ArrayList<ActiveRide> ActiveRideList = new ArrayList<>();

    public static class ActiveRide {
        public int IdTarget;
        public String Street;
        public String DestinationAddress;
        public int Status;
        public Date DispatchAt;
    }

    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        if (jsonArray == null) {
            return;
        }

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                ActiveRide ride = new ActiveRide();
                ride.IdTarget = jsonObj.getInt("IdTarget");
                ride.Street = jsonObj.getString("Street");
                ride.DestinationAddress = jsonObj.optString("DestinationAddress", "");
                ride.Status = jsonObj.getInt("Status");

                // DispatchAt arrives as "/Date(millis)/": stripping both wrappers from
                // "/Date(1500000000000)/" leaves "1500000000000", read as milliseconds since the
                // epoch. Any other leftover text makes parseLong throw.
                String stripped = jsonObj.getString("DispatchAt").replace("/Date(", "");
                stripped = stripped.replace(")/", "");
                ride.DispatchAt = new Date(Long.parseLong(stripped));

                ActiveRideList.add(ride);
            }
        } catch (JSONException | NumberFormatException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
