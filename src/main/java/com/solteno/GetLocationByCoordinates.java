package com.solteno;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.solteno.requests.GetNearestAddress;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetNearestAddressResponseArray;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationByCoordinates implements SendMessageTask.OnTaxiServiceResponseListener {
	private static String TAG = "GetLocationByCoords";
	private IGetLocationByCoordinates callback;
	private final Context context;
	private String cityName;
	private List<Address> addresses;
	private double latitude;
	private double longitude;
	private SendMessageTask.OnTaxiServiceEkstraListener mEkstraListener;

	public GetLocationByCoordinates(Context context, SendMessageTask.OnTaxiServiceEkstraListener listener, IGetLocationByCoordinates callback) {
		this.context = context;
		this.mEkstraListener = listener;
		this.callback = callback;
	}


	/**
	 * Returns null when Android search is off. Throws when the geocoder gives no address, or gives
	 * a feature name that is empty or only repeats the street.
	 */
	private String androidAddress(Location location) throws Exception {
		// get address via information provided by android system
		if(!AppSettings.getUseAndroidSearch()) return null;
		cityName = null;
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		addresses = geocoder.getFromLocation(location.getLatitude(),
				location.getLongitude(), 1); // at most one result
		if (addresses.size() > 0) {
			String featureName = addresses.get(0).getFeatureName();
			String street = addresses.get(0).getThoroughfare();
			String zip = addresses.get(0).getPostalCode();
			String city = addresses.get(0).getLocality();
			if (featureName != null && street != null && !featureName.isEmpty() && !street.isEmpty() && !featureName.equalsIgnoreCase(street)) {
				Log.d(TAG, "GetLocationByCoordinates: Geocoder");
				// A purely numeric street gives only the feature name. Otherwise street "Main St",
				// feature "12", zip "10000", city "Town" gives "Main St 12, 10000 Town".
				if (!featureName.equalsIgnoreCase(street) && !tryParse(street)) {
					cityName = street + " " + featureName + ", " + zip + " " + city;
				} else {
					cityName = featureName + ", " + zip + " " + city;
				}
			} else {
				throw new Exception("Geocoder not specific enough");
			}
		} else {
			throw new Exception("Geocoder returned no addresses");
		}
		return cityName;
	}

	/**
	 * Any network or JSON error is caught and yields null. A non-OK status or no usable address
	 * falls back to the Android geocoder or to the localized no-address text.
	 */
	private String reverseGeocodeUsingGoogleMap(Location location) {
		String url = "";
		try {
			Log.d(TAG, "GetLocationByCoordinates: GoogleMaps");
			url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
					+ location.getLatitude() + "," + location.getLongitude()
					+ "&sensor=false";

			URL urls = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
			conn.disconnect();
			String json = sb.toString();
			JSONObject jObj = new JSONObject(json);

			String status = jObj.getString("status");
			if ("OK".equalsIgnoreCase(status)) {
				JSONArray results = (JSONArray) jObj.get("results");
				// Only the first result is read; an empty array throws and ends in null.
				JSONObject r = results.getJSONObject(0);
				if (r.has("formatted_address")) {
					if (r.has("types")
							&& (r.getString("types").contains("street_address") || r
									.getString("types").contains("route"))) {
						cityName = r.getString("formatted_address");
						// Drops the last comma part, e.g. "Main St 12, Town, Country" gives "Main
						// St 12, Town"; a value with no comma throws and yields null.
						cityName = cityName.substring(0, cityName.lastIndexOf(","));
					}
				}
				if(cityName != null && !cityName.isEmpty()) return cityName;
				else {
					if(!AppSettings.getUseAndroidSearch()) {
						cityName = context.getResources().getString(R.string.no_address_found);
						return cityName;
					} else {
						return androidAddress(location);
					}
				}
			} else if(!AppSettings.getUseAndroidSearch()) {
				cityName = context.getResources().getString(R.string.no_address_found);
				return cityName;
			} else {
				return androidAddress(location);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	private boolean tryParse(String string) {
		try {
			// True only for whole numbers within int range, so "12a" or a value beyond int range
			// counts as not numeric.
			Integer.parseInt(string);
			return true;
		}catch(NumberFormatException e) {
			return false;
		}
	}

	public void getLocationByCoordinate(Location location) {
		// A new task is created per call; the answer comes back through onResponse.
		SendMessageTask task = new SendMessageTask(this, mEkstraListener, context);
		GetNearestAddress getnearestaddress = new GetNearestAddress();
		getnearestaddress.setLat(location.getLatitude());
		getnearestaddress.setLon(location.getLongitude());
		// Runs on the thread pool rather than the default serial executor, so it does not queue
		// behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getnearestaddress);
	}

	@Override
	public void onResponse(TaxiMessage requestMessage, TaxiMessageResponse responseMessage) {
		Log.d(TAG, "getLocationByCoordinate onPostExecute()");
		try {
			// The callback gets exactly one of onLocationFound or onNoLocation. A response of
			// another type, or missing lat/lon arrays, throws and ends in onNoLocation.
			if(responseMessage != null
					&& ((GetNearestAddressResponseArray)responseMessage).getStreet() != null
					&& ((GetNearestAddressResponseArray)responseMessage).getStreet().length > 0) {
				// Only the first entry is used; street, lat and lon are read at the same index.
				cityName = ((GetNearestAddressResponseArray)responseMessage).getStreet()[0];
				latitude = ((GetNearestAddressResponseArray)responseMessage).getLat()[0];
				longitude = ((GetNearestAddressResponseArray)responseMessage).getLon()[0];
				if(cityName != null && !cityName.isEmpty())
					callback.onLocationFound(cityName, latitude, longitude);
				else
					callback.onNoLocation();
			} else
				callback.onNoLocation();
		} catch (Exception e) {
			e.printStackTrace();
			callback.onNoLocation();
		}

	}
}
