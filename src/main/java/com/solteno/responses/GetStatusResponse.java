/*
 * Parses a ride-status reply from a JSON object into fields that callers read through getters.
 * fromJson first lets the parent class parse the common result. It then requires seven keys and
 * reads them strictly, and reads the optional keys leniently, each one on its own. The response
 * code is downgraded to RESPONSE_SERVICE_ERROR when the parent's result is not OK, when a required
 * key is missing, or when a strict read throws. A non-zero IdTarget is also copied into the static
 * MainActivity.idTarget, so parsing changes shared state outside this object.
 */
package com.solteno.responses;

import android.location.Location;
import android.util.SparseArray;

import com.solteno.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStatusResponse extends LoginResponse {
    private static final String mStatusTag = "Status";
    private static final String mUnitIdTag = "UnitId";
    private static final String mUnitLatTag = "UnitLat";
    private static final String mUnitLonTag = "UnitLon";
    private static final String mUnitHeading = "Heading";
    private static final String mDriverNameTag = "DriverName";
    private static final String mCarPlateTag = "CarPlate";
    private static final String mCarModelTag = "CarModel";
    private static final String mArrivalTime = "Eta";
    private static final String mDriverAtLocation = "DriverAtLocation";
    private static final String mMessageList = "MessageList";
    private static final String mIdTarget = "IdTarget";
    private static final String mDriverGsm = "GSM";
    private static final String mCustomerShouldRateTheRideTag = "CustomerShouldRateTheRide";

    /**
     * Compare getStatus() against these values; 6 has no constant here, so a status of 6 from the
     * server matches none of them.
     */
    public static final int STATUS_NO_ORDER = 0;
    public static final int STATUS_SEARCHING_FOR_TAXI = 1;
    public static final int STATUS_DRIVING = 2;
    public static final int STATUS_CUSTOMER_IN_CAR = 3;
    public static final int STATUS_BOOK_COMPLETE = 4;
    public static final int STATUS_NO_CUSTOMER = 5;
    public static final int STATUS_DELETED = 8;
    public static final int STATUS_UNHANDLED = 7;

    /**
     * These optional fields keep their defaults when the key is absent or unreadable: an empty
     * ETA, driver not at location, no messages, a null phone number and no rating prompt.
     */
    private String arrivalTime = "";
    private Boolean driverAtLocation = false;
    private int idTarget = 0;
    /**
     * Keyed by each message's IdSms and holding its SmsMessage text; a repeated IdSms overwrites
     * the earlier text.
     */
    private SparseArray<String> messageList = new SparseArray<>();
    private String driverGsm = null;
    private boolean customerShouldRateTheRide = false;

    private String carModel;
    private String carPlate;
    private String driverName;
    private int status;
    private String unitId;
    private double unitLat;
    private double unitLon;
    private double unitHeading;


    public GetStatusResponse() {
    }

    public int getStatus() {
        return status;
    }

    public String getUnitId() {
        return unitId;
    }

    public double getUnitLat() {
        return unitLat;
    }

    public double getUnitLon() {
        return unitLon;
    }

    public double getUnitHeading() {
        return unitHeading;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getCarPlate() {
        return carPlate;
    }

    public String getCarModel() {
        return carModel;
    }

    /**
     * Each call returns a new Location with an empty provider name that holds only the unit's
     * latitude and longitude; the heading is not copied into it.
     */
    public Location getLatLon() {
        Location l = new Location("");
        l.setLatitude(unitLat);
        l.setLongitude(unitLon);

        return l;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public Boolean getDriverAtLocation() {
        return driverAtLocation;
    }

    public SparseArray<String> getMessageList() {
        return messageList;
    }

    public String getDriverGsm() {
        return driverGsm;
    }

    public boolean getCustomerShouldRateTheRide() {
        return customerShouldRateTheRide;
    }

    @Override
    public void fromJson(JSONObject response) {
        super.fromJson(response);

        // The parent's fromJson sets this.response, and any non-OK result is collapsed into
        // RESPONSE_SERVICE_ERROR before any field here is read, so every field keeps its default.
        if (this.response != RESPONSE_OK) {
            this.response = RESPONSE_SERVICE_ERROR;
            return;
        }

        // CarModel is not required: optString below returns an empty string when it is absent.
        if (!response.has(mStatusTag) || !response.has(mUnitIdTag) || !response.has(mUnitLatTag) ||
                !response.has(mUnitLonTag) || !response.has(mUnitHeading) || !response.has(mDriverNameTag) ||
                !response.has(mCarPlateTag)) {
            this.response = RESPONSE_SERVICE_ERROR;
            return;
        }

        // getInt and getDouble throw JSONException when a value can't be coerced, for example
        // "Status":"abc", and the catch at the end marks the whole response as a service error;
        // fields assigned before the failing read keep their new values.
        try {
            status = response.getInt(mStatusTag);
            unitId = response.getString(mUnitIdTag);
            unitLat = response.getDouble(mUnitLatTag);
            unitLon = response.getDouble(mUnitLonTag);
            unitHeading = response.getDouble(mUnitHeading);
            driverName = response.getString(mDriverNameTag);
            carPlate = response.getString(mCarPlateTag);
            carModel = response.optString(mCarModelTag);
            // Each optional key has its own try, so a bad value is printed and skipped without
            // failing the response.
            if (response.has(mArrivalTime)) {
                try {
                    arrivalTime = response.getString(mArrivalTime);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (response.has(mDriverAtLocation)) {
                try {
                    driverAtLocation = response.getBoolean(mDriverAtLocation);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // If an entry lacks IdSms or SmsMessage, the loop stops at that entry without any
            // trace; entries already put stay in messageList.
            if (response.has(mMessageList)) {
                try {
                    JSONArray messages = response.getJSONArray(mMessageList);
                    for (int i = 0; i < messages.length(); i++) {

                        messageList.put(messages.getJSONObject(i).getInt("IdSms"), messages.getJSONObject(i).getString("SmsMessage"));
                    }
                } catch (Exception ex) {
                }
            }
            if (response.has(mIdTarget)) {
                try {
                    idTarget = response.getInt(mIdTarget);
                    // Zero is treated as no target, so a 0 never overwrites the shared static
                    // value.
                    if (idTarget != 0)
                        MainActivity.idTarget = idTarget;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // driverGsm stays null when the GSM key is absent.
            if (response.has(mDriverGsm)) {
                driverGsm = response.optString(mDriverGsm, null);
            }
            // optBoolean yields true only for a boolean true or the string "true"; a missing key
            // or any other value gives false.
            customerShouldRateTheRide = response.optBoolean(mCustomerShouldRateTheRideTag, false);
        } catch (JSONException e) {
            this.response = RESPONSE_SERVICE_ERROR;
        }
    }
}
