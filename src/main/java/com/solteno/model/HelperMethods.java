/*
 * Wraps blocking HTTPS POST calls to JSON endpoints on the host held in
 * SendMessageTask.currentConnection, plus two local helpers. Each network method follows the same
 * steps: build a JSON body, send it with 5-second connect and read timeouts, read the whole reply
 * as text, and pull fields from the reply's "d" member. Exceptions are never thrown to the caller.
 * They are logged and turned into a fallback: an empty model object or a sentinel number. Each
 * call blocks the calling thread until the reply arrives or a timeout fires.
 */
package com.solteno.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.util.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HelperMethods {

    /**
     * Asks the server for a tariff, sending returnDefaultTariff unchanged in the body. On any
     * failure (timeout, HTTP error status, bad JSON, missing key) it returns the Tariff created on
     * the first line. That object may be partly filled, because the setters run in order and stop
     * at the first missing field: if "PriceKm" is absent, IdTariff and TariffName are already set.
     */
    public static Tariff getDefaultTariff(Boolean returnDefaultTariff) {
        Tariff newTariff = new Tariff();
        String url = "https://" + SendMessageTask.currentConnection + "/NetCabAppServer.asmx/GetDefaultTariff";

        try {
            URL connectionUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) connectionUrl.openConnection();
            // Both values are in milliseconds. When either expires, a SocketTimeoutException is
            // thrown and caught below.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json; charset=utf-8");

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("returnDefaultTariff", returnDefaultTariff);
            String jsonString = jsonParam.toString();

            // The body must be fully written and closed before getInputStream is called. That call
            // sends the request, and it throws IOException on an HTTP error status, which lands in
            // the catch.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonString);
            writer.flush();
            writer.close();
            os.close();

            // Lines are re-joined with "\n". JSON parsing ignores that whitespace, so the parsed
            // result matches the raw reply.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            urlConnection.disconnect();
            String json = sb.toString();
            JSONObject JSONResponse = new JSONObject(json);

            // getJSONObject throws when "d" is missing or is not an object, so a malformed reply
            // leaves the tariff unfilled.
            JSONObject d = JSONResponse.getJSONObject("d");

            newTariff.setIdTariff(d.getInt("IdTariff"));
            newTariff.setTariffName(d.getString("TariffName"));
            newTariff.setPriceKm(d.getDouble("PriceKm"));
            newTariff.setStartFee(d.getDouble("StartFee"));
            newTariff.setWaitTimeHour(d.getDouble("WaitTimeHour"));
            newTariff.setDefault(d.getBoolean("IsDefault"));
            return newTariff;
        } catch (Exception e) {
            Log.d("err", "getDefaultTariff", e);
        }
        return newTariff;
    }

    /**
     * Coordinates are passed as strings and are not checked here. All four reply values are read
     * before any setter runs. So on failure the returned RouteSummary is the untouched new one,
     * never partly filled.
     */
    public static RouteSummary getRouteSummaryBetweenPoints(String lat1, String lon1, String lat2, String lon2) {
        RouteSummary routeSummary = new RouteSummary();

        String url = "https://" + SendMessageTask.currentConnection + "/NetCabAppServer.asmx/GetRouteSummaryBetweenPoints";

        try {
            URL connectionUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) connectionUrl.openConnection();
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json; charset=utf-8");

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("startLat", lat1);
            jsonParam.put("startLon", lon1);
            jsonParam.put("endLat", lat2);
            jsonParam.put("endLon", lon2);

            String jsonString = jsonParam.toString();

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonString);
            writer.flush();
            writer.close();
            os.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            urlConnection.disconnect();
            String json = sb.toString();
            JSONObject JSONResponse = new JSONObject(json);

            String startPoint = JSONResponse.getJSONObject("d").getString("StartPoint");
            String endPoint = JSONResponse.getJSONObject("d").getString("EndPoint");
            int totalTime = JSONResponse.getJSONObject("d").getInt("TotalTime");
            int totalDistance = JSONResponse.getJSONObject("d").getInt("TotalDistance");

            routeSummary.setStartPoint(startPoint);
            routeSummary.setEndPoint(endPoint);
            routeSummary.setTotalTime(totalTime);
            routeSummary.setTotalDistance(totalDistance);

            return routeSummary;
        } catch (Exception e) {
            // Log the exception
            Log.d("err", "getRouteSummaryBetweenPoints", e);
        }
        return routeSummary;

    }

    /**
     * Sends the user's stored position (SendMessageTask.locationLat and locationLon) and up to
     * five taxi locations, and returns a driving time in whole minutes. It returns -1 when the
     * server reports 0 seconds and 31 when any exception occurs.
     */
    public static int getNearestTaxiTime(final Location[] locations) {
        String url = "https://" + SendMessageTask.currentConnection + "/NetCabAppServer.asmx/GetClosestPointDrivingTime";

        try {

            URL connectionUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) connectionUrl.openConnection();
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json; charset=utf-8");

            JSONObject jsonParam = new JSONObject();

            String startLat = Double.toString(SendMessageTask.locationLat);
            String startLon = Double.toString(SendMessageTask.locationLon);

            // The server always receives all ten keys. Slots with no matching array element are
            // sent blank, and elements past the fifth are ignored.
            String lat1 = "";
            String lon1 = "";
            String lat2 = "";
            String lon2 = "";
            String lat3 = "";
            String lon3 = "";
            String lat4 = "";
            String lon4 = "";
            String lat5 = "";
            String lon5 = "";

            // A null array or a null element throws inside the try, so the method returns 31.
            if (locations.length >= 1) {
                lat1 = Double.toString(locations[0].getLatitude());
                lon1 = Double.toString(locations[0].getLongitude());
            }
            if (locations.length >= 2) {
                lat2 = Double.toString(locations[1].getLatitude());
                lon2 = Double.toString(locations[1].getLongitude());
            }
            if (locations.length >= 3) {
                lat3 = Double.toString(locations[2].getLatitude());
                lon3 = Double.toString(locations[2].getLongitude());
            }
            if (locations.length >= 4) {
                lat4 = Double.toString(locations[3].getLatitude());
                lon4 = Double.toString(locations[3].getLongitude());
            }
            if (locations.length >= 5) {
                lat5 = Double.toString(locations[4].getLatitude());
                lon5 = Double.toString(locations[4].getLongitude());
            }

            jsonParam.put("startLat", startLat);
            jsonParam.put("startLon", startLon);

            jsonParam.put("lat1", lat1);
            jsonParam.put("lon1", lon1);
            jsonParam.put("lat2", lat2);
            jsonParam.put("lon2", lon2);
            jsonParam.put("lat3", lat3);
            jsonParam.put("lon3", lon3);
            jsonParam.put("lat4", lat4);
            jsonParam.put("lon4", lon4);
            jsonParam.put("lat5", lat5);
            jsonParam.put("lon5", lon5);

            String jsonString = jsonParam.toString();

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonString);
            writer.flush();
            writer.close();
            os.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            urlConnection.disconnect();

            String json = sb.toString();
            JSONObject JSONResponse = new JSONObject(json);

            // Here "d" is a plain integer of seconds, not an object. Minutes are integer seconds
            // divided by 60, plus one. For example, 125 s gives 2 + 1 = 3, 120 s also gives 3, and
            // 59 s gives 1.
            int takeTimeSeconds = JSONResponse.getInt("d");
            if (takeTimeSeconds != 0) {
                return (takeTimeSeconds / 60) + 1;
            } else {
                return -1;
            }
        } catch (Exception e) {
            Log.e("err", "getNearestTaxiTime", e);
        }
        // This line is reached only after an exception has been caught.
        return 31;
    }

    /**
     * Changes the given object in place and returns that same object. ekstraIdAppUser is added
     * only when ekstra mode is enabled and the stored id is above zero. Otherwise, or if put
     * throws, the object comes back unchanged.
     */
    public static JSONObject mangleJSONWithEkstraCredentials(JSONObject jsonObject, Context context) {
        if (AppSettings.getEnableEkstraMode()) {
            int ekstraIdAppUser = Settings.getInstance(context).getEkstraIdAppUser();
            if (ekstraIdAppUser > 0) {
                try {
                    jsonObject.put("ekstraIdAppUser", ekstraIdAppUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    public static boolean stringCanBeConvertedToDouble(final String str) {
        // The pattern accepts the textual forms Double.valueOf parses. That covers leading and
        // trailing characters up to 0x20, an optional sign, NaN, Infinity, decimals with an
        // optional exponent, hex floats with a binary p-exponent, and an optional f/F/d/D suffix.
        // For example, " -1.5e3 ", ".5", "0x1p3" and "2f" match, while "1,5", "e3" and "" do not.
        return Pattern.matches("[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)([eE][+-]?(\\p{Digit}+))?)|(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*", str);
    }
}
