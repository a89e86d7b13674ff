/*
 * Reads a vehicle's shift statistics from one reply object into public fields: taximeter,
 * distance, speed and money figures as doubles and job tallies as ints. Every key is required, and
 * a missing one flags the response as a service error.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVehicleShiftStatisticResponse extends TaxiMessageResponse {
    /**
     * Public and writable by anyone; in this class only fromJson assigns them.
     */
    public double TaximeterStartKm;
    public double TaximeterEndKm;
    public double TotalDistanceTravelled;
    public double TakenDistanceTravelled;
    public int DoneJobsCount;
    public int DispatchedJobsCount;
    public int StreetPickupCount;
    public int AuctionCount;
    public int RefusedJobCount;
    public int CancelledJobCount;
    public int LateJobsCount;
    public int PurchaseOrderCount;
    public double MaxSpeed;
    public double TotalPaid;
    public double TotalPurchaseOrder;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }

        // Keys are read in field order and the first missing or non-numeric one throws: fields
        // before it hold their new values, fields after it keep their old ones (0 on a fresh
        // object), and the response is flagged as a service error.
        try {
            TaximeterStartKm = json.getDouble("TaximeterStartKm");
            TaximeterEndKm = json.getDouble("TaximeterEndKm");
            TotalDistanceTravelled = json.getDouble("TotalDistanceTravelled");
            TakenDistanceTravelled = json.getDouble("TakenDistanceTravelled");
            DoneJobsCount = json.getInt("DoneJobsCount");
            DispatchedJobsCount = json.getInt("DispatchedJobsCount");
            StreetPickupCount = json.getInt("StreetPickupCount");
            AuctionCount = json.getInt("AuctionCount");
            RefusedJobCount = json.getInt("RefusedJobCount");
            CancelledJobCount = json.getInt("CancelledJobCount");
            LateJobsCount = json.getInt("LateJobsCount");
            PurchaseOrderCount = json.getInt("PurchaseOrderCount");
            MaxSpeed = json.getDouble("MaxSpeed");
            TotalPaid = json.getDouble("TotalPaid");
            TotalPurchaseOrder = json.getDouble("TotalPurchaseOrder");
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
