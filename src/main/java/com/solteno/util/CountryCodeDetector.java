/*
 * Reports the device's country code to a callback twice. The first report comes from the default
 * locale, synchronously inside the constructor. The second comes from a JSON lookup over HTTP on a
 * separate thread. The second call runs on that worker thread, and it doesn't happen at all when
 * the request or parsing fails.
 */
package com.solteno.util;

import java.net.Proxy;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class CountryCodeDetector {
    private CountryCodeDetectorInterface _callback;
    private String countryCode;

    public CountryCodeDetector(CountryCodeDetectorInterface callback) {
        _callback = callback;

        // Called before the thread starts, so the caller gets a value at once, for example "US"
        // for an en_US locale.
        countryCode = Locale.getDefault().getCountry(); // default
        _callback.countryCodeDetected(countryCode);

        Thread ccdThread = new Thread() {
            @Override
            public void run() {
                getCountryCode();
            }
        };
        // The random suffix gives each detector thread a distinct name.
        ccdThread.setName("CountryCodeDetector-" + UUID.randomUUID());
        ccdThread.start();
    }

    private void getCountryCode() {
        StringBuilder result = new StringBuilder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // BODY logging writes the full request and response to the log. The client uses 30-second
        // timeouts and connects directly, ignoring any system proxy.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logging)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        Request request = new Request.Builder()
                .url("http://api.ipstack.com/check?access_key=YOUR_IPSTACK_ACCESS_KEY&output=json&fields=country_code")
                .build();

        try {
            Response response = client.newCall(request).execute();

            // A non-200 reply or a missing body leaves result empty, and parsing "" throws
            // JSONException into the catch, so no second callback is made.
            if (response.code() == 200 && response.body() != null) {
                result.append(response.body().string());
            }
            response.close();

            JSONObject location = new JSONObject(result.toString());

            // Keeps the locale-based code when the reply has no country_code field.
            countryCode = location.optString("country_code", countryCode);
            _callback.countryCodeDetected(countryCode);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public interface CountryCodeDetectorInterface {
        void countryCodeDetected(String countryCode);
    }
}
