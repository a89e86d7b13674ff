/*
 * Requests an app user's order history by email and password and parses the reply into a list of
 * AppUserOrderHistoryItem. Because it extends TaxiMessageResponse and also implements TaxiMessage,
 * one object is both request and response. toJson sends the credentials, and the parse methods
 * fill this same instance and return it. OrderHistoryArray is therefore read from the request
 * object after the reply arrives.
 */
package com.solteno.requests;

import com.solteno.AppUserOrderHistoryItem;
import com.solteno.model.RijndaelHelper;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderHistory extends TaxiMessageResponse implements TaxiMessage {

    /**
     * Null until fromJsonArray runs; each such call replaces it with a new list.
     */
    public ArrayList<AppUserOrderHistoryItem> OrderHistoryArray;

    private static final String mType = "GetAppUserHistory";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";

    private String email;
    private String password;

    public String getEmail() {
        return email;
    }
    public GetOrderHistory setEmail(String email) {
        this.email = email;
        return this;
    }
    public String getPassword() {
        return password;
    }
    public GetOrderHistory setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Only the base class handles an object reply; OrderHistoryArray is left as it was.
     */
    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
    }

    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        OrderHistoryArray = new ArrayList<>();

        try
        {
            // An exception on any element ends the loop: items added before it stay in the list,
            // later ones are dropped, and only a stack trace is printed.
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObj = jsonArray.getJSONObject(i);

                AppUserOrderHistoryItem orderHistoryLine = new AppUserOrderHistoryItem();

                // Status and Street are required; if either is missing, getInt or getString throws
                // and the loop ends.
                orderHistoryLine.Status = jsonObj.getInt("Status");
                orderHistoryLine.Street = jsonObj.getString("Street");

                // "/Date(<millis>)/" -> "<millis>"
                String stripped = jsonObj.getString("DispatchAt").replace("/Date(","");
                stripped = stripped.replace(")/","");

                // For example "/Date(1234)/" becomes "1234", which is a Date 1234 ms after the
                // epoch. Any other text left after stripping, such as an offset, makes parseLong
                // throw, which ends the loop.
                Date orderTime = new Date(Long.parseLong(stripped));
                orderHistoryLine.DispatchAt = orderTime;

                // Optional fields fall back to an empty string, or to 0 for Fare.
                orderHistoryLine.UnitCode = jsonObj.optString("UnitCode", "");

                orderHistoryLine.Fare = jsonObj.optDouble("Fare",0D);
                orderHistoryLine.PaymentType = jsonObj.optString("PaymentType", "");
                orderHistoryLine.PaymentCardType = jsonObj.optString("PaymentCardType", "");
                orderHistoryLine.PaymentCardMask = jsonObj.optString("PaymentCardMask", "");


                OrderHistoryArray.add(orderHistoryLine);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Same encryption switch as the order request, but the result is sent without the
        // extra-credentials helper.
        if (AppSettings.getEnableRijndaelEncryption()) {
            json.put(GetOrderHistory.mEmailTag, RijndaelHelper.Encrypt(this.email));
            json.put(GetOrderHistory.mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            json.put(GetOrderHistory.mEmailTag, this.email);
            json.put(GetOrderHistory.mPasswordTag, this.password);
        }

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

    /**
     * loggedIn is ignored; the command name is fixed.
     */
    @Override
    public String getType(boolean loggedIn) {
        return GetOrderHistory.mType;
    }
}
