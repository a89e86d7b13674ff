/*
 * Wraps the fused location client to deliver device positions to one listener. On construction it
 * builds a balanced-power request and, if fine-location permission is held, asks for the last
 * known fix and starts periodic updates. Both the one-off lookup and the periodic callback pass
 * through pushLocationChange, which caches the fix, copies it into the static GPSCoordinates and
 * then notifies the listener. stopUsingGPS removes the periodic updates; the latitude and
 * longitude getters return the cached values.
 */
package com.solteno;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.solteno.dialogs.HapticDialog;
import com.solteno.permission.Permission;

public class FusedLocationTracker {
	private String TAG = "FusedLocationTracker";
	private final Context mContext;
    private boolean canGetLocation = false;
	/**
	 * Passed to setSmallestDisplacement, so a position less than 5 m from the previous one is not
	 * delivered.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 meters
	/**
	 * Used as the interval, the fastest interval and the max wait, so updates come about every 10
	 * seconds and are not batched past that.
	 */
	private static final long MIN_TIME_BW_UPDATES = 10000; // 10 seconds
	private FusedLocationProviderClient mFusedLocationClient;
	private FusedLocationTrackerInterface listener;
	private OnSuccessListener<Location> mSuccessListener;
	private LocationCallback mLocationCallback;
	private LocationRequest mLocationRequest;
	private Permission permission;
	private View backgroundView;
	HapticDialog hapticDialog;
	
	/**
	 * The latest non-null fix; it stays null until the first one arrives.
	 */
	Location location;
	private double latitude;
	private double longitude;
	
	public interface FusedLocationTrackerInterface {
		void onLocationReceived(Location location);
	}

	public FusedLocationTracker(Context context, FusedLocationTrackerInterface listener, View backgroundView) {
		Log.i(TAG, "FusedLocationTracker constructor");
		// The context is cast to Activity, so the caller must pass an Activity or construction
		// fails.
		hapticDialog = new HapticDialog((Activity)context);
		mContext = context;
		permission = new Permission(mContext);
		this.backgroundView = backgroundView;
		this.listener = listener;
		// The one-off lookup and the periodic callback share pushLocationChange, so both update
		// the same cached state.
		mSuccessListener = location -> pushLocationChange(location);

		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				// One result can carry several locations; each is pushed in order, so the cache
				// ends on the last one.
				for (Location location : locationResult.getLocations()) {
					pushLocationChange(location);
				}
			}
		};
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
		mLocationRequest.setFastestInterval(MIN_TIME_BW_UPDATES);
		mLocationRequest.setMaxWaitTime(MIN_TIME_BW_UPDATES);
		mLocationRequest.setSmallestDisplacement(MIN_DISTANCE_CHANGE_FOR_UPDATES);
		// Runs at construction, so updates start at once when permission is already granted;
		// otherwise getLocation must be called again after the grant.
		getLocation();
	}

	public LocationRequest getLocationRequest() {
		return mLocationRequest;
	}
	
	public Location getLocation() {
        try {
			// The client is set before the permission check, so getLastKnownLocation and
			// stopUsingGPS can use it even when permission was missing.
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
			if(permission.checkFineLocationPermission()) {
				mFusedLocationClient.getLastLocation().addOnSuccessListener(mSuccessListener);
				startLocationUpdates();
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        // The lookup above completes later, so this returns the fix cached before the call, which
        // may still be null.
        return location;
    }

    /**
     * Passes the result only to the given callback, not through pushLocationChange, so the cache
     * and GPSCoordinates are left unchanged. It does nothing without permission or before
     * getLocation has created the client.
     */
    public void getLastKnownLocation(FusedLocationTrackerInterface flti) {
		if(permission.checkFineLocationPermission()) {
			if(mFusedLocationClient != null) {
				mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> flti.onLocationReceived(location));
			}
		}
	}

	private void pushLocationChange(Location location) {
		// A null fix is dropped, so the cached coordinates and GPSCoordinates keep their previous
		// values.
		if (location != null) {
			this.location = location;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			Log.i(TAG, "pushLocationChange: " + latitude + ", " + longitude);
			GPSCoordinates.setGpsLat(latitude);
			GPSCoordinates.setGpsLon(longitude);
			// The time stored is when the device received the fix, not the fix's own timestamp.
			GPSCoordinates.setGpsTime(System.currentTimeMillis());
			listener.onLocationReceived(location);
		}
	}

    public void stopUsingGPS(){
        if(mFusedLocationClient != null){
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
			canGetLocation = false;
        }        
    }

	@SuppressLint("MissingPermission")
	private void startLocationUpdates() {
		if(mFusedLocationClient != null && permission.checkFineLocationPermission()) {
			// Looper.myLooper() is the calling thread's looper, so callbacks are delivered on
			// whichever thread called getLocation.
			mFusedLocationClient.requestLocationUpdates(mLocationRequest,
					mLocationCallback,
					Looper.myLooper());
			canGetLocation = true;
		}
	}

	/**
     * Function to get latitude
     * */
    public double getLatitude() {
        // Falls back to the stored value, which is 0.0 until the first fix.
        if(location != null) {
            latitude = location.getLatitude();
        }
         
        // return latitude
        return latitude;
    }
     
    /**
     * Function to get longitude
     * */
    public double getLongitude() {
        if(location != null) {
            longitude = location.getLongitude();
        }
         
        // return longitude
        return longitude;
    }

}
