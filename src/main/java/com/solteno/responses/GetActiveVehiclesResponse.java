/*
 * Turns an array reply into ActiveVehicle entries, one per element in array order, appended to the
 * public ActiveVehicleList.
 */
package com.solteno.responses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetActiveVehiclesResponse extends TaxiMessageResponse {

    public ArrayList<ActiveVehicle> ActiveVehicleList = new ArrayList<>();

    public static class ActiveVehicle {
        public int IdVehicle;
        public int VehicleNumber;
        public String UnitId;
        public String DriverName;
        public int IdDriver;
        public double Lat;
        public double Lon;
        public String Status;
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

                ActiveVehicle vehicle = new ActiveVehicle();
                // Only IdVehicle and VehicleNumber are required; the rest fall back to "", 0 or
                // 0.0 when absent, so a vehicle without a position reads as Lat 0, Lon 0.
                vehicle.IdVehicle = jsonObj.getInt("IdVehicle");
                vehicle.VehicleNumber = jsonObj.getInt("VehicleNumber");
                vehicle.UnitId = jsonObj.optString("UnitId", "");
                vehicle.DriverName = jsonObj.optString("DriverName", "");
                vehicle.IdDriver = jsonObj.optInt("IdDriver", 0);
                vehicle.Lat = jsonObj.optDouble("Lat", 0D);
                vehicle.Lon = jsonObj.optDouble("Lon", 0D);
                vehicle.Status = jsonObj.optString("Status", "");

                ActiveVehicleList.add(vehicle);
            }
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
