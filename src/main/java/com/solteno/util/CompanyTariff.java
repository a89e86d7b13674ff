/*
 * Holds one company's tariff values, read from a JSON object in which all four keys must be
 * present.
 */
package com.solteno.util;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyTariff {
    private static final String mIdCompanyTag = "IdCompany";
    private static final String mPriceKmTag = "PriceKm";
    private static final String mStartFeeTag = "StartFee";
    private static final String mWaitTimeHourTag = "WaitTimeHour";

    public int IdCompany;
    public double PriceKm;
    public double StartFee;
    public double WaitTimeHour;

    /**
     * getInt and getDouble throw JSONException on a missing key or an unconvertible value, so a
     * half-filled tariff is never built.
     */
    public CompanyTariff(JSONObject json) throws JSONException {
        IdCompany = json.getInt(mIdCompanyTag);
        PriceKm = json.getDouble(mPriceKmTag);
        StartFee = json.getDouble(mStartFeeTag);
        WaitTimeHour = json.getDouble(mWaitTimeHourTag);
    }
}
