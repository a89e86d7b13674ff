/*
 * Parses a login reply into status, user id and name fields, and replaces MainActivity's static
 * category lists when the reply carries both.
 */
package com.solteno.responses;

import com.solteno.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResponse extends TaxiMessageResponse {
    private int loginStatus;
    private int idAppUser;
    private String name = "";
    private String surname = "";
    private String phone = "";

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // The base call has already recorded RESPONSE_SERVICE_ERROR for a null reply. Returning
        // here keeps status 0 and the empty strings.
        if (json == null) {
            return;
        }
        loginStatus = json.optInt("LoginStatus", 0);
        idAppUser = json.optInt("IdAppUser", 0);
        name = json.optString("Name", "");
        surname = json.optString("Surname", "");
        phone = json.optString("Phone", "");
        // Both keys must be present. If either is missing, both static lists keep their previous
        // values.
        if (json.has("DriverCategories") && json.has("VehicleCategories")) {
            MainActivity.driverCategories = toList(json.optJSONArray("DriverCategories"));
            MainActivity.vehicleCategories = toList(json.optJSONArray("VehicleCategories"));
        }
    }

    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        // A value that is not an array gives null from optJSONArray, so the list comes back empty;
        // ["A","B"] gives [A, B].
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public int getIdAppUser() {
        return idAppUser;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getPhone() {
        return phone;
    }
}
