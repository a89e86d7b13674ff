/*
 * Builds the URL for an iPay card page: the base address chosen by payment mode and page kind,
 * followed by an HS256-signed JWT. The JWT carries the user's id, first name, last name and an
 * expiry, read from Settings. getServiceUrl stores the context and page kind in fields before
 * generateUrl and getJWTBody read them. Those two methods depend on that order and should only be
 * reached through it.
 */
package com.solteno.payment;

import android.content.Context;
import android.util.Log;

import com.solteno.Settings;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.BuildConfig;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class IPayURLGenerator {

    private static final String TAG = IPayURLGenerator.class.getName();
    private String serviceUrl;

    private Context context;

    private ServiceURLType urlType;

    public enum ServiceURLType {
        IPayActivity,
        IPayPaymentCardDetails
    }


    public String getServiceUrl(Context context, ServiceURLType urlType) {
        this.context = context;
        this.urlType = urlType;
        return generateUrl();

    }

    private String generateUrl() {

        // In the non-universal mode the base URL is fixed. The universal mode adds a merchant
        // username, which is substituted into the template below.
        if (!AppSettings.isIPayPaymentTypeUniversal()) {
            switch (urlType) {
                case IPayActivity:
                    serviceUrl = "https://naxi.omnipay.rs/card-select.php?token=";
                    break;
                case IPayPaymentCardDetails:
                    serviceUrl = "https://naxi.omnipay.rs/user-registration.php?token=";
                    break;
            }
        }

        else {
            switch (urlType) {
                case IPayActivity:
                    serviceUrl = "https://test-api.ipay.rs/card-select.php?merchantUsername={merchantUsername}&token=";
                    break;
                case IPayPaymentCardDetails:
                    serviceUrl = "https://test-api.ipay.rs/user-card-info.php?merchantUsername={merchantUsername}&token=";
                    break;
            }

            serviceUrl = serviceUrl.replace("{merchantUsername}", getMerchantUsername());
        }

        // jjwt's hmacShaKeyFor throws WeakKeyException for keys under 256 bits (32 bytes), and
        // that exception is not caught here. The bytes come from the platform's default charset.
        SecretKey key = Keys.hmacShaKeyFor(getSigningKey().getBytes());
        String body = getJWTBody();

        String jws = Jwts.builder()
                .setPayload(body)
                .signWith(key, SignatureAlgorithm.HS256)
                .compact();

        // The compact JWS uses URL-safe Base64 segments joined by dots, so it is appended after
        // "token=" without escaping.
        return serviceUrl + jws;
    }

    private String getSigningKey() {
        return "IPAY_SIGNING_KEY_PLACEHOLDER_32_BYTES_MINIMUM";
    }

    private String getMerchantUsername() {
        return "IPAY_MERCHANT_USERNAME_PLACEHOLDER";
    }

    private String getJWTBody() {


        JSONObject json = new JSONObject();

        try {
            if (!AppSettings.isIPayPaymentTypeUniversal()) {
                json.put("u_user_id", String.valueOf(Settings.getInstance(context).getIdAppUser()));
                json.put("user_first_name", String.valueOf(Settings.getInstance(context).getName()));
                json.put("user_last_name", String.valueOf(Settings.getInstance(context).getSurname()));
                json.put("u_app_version", BuildConfig.VERSION_CODE);
                // "exp" is in epoch seconds. The non-universal token lives 900 s (15 minutes) and
                // the universal one 1800 s (30 minutes), so a URL built at t = 1000 expires at
                // 1900 or 2800.
                json.put("exp", System.currentTimeMillis() / 1000 + 900);
            } else {
                json.put("userId", String.valueOf(Settings.getInstance(context).getIdAppUser()));
                json.put("userFirstName", String.valueOf(Settings.getInstance(context).getName()));
                json.put("userLastName", String.valueOf(Settings.getInstance(context).getSurname()));
                json.put("exp", System.currentTimeMillis() / 1000 + 1800);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "iPay JWT " + json.toString());

        return json.toString();
    }
}
