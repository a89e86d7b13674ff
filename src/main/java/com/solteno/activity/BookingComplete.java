/*
 * Confirms a finished booking and closes itself after 10 seconds unless the user opens a share
 * link first. onCreate takes the customer position from the intent extras, stores it in Settings,
 * records a booked status through DatabaseHandler, and sets a result intent for MainActivity that
 * carries the position and flags. The share buttons are shown or removed by string and boolean
 * resources. A static handler, runnable and bookingClosed flag are shared by all instances: any
 * share button cancels the pending close, and onDestroy cancels it and saves the model state.
 */
package com.solteno.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.solteno.Booking;
import com.solteno.DatabaseHandler;
import com.solteno.MainActivity;
import com.solteno.Settings;
import com.solteno.model.Model;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.net.URLEncoder;

public class BookingComplete extends ActivityConnected {

	private double customerLat;
	private double customerLon;
	private String customerPosition;
	private boolean loginBool;
	
	/**
	 * Static, so these belong to the class rather than to one screen. cancelHandler and onDestroy
	 * act on whatever was posted last.
	 */
	private static Handler handler;
	private static Runnable runnable;
	
	/**
	 * Reset to false in onCreate and set to true when the screen closes, so a timer tick that
	 * arrives afterwards does not call finish again.
	 */
	private static boolean bookingClosed;

	@Override
	protected void onResume() {
		super.onResume();

		if (handler == null) {
			handler = new Handler();
			runnable = () -> {
				if (!bookingClosed) {
					onBookCompleteClick(null);
				}
			};

			handler.postDelayed(runnable, 10000);
		}
	}

	@Override
	protected void onDestroy() {
		// The callback is removed before runnable is nulled, because cancelHandler skips removal
		// when runnable is null.
		cancelHandler();
		runnable = null;
		Model.saveModelState(getApplicationContext());
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_book_complete);

		Intent callingIntent = getIntent();

		// The static flag may still be true from an earlier instance, so it is cleared before the
		// timer is armed.
		bookingClosed = false;
		
		// getExtras() must not be null here, so callers have to pass extras. A missing key yields
		// 0, false or null.
		customerLat = callingIntent.getExtras().getDouble("latitude");
		customerLon = callingIntent.getExtras().getDouble("longitude");
		customerPosition = callingIntent.getExtras().getString("location");
		loginBool  = callingIntent.getExtras().getBoolean("loginactive");
		
		MainActivity.mapHasMoved = true;
		
		ImageButton btnShareFB = findViewById(R.id.btnShareFB);
		ImageButton btnShareGP = findViewById(R.id.btnShareGP);
		ImageButton btnShareTW = findViewById(R.id.btnShareTW);
		ImageButton btnShareTA = findViewById(R.id.btnShareTA);

		// When the sharing string is "false", all four buttons become INVISIBLE and keep their
		// space. Otherwise each button is removed with GONE when its own boolean flag is off.
		if(getString(R.string.enable_sharing).equals("false")) {
			btnShareFB.setVisibility(View.INVISIBLE);
			btnShareGP.setVisibility(View.INVISIBLE);
			btnShareTW.setVisibility(View.INVISIBLE);
			btnShareTA.setVisibility(View.INVISIBLE);
		} else {
			if(!getResources().getBoolean(R.bool.enable_share_fb))
				btnShareFB.setVisibility(View.GONE);
			if(!getResources().getBoolean(R.bool.enable_share_gp))
				btnShareGP.setVisibility(View.GONE);
			if(!getResources().getBoolean(R.bool.enable_share_tw))
				btnShareTW.setVisibility(View.GONE);
			if(!getResources().getBoolean(R.bool.enable_share_ta))
				btnShareTA.setVisibility(View.GONE);
		}
		for (ImageButton share : new ImageButton[] {btnShareFB, btnShareGP, btnShareTW, btnShareTA})
			((View) share.getParent()).setVisibility(share.getVisibility()); // the word under a share button goes with it

		btnShareFB.setOnClickListener(v -> {
			// Cancels the auto-close so the confirmation is still there when the user comes back
			// from the browser.
			cancelHandler();
			String baseUrl = "http://www.facebook.com/sharer/sharer.php?u=";
			String url = getString(R.string.share_url);
			// Only the title is URL-encoded, and the share link is appended as it is.
			String urlEnc = url + "&title=" + urlEncode(getString(R.string.share_name));
			openUrlInBrowser(baseUrl + urlEnc);
		});
		
		btnShareGP.setOnClickListener(v -> {
			cancelHandler();
			String baseUrl = "https://plus.google.com/share?url=";
			String url = getString(R.string.share_url);
			openUrlInBrowser(baseUrl + url);
		});
		
		btnShareTW.setOnClickListener(v -> {
			cancelHandler();
			String baseUrl = "http://twitter.com/intent/tweet?status=";
			String url = getString(R.string.share_url);
			String urlText = urlEncode(getString(R.string.share_name));
			// The encoded text and the link are joined with "+", which reads as a space in a query
			// string.
			String urlEnc = urlText + "+" + url;
			openUrlInBrowser(baseUrl + urlEnc);
		});

		btnShareTA.setOnClickListener(v -> {
			cancelHandler();
			openUrlInBrowser(getResources().getString(R.string.trip_advisor_url));
		});

		Settings settings = Settings.getInstance(this);
		settings.setLat(Double.toString(customerLat));
		settings.setLon(Double.toString(customerLon));

		Log.d("Booked", "Complete lat: " + customerLat + " lon: " + customerLon);
		
		Intent mainActivity = new Intent(this, MainActivity.class);
		mainActivity.putExtra("completetomain", true);
		mainActivity.putExtra("enableLoginLogout", false);

		mainActivity.putExtra("latitude", customerLat);
		mainActivity.putExtra("longitude", customerLon);
		mainActivity.putExtra("location", customerPosition);
		mainActivity.putExtra("loginactive", loginBool);
		mainActivity.putExtra("bookComplete", true);

		// The result intent carries CLEAR_TOP and is handed back through setResult, so the caller
		// decides what to do with it.
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		DatabaseHandler db = new DatabaseHandler(this);
		Booking bookingStatus = new Booking(settings.getEmail(), settings.getPassword(), "true");
		db.addStatus(bookingStatus);
		
		// The result is set before any finish call, so whichever path closes the screen, the
		// caller gets RESULT_OK and these extras.
		setResult(RESULT_OK, mainActivity);

		boolean enableIPay = AppSettings.getEnablePaymentTypeIPay();
		findViewById(R.id.master_card_promo_book_complete).setVisibility( enableIPay ? View.VISIBLE : View.GONE);

		// Arms the auto-close: after 10000 ms (10 seconds) the runnable calls
		// onBookCompleteClick(null), unless a share button or onDestroy removes it first.
		handler = new Handler();
		runnable = () -> {
			if (!bookingClosed) {
				onBookCompleteClick(null);
			}
		};

		handler.postDelayed(runnable, 10000);
	}

	private void cancelHandler() {
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
	}

	private void openUrlInBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Returns the unencoded text if encoding throws, so the link is still built.
	 */
	private String urlEncode(String name) {
		String urlEnc = name;
		try {
			urlEnc = URLEncoder.encode(name, "UTF-8");
		} catch (Exception e) {
		}
		return urlEnc;
	}

	/**
	 * Public with a View parameter so it can serve as a layout onClick handler. The timer calls it
	 * with null.
	 */
	public void onBookCompleteClick(View v) {
		bookingClosed = true;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back sends the whole task to the background instead of finishing, and any auto-close
		// still pending will fire later.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);
			return true;
		}

		return (super.onKeyDown(keyCode, event));
	}
}
