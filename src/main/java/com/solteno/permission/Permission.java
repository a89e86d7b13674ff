/*
 * Checks and requests Android runtime permissions for the context it wraps. Checks compare against
 * PERMISSION_GRANTED. Requests need the context to be an Activity, and their results arrive in
 * that activity's onRequestPermissionsResult with the given request code.
 */
package com.solteno.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permission {

    private static final String TAG = "Permission";
    /**
     * Passed as the request code, so it comes back with the phone-state result.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1339;

    private Context context;

    public Permission(Context context) {
        this.context = context;
    }

    public boolean checkFineLocationPermission() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean checkReadPhoneStatePermission() {
        return isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean checkExternalStoragePermission() {
        return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestPermissionReadPhoneState() {
        requestMultiplePermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
    }

    public void requestMultiplePermissions(String[] permissions, int requestCode) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Posted to the UI thread, so callers may ask for permissions from a background
            // thread.
            activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, permissions, requestCode));
        } else {
            // Without an Activity nothing is requested, and only a warning is logged.
            Log.w(TAG, "cannot request permissions without an activity, request code " + requestCode);
        }
    }

    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                // Returns true as soon as one permission is not granted. An empty array, or one
                // where every permission is granted, gives false.
                return true;
            }
        }
        return false;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
