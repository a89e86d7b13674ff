/*
 * Lets the user look up an address and returns the chosen one to the caller as extras on a result
 * intent. Typing in the search view is debounced on the main thread, then sent as a
 * GetNearestAddressByName request through SendMessageTask, whose reply arrives in onResponse. When
 * that reply has no streets and Google search is on in AppSettings, PlacesTaskGoogle fetches
 * Places autocomplete JSON and ParserTask turns it into the suggestion list instead. The counters
 * sentSearchRequest and thisRequest are shared by these paths so replies to superseded searches
 * are dropped. Picking a suggestion sets the result and finishes the activity.
 */
package com.solteno.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.ConnectionDetector;
import com.solteno.MainActivity;
import com.solteno.PlaceJSONParser;
import com.solteno.SendMessageTask;
import com.solteno.dialogs.HapticDialog;
import com.solteno.itemadapter.AddressSuggestionArrayAdapter;
import com.solteno.requests.GetNearestAddressByName;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetNearestAddressByNameResponseArray;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SearchActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

	/**
	 * Copied from the "maintosearch" extra; some result intents carry it on as the "loginactive"
	 * extra.
	 */
	private Boolean loginBoolForSearch;
	/**
	 * When true, picking a suggestion writes extras into the launching intent itself and returns
	 * it; otherwise a fresh intent addressed to MainActivity is returned.
	 */
	private Boolean is_destination_address;

	SearchView searchView;
	RecyclerView recyclerView;
	LinearLayout llSearchActivityLayout;
	/**
	 * Main-thread handler plus the one pending search below; executeAutocomplete removes the
	 * pending runnable before posting a new one, so only the last change within 300 ms sends a
	 * request.
	 */
	private Handler autocompleteHandler;
	private Runnable autocompleteRunnable;
	ProgressBar progressBar;

	/**
	 * Counts searches actually sent; bumped only when the debounced runnable fires while a
	 * connection is available.
	 */
	int sentSearchRequest = 0;
	/**
	 * Counts server replies received; onResponse shows a reply only when this count equals
	 * sentSearchRequest. Starts at 0, the value sentSearchRequest has at field initialization.
	 */
	int thisRequest = sentSearchRequest;

	private static final String TAG = "SearchActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must be non-null, so the launching intent has to carry extras; a missing
		// boolean key reads as false.
		loginBoolForSearch = getIntent().getExtras().getBoolean("maintosearch");
		is_destination_address = getIntent().getExtras().getBoolean("is_destination_address");

		setContentView(R.layout.activity_search);

		Toolbar toolbar = findViewById(R.id.toolbar);
		CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
		customActionBar.build(true);

		llSearchActivityLayout = findViewById(R.id.llSearchActivityLayout);
		// Runs hideSystemUIWithDelay on every global layout pass of the root layout, so it runs
		// again after each layout change.
		llSearchActivityLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

		searchView = findViewById(R.id.searchview);

		recyclerView = findViewById(R.id.listView1);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
		recyclerView.addItemDecoration(mDividerItemDecoration);

		progressBar = findViewById(R.id.progressBar);
		autocompleteHandler = new android.os.Handler(Looper.getMainLooper());

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				executeAutocomplete(query, true);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				executeAutocomplete(query, true);
				return true;
			}

		});

		// Clicking expands the search field; callOnClick below triggers this once at startup so
		// the field opens without a tap.
		searchView.setOnClickListener(view -> searchView.onActionViewExpanded());

		searchView.callOnClick();

		// Set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		if (searchManager != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		}

		// Passing false skips the five-character minimum, so an empty-string search is sent once
		// on open to fill the list before the user types.
		executeAutocomplete("", false);
	}

	/**
	 * Each call replaces any pending search and schedules a new one 300 ms later on the main
	 * thread. Example: typing "Main St" quickly posts a runnable on each change from the fifth
	 * character on, but each removes the previous one, so one request for "Main St" goes out.
	 * Submit and text change both pass true, so submitting a short query sends nothing.
	 */
	private void executeAutocomplete(final String query, final boolean text_changed) {
		// Typed queries shorter than 5 characters are not searched
		if ((query.length() < 5) && text_changed) {
			return;
		}

		autocompleteHandler.removeCallbacks(autocompleteRunnable);
		autocompleteRunnable = () -> {
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

            if (cd.isConnectingToInternet()) {
				// Incremented before sending so onResponse can match the latest reply and any
				// running PlacesTaskGoogle sees that it is stale.
				sentSearchRequest += 1;
				getAddressByString(query);
            } else {
                // With no connection nothing is sent, the counter is unchanged and the progress
                // bar is not shown.
                showAlertDialog(getResources().getString(R.string.dialog_connectivity_error_title),
                        getResources().getString(R.string.dialog_connectivity_error));
            }
        };

        autocompleteHandler.postDelayed(autocompleteRunnable, 300);
    }

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	/**
	 * Returns the response body as one string with line breaks removed. Any exception while
	 * connecting or reading is caught and an empty string is returned; only a failure while
	 * closing in the finally block reaches the caller as IOException.
	 */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuilder sb = new StringBuilder();

			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iStream != null) {
				iStream.close();
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;

	}


	// Parses the Places autocomplete JSON into suggestions
	private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

		JSONObject jObject;

		// Parsing the data in non-ui thread
		@Override
		protected List<HashMap<String, String>> doInBackground(String... jsonData) {

			// Stays null if the JSON can't be parsed; onPostExecute then passes null to the
			// adapter.
			List<HashMap<String, String>> places = null;
			PlaceJSONParser placeJsonParser = new PlaceJSONParser();
			try {
				jObject = new JSONObject(jsonData[0]);

				places = placeJsonParser.parse(jObject);

			} catch (Exception e) {
				e.printStackTrace();


			}
			return places;
		}

		// Executed after the complete execution of doInBackground() method
		@Override
		protected void onPostExecute(List<HashMap<String, String>> result) {

			// The selection callback ignores the latitude and longitude it is given and
			// forward-geocodes the chosen address text instead.
			AddressSuggestionArrayAdapter adapter = new AddressSuggestionArrayAdapter(getBaseContext(), result, (index, address, latitude, longitude) -> {

				Intent StartIntent = null;
				if (is_destination_address){
					// Reuses the intent that started this activity, so its original extras go back
					// along with the new ones.
					StartIntent = getIntent();
					StartIntent.putExtra("searchterm", address);
					StartIntent.putExtra("showSearchedAddress", true);
					StartIntent.putExtra("dontRefreshAfterScroll", true);
					if (loginBoolForSearch) {
						StartIntent.putExtra("loginactive", true);
					} else {
						StartIntent.putExtra("loginactive", false);
					}
					Geocoder fwdGeocoder = new Geocoder(getBaseContext());
					try {
						// Asks the platform Geocoder for at most one match; if none is found or
						// the lookup throws IOException, the result carries no searchLat/searchLon
						// extras.
						List<Address> fwdAddresses = fwdGeocoder.getFromLocationName(address, 1);
						if (fwdAddresses.size() > 0) {
							double loc_lat = fwdAddresses.get(0).getLatitude();
							double loc_lng = fwdAddresses.get(0).getLongitude();
							StartIntent.putExtra("searchLat", loc_lat);
							StartIntent.putExtra("searchLon", loc_lng);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}else {
					StartIntent = new Intent(getApplicationContext(), MainActivity.class);
					StartIntent.putExtra("searchterm", address);
					StartIntent.putExtra("showSearchedAddress", true);
					StartIntent.putExtra("dontRefreshAfterScroll", true);
					if (loginBoolForSearch) {
						StartIntent.putExtra("loginactive", true);
					} else {
						StartIntent.putExtra("loginactive", false);
					}
					Geocoder fwdGeocoder = new Geocoder(getBaseContext());
					try {
						List<Address> fwdAddresses = fwdGeocoder.getFromLocationName(address, 1);
						if (fwdAddresses.size() > 0) {
							double loc_lat = fwdAddresses.get(0).getLatitude();
							double loc_lng = fwdAddresses.get(0).getLongitude();
							StartIntent.putExtra("searchLat", loc_lat);
							StartIntent.putExtra("searchLon", loc_lng);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// When this activity is embedded in a parent activity, the result is set on the
				// parent so it reaches the caller.
				if (getParent() == null) {
					setResult(Activity.RESULT_OK, StartIntent);
				} else {
					getParent().setResult(Activity.RESULT_OK, StartIntent);
				}
				finish();
			});
			recyclerView.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);
		}
	}


	@Override
	public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
		// Every reply increments the counter, superseded or not. Example: two quick searches make
		// sentSearchRequest 2; the first reply makes thisRequest 1 and is dropped, the second
		// makes it 2 and is shown.
		thisRequest += 1;
		Log.d(TAG, "RESPONSE: thisRequest:" + thisRequest + ", sentSearchRequest: " + sentSearchRequest);
		if (thisRequest != sentSearchRequest){
			return;
		}
		if (response != null) {
			GetNearestAddressByNameResponseArray addresses = (GetNearestAddressByNameResponseArray) response;
			// An empty street list falls back to Google Places with the same search text as the
			// request; the progress bar stays visible until ParserTask replaces the list.
			if (addresses.getStreet().length == 0 && AppSettings.getUseGoogleSearch()) {

				new PlacesTaskGoogle().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((GetNearestAddressByName) request).getAddress());
				return;
			}
			AddressSuggestionArrayAdapter adapter = new AddressSuggestionArrayAdapter(getBaseContext(), addresses, (index, address, latitude, longitude) -> {
				Intent StartIntent = null;

				if (is_destination_address){
					StartIntent = getIntent();
					StartIntent.putExtra("searchterm", address);
					// Coordinates arrive as strings; Double.parseDouble throws
					// NumberFormatException on a non-numeric value.
					StartIntent.putExtra("searchLat", Double.parseDouble(latitude));
					StartIntent.putExtra("searchLon", Double.parseDouble(longitude));
					StartIntent.putExtra("showSearchedAddress", true);
					StartIntent.putExtra("dontRefreshAfterScroll", true);
					if (getParent() == null) {
						setResult(Activity.RESULT_OK, StartIntent);
					} else {
						getParent().setResult(Activity.RESULT_OK, StartIntent);
					}
					finish();
				}else {
					// This branch always adds loginactive and sets the result on this activity,
					// without the parent check used in the branch above.
					StartIntent = new Intent(getApplicationContext(), MainActivity.class);
					StartIntent.putExtra("searchterm", address);
					StartIntent.putExtra("searchLat", Double.parseDouble(latitude));
					StartIntent.putExtra("searchLon", Double.parseDouble(longitude));
					StartIntent.putExtra("showSearchedAddress", true);
					StartIntent.putExtra("dontRefreshAfterScroll", true);
					if (loginBoolForSearch) {
						StartIntent.putExtra("loginactive", true);
					} else {
						StartIntent.putExtra("loginactive", false);
					}
					setResult(Activity.RESULT_OK, StartIntent);
					finish();
				}

			});
			recyclerView.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);

		}
	}

	/**
	 * Shows the spinner and sends the request on the thread pool with this activity as
	 * SendMessageTask's listener; the reply comes back through onResponse.
	 */
	private void getAddressByString(String address) {
		progressBar.setVisibility(View.VISIBLE);

		SendMessageTask getAddressTask = new SendMessageTask(this, getApplicationContext());
		GetNearestAddressByName request = new GetNearestAddressByName();
		request.setAddress(address);
		getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * Offers a single confirm button whose callback does nothing, so the dialog only informs.
	 */
	public void showAlertDialog(String title, String message) {
		final HapticDialog dialog = new HapticDialog(this);
		dialog.showHapticDialog(title,
				message,
				HapticDialog.HapticDialogButtonType.Confirm,
				(dialogResponse, buttonType, data) -> {
				}
				, HapticDialog.HapticDialogType.DoNothing);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity with whatever result was set earlier, if any; the key event
		// is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBPressed() {
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A search intent delivered to a running instance fills in the query without submitting;
		// setQuery still fires onQueryTextChange, so the usual debounced search runs.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null && !query.equals("")) {
				this.searchView.setQuery(query, false);
			}
		}
	}


	private class PlacesTaskGoogle extends AsyncTask<String, Void, String> {
		/**
		 * Shadows the outer field: captures the sent-search count when this task is created, so
		 * onPostExecute can tell whether a newer search was sent since.
		 */
		int thisRequest = sentSearchRequest;

		@Override
		protected String doInBackground(String... place) {
			// For storing data from web service
			String data = "";
			try {
				Log.d("SearchActivityRevGeo", "SearchActivity: GoogleMaps");
				String key = "key=" + AppSettings.getGoogleMapsApiKey();
				String input = "";

				try {
					// If encoding fails, the input parameter stays empty and the request is still
					// sent.
					input = "input=" + URLEncoder.encode(place[0], "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				String location = "location=" + AppSettings.getDefaultLat() + "," + AppSettings.getDefaultLon();
				String radius = "radius=" + AppSettings.getGoogleSearchRadius();
				// Results are ranked by distance from the default location in AppSettings, bounded
				// to the configured radius by strictbounds, and returned in the device language.
				String rankBy = "&&rankby=distance";

				String parameters = input + rankBy + "&" + location + "&" + radius;
				String language = "&language=" + Locale.getDefault().getLanguage();
				String strictbounds = "&strictbounds";

				parameters += language + strictbounds + "&" + key;

				// Building the url to the web service

				String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?" + parameters;

				// The API key is replaced in the URL before logging.
				Log.d(TAG, url.replace(key, "key=<hidden>"));

				// Fetching the data from web service in background
				try {
					data = downloadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return data;
		}

		// Executed after the complete execution of doInBackground() method
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Drops the JSON if a newer search was sent during the download; downloadUrl returns
			// an empty string rather than null on failure, so an empty body still reaches
			// ParserTask.
			if (thisRequest != sentSearchRequest || result == null){
				return;
			}
			// Creating ParserTask
			ParserTask parserTask = new ParserTask();

			// Starting Parsing the JSON string returned by Web Service
			parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}



}
