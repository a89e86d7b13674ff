/*
 * Maps each region that libphonenumber supports to its dialling prefix, such as "DE" to "+49".
 * Regions that share a code, like "US" and "CA", both get "+1".
 */
package com.solteno.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Map;

public class CountryToPhonePrefix {

    public Map<String, String> getAllCodes() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Map<String, String> codes = new HashMap<>();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            codes.put(region, "+" + phoneNumberUtil.getCountryCodeForRegion(region));
        }
        return codes;
    }
}
