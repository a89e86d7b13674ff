/*
 * Base activity that tracks internet reachability and can hide the navigation bar. onCreate takes
 * a first reading into mConnected. While the activity is resumed, a receiver re-checks on each
 * connectivity broadcast and calls the overridable onConnectivityChanged only when the value
 * flips. The ActionMode callbacks all return false, so no action mode starts.
 */
package com.solteno.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solteno.ConnectionDetector;
import com.solteno.util.AppSettings;

/**
 * Base of the app's screens: follows the network state and hides the system UI.
 */
public class ActivityConnected extends AppCompatActivity implements ActionMode.Callback {
    private static final String TAG = "ActivityConnected";
    private static final long HIDE_SYSTEM_UI_DELAY = 300;

    /**
     * Last known reachability, readable by subclasses and compared against each new reading to
     * suppress repeated notifications.
     */
    protected boolean mConnected;

    private final Handler hideSystemUIHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideSystemUIRunnable = this::hideSystemUI;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are ignored, and the state is read fresh from
            // ConnectionDetector each time.
            boolean connected = new ConnectionDetector(context).isConnectingToInternet();
            if (connected != mConnected) {
                mConnected = connected;
                onConnectivityChanged(connected);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnected = new ConnectionDetector(this).isConnectingToInternet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the calls balanced. Unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
        // Drops a pending hide so it cannot run after the activity has left the foreground.
        hideSystemUIHandler.removeCallbacks(hideSystemUIRunnable);
    }

    protected void onConnectivityChanged(boolean connected) {
        Log.d(TAG, "onConnectivityChanged: " + connected);
    }

    public void hideSystemUIWithDelay() {
        // Removing the pending hide first collapses rapid calls into a single hide, 300 ms after
        // the last call.
        hideSystemUIHandler.removeCallbacks(hideSystemUIRunnable);
        hideSystemUIHandler.postDelayed(hideSystemUIRunnable, HIDE_SYSTEM_UI_DELAY);
    }

    private void hideSystemUI() {
        // When AppSettings.getShowNavigationBar() is true, the window's flags are left untouched.
        if (AppSettings.getShowNavigationBar()) {
            return;
        }
        View decorView = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Writes the flags only when they differ from the current visibility.
        if (decorView.getSystemUiVisibility() != flags) {
            decorView.setSystemUiVisibility(flags);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
