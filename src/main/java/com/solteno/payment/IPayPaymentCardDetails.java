/*
 * Fetches the selected card from the IPay service and caches its number, its type and a selected
 * flag in the "IPayPaymentDetails" preferences. getSelectedIPayCard posts a start callback to the
 * main thread, then does the HTTP GET and the JSON parsing on a new thread. It then posts the
 * result callback, which always runs after the start callback.
 */
package com.solteno.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IPayPaymentCardDetails {

    private static final String TAG = "IPayPaymentCardDetails";

    private IPayPaymentCardDetailsInterface callback;
    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public IPayPaymentCardDetails(IPayPaymentCardDetailsInterface callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public void getSelectedIPayCard() {
        mainHandler.post(callback::onIPayGetPaymentCardDetailsStart);

        new Thread(() -> {
            try {
                String url = new IPayURLGenerator().getServiceUrl(context, IPayURLGenerator.ServiceURLType.IPayPaymentCardDetails);
                JSONObject json = new JSONObject(get(url));

                String cardNumber = json.getString("cardNumber");
                String cardType = json.getString("cardType");

                SharedPreferences.Editor edit = context.getSharedPreferences("IPayPaymentDetails", Context.MODE_PRIVATE).edit();
                // The flag is true only for a non-empty card number, so an empty cardNumber is
                // stored with the flag false.
                edit.putBoolean("iPayCardSelected", cardNumber.length() > 0);
                edit.putString("iPaySelectedCardNumber", cardNumber);
                edit.putString("iPaySelectedCardType", cardType);
                edit.apply();
            } catch (Exception e) {
                Log.e(TAG, "getSelectedIPayCard failed", e);
            }

            // Posted whether or not the fetch worked, so the listener learns the outcome only by
            // reading the preferences.
            mainHandler.post(callback::onIPayGetPaymentCardDetailsResult);
        }).start();
    }

    private String get(String serviceUrl) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(serviceUrl).openConnection();
        // Each timeout is 5000 ms, and they limit the connect and each read separately.
        urlConnection.setReadTimeout(5000);
        urlConnection.setConnectTimeout(5000);
        try (InputStream inputStream = urlConnection.getInputStream();
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString("UTF-8");
        } finally {
            urlConnection.disconnect();
        }
    }
}
