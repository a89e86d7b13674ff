/*
 * Shows one driver's shift statistics or active rides in two switchable panes and keeps the shown
 * pane current by polling the server every 15 seconds while the screen is in the foreground.
 * onCreate reads the driver and vehicle from the intent extras, builds viewUpdateHandler and
 * starts a self-reposting poll, and the tab buttons set selectedTabIndex before they fetch. Each
 * poll tick reads selectedTabIndex to choose which request to send. Every request goes through
 * SendMessageTask, which reports back to onResponse, and onResponse fills the list adapter or the
 * statistics labels depending on the response type. onPause and onDestroy use the handler that
 * onCreate builds, so that must exist first.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.itemadapter.ActiveRidesAdapter;
import com.solteno.requests.GetActiveTargetsByDriverRequest;
import com.solteno.requests.GetDriverShiftStatisticRequest;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetActiveTargetsByVehicleResponse;
import com.solteno.responses.GetVehicleShiftStatisticResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.netcab.R;

public class ActivityVehicleDetails extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    private String TAG = "ActivityVehicleDetails";

    /**
     * Filled from the intent extras in onCreate. Without extras they keep 0 and null. _idDriver is
     * the id both requests send, and _vehicleNumber and _driverName fill the header.
     */
    private int _idVehicle;
    private String _driverName;
    private int _vehicleNumber;
    private int _idDriver;

    private ListView lvActiveRides;
    private ScrollView svStatistics;

    /**
     * Built from the first active-rides response and reused afterwards, so later responses only
     * swap its items.
     */
    private ActiveRidesAdapter activeRidesAdapter;

    private Button btnStatistics;
    private Button btnActiveRides;

    /**
     * 0 polls statistics and 1 polls active rides. It starts at 0, so statistics are fetched
     * first. Any other value makes a tick send nothing but still reschedule.
     */
    private int selectedTabIndex;
    private TextView tvDriverName;
    private TextView tvVehicleNumber;

    private TextView tvTaximeterStartKm;
    private TextView tvTaximeterEndKm;
    private TextView tvTaximeterDifferenceKm;
    private TextView tvTotalDistanceTravelled;
    private TextView tvTotalDistanceTravelledFree;
    private TextView tvTotalDistanceTravelledTaken;
    private TextView tvDoneJobs;
    private TextView tvDispatchedJobs;
    private TextView tvStreetPickups;
    private TextView tvAuctions;
    private TextView tvRefusedJobs;
    private TextView tvCancelledJobs;
    private TextView tvMaxSpeed;
    private TextView tvLateJobs;
    private TextView tvTotalPaid;
    private TextView tvPurchaseOrders;
    private TextView tvTotalPurchaseOrder;
    private TextView tvTotal;
    private TextView tvPricePerKmGps;
    private TextView tvPricePerKmTaximeter;

    private Handler viewUpdateHandler;
    /**
     * Checked by every poll tick before it works or reposts, so a tick that is already queued
     * stops the chain once this is false.
     */
    private boolean shouldBeRefreshing = true;
    /**
     * Delay between polls in milliseconds, so 15000 is 15 seconds.
     */
    private int viewUpdateTime = 15000;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shouldBeRefreshing = false;
        // Passing null removes every pending runnable and message on this handler, which cuts the
        // poll chain so no request fires after destruction.
        viewUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        shouldBeRefreshing = false;
        // Stops polling in the background. onResume posts a fresh chain when the screen returns.
        viewUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shouldBeRefreshing = true;

        // The 1 ms delay makes the first refresh run almost immediately on return, and each later
        // tick is spaced by viewUpdateTime.
        viewUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldBeRefreshing) {
                    Log.d(TAG, "refreshing");
                    switch (selectedTabIndex) {
                        case 0:
                            getStatistics();
                            break;
                        case 1:
                            getActiveRides();
                            break;
                    }

                    // Inside the anonymous Runnable, this is the runnable itself, so it re-queues
                    // itself as long as the flag stays true.
                    viewUpdateHandler.postDelayed(this, viewUpdateTime);
                }
            }
        }, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_vehicle_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        new CustomActionBar(this, toolbar).build(true);

        Intent intent = getIntent();
        // Guards against a missing intent or missing extras, in which case the header shows "0"
        // and an empty name.
        if (intent != null && intent.getExtras() != null) {
            _idVehicle = intent.getExtras().getInt("idVehicle");
            _vehicleNumber = intent.getExtras().getInt("vehicleNumber");
            _driverName = intent.getExtras().getString("driverName");
            _idDriver = intent.getExtras().getInt("idDriver");
        }

        lvActiveRides = findViewById(R.id.lvActiveRides);
        svStatistics = findViewById(R.id.svStatistics);

        btnStatistics = findViewById(R.id.btnStatistics);
        btnActiveRides = findViewById(R.id.btnActiveRides);

        tvTaximeterStartKm = findViewById(R.id.tvTaximeterStartKm);
        tvTaximeterEndKm = findViewById(R.id.tvTaximeterEndKm);
        tvTaximeterDifferenceKm = findViewById(R.id.tvTaximeterDifferenceKm);
        tvTotalDistanceTravelled = findViewById(R.id.tvTotalDistanceTravelled);
        tvTotalDistanceTravelledFree = findViewById(R.id.tvTotalDistanceTravelledFree);
        tvTotalDistanceTravelledTaken = findViewById(R.id.tvTotalDistanceTravelledTaken);
        tvDoneJobs = findViewById(R.id.tvDoneJobs);
        tvDispatchedJobs = findViewById(R.id.tvDispatchedJobs);
        tvStreetPickups = findViewById(R.id.tvStreetPickups);
        tvAuctions = findViewById(R.id.tvAuctions);
        tvRefusedJobs = findViewById(R.id.tvRefusedJobs);
        tvCancelledJobs = findViewById(R.id.tvCancelledJobs);
        tvMaxSpeed = findViewById(R.id.tvMaxSpeed);
        tvLateJobs = findViewById(R.id.tvLateJobs);
        tvTotalPaid = findViewById(R.id.tvTotalPaid);
        tvPurchaseOrders = findViewById(R.id.tvPurchaseOrders);
        tvTotalPurchaseOrder = findViewById(R.id.tvTotalPurchaseOrder);
        tvTotal = findViewById(R.id.tvTotal);
        tvPricePerKmGps = findViewById(R.id.tvPricePerKmGps);
        tvPricePerKmTaximeter = findViewById(R.id.tvPricePerKmTaximeter);
        tvVehicleNumber = findViewById(R.id.tvVehicleNumber);
        tvDriverName = findViewById(R.id.tvDriverName);

        // A no-argument Handler binds to the current thread's Looper, here the main thread, so
        // poll ticks can touch views directly.
        viewUpdateHandler = new Handler();
        viewUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldBeRefreshing) {
                    switch (selectedTabIndex) {
                        case 0:
                            getStatistics();
                            break;
                        case 1:
                            getActiveRides();
                            break;
                    }

                    viewUpdateHandler.postDelayed(this, viewUpdateTime);
                }
            }
        }, 1);

        // The index is set before fetching so that later poll ticks keep refreshing the pane the
        // user chose.
        btnActiveRides.setOnClickListener(view -> {
            selectedTabIndex = 1;

            lvActiveRides.setVisibility(View.VISIBLE);
            svStatistics.setVisibility(View.GONE);

            getActiveRides();
        });

        btnStatistics.setOnClickListener(view -> {
            selectedTabIndex = 0;

            lvActiveRides.setVisibility(View.GONE);
            svStatistics.setVisibility(View.VISIBLE);

            getStatistics();
        });

        tvVehicleNumber.setText(String.valueOf(_vehicleNumber));
        tvDriverName.setText(_driverName);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() closes the screen on toolbar Up before the default handling runs.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * A new SendMessageTask is made on each call because an AsyncTask instance can execute only
     * once. If the stored email or password is null or empty, nothing is sent, no onResponse
     * follows, and the list keeps its previous rows.
     */
    private void getActiveRides() {
        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
        GetActiveTargetsByDriverRequest taxiMessage = new GetActiveTargetsByDriverRequest();
        Settings settings = Settings.getInstance(getApplicationContext());

        if (settings.getEmail() != null
                && settings.getEmail().length() > 0
                && settings.getPassword() != null
                && settings.getPassword().length() > 0) {

            taxiMessage.IdDriver = _idDriver;
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taxiMessage);
        }
    }

    /**
     * Uses the same credential guard and one-shot task as getActiveRides. The answer arrives in
     * onResponse and fills the statistics labels.
     */
    private void getStatistics() {
        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
        GetDriverShiftStatisticRequest taxiMessage = new GetDriverShiftStatisticRequest();
        Settings settings = Settings.getInstance(getApplicationContext());

        if (settings.getEmail() != null
                && settings.getEmail().length() > 0
                && settings.getPassword() != null
                && settings.getPassword().length() > 0) {

            taxiMessage.IdDriver = _idDriver;
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taxiMessage);
        }
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        if (response instanceof GetActiveTargetsByVehicleResponse) {
            if (activeRidesAdapter == null) {
                activeRidesAdapter = new ActiveRidesAdapter(ActivityVehicleDetails.this, ((GetActiveTargetsByVehicleResponse) response).ActiveRideList);
            }

            // The adapter is attached on the first response only, and later responses refresh its
            // rows through updateItems.
            if (lvActiveRides.getAdapter() == null) {
                lvActiveRides.setAdapter(activeRidesAdapter);
            }
            else {
                activeRidesAdapter.updateItems(((GetActiveTargetsByVehicleResponse)response).ActiveRideList);
            }
        }
        else if (response instanceof GetVehicleShiftStatisticResponse) {
            GetVehicleShiftStatisticResponse vehicleShiftStatisticResponse = (GetVehicleShiftStatisticResponse)response;
            if (svStatistics != null) {
                tvTaximeterStartKm.setText(String.valueOf(vehicleShiftStatisticResponse.TaximeterStartKm));
                tvTaximeterEndKm.setText(String.valueOf(vehicleShiftStatisticResponse.TaximeterEndKm));
                // The driven distance is end minus start, for example 1350 − 1200 = 150.
                tvTaximeterDifferenceKm.setText(String.valueOf(vehicleShiftStatisticResponse.TaximeterEndKm - vehicleShiftStatisticResponse.TaximeterStartKm));
                tvTotalDistanceTravelled.setText(String.valueOf(vehicleShiftStatisticResponse.TotalDistanceTravelled));
                tvTotalDistanceTravelledTaken.setText(String.valueOf(vehicleShiftStatisticResponse.TakenDistanceTravelled));
                // The free distance is total minus taken, for example 80 − 50 = 30.
                tvTotalDistanceTravelledFree.setText(String.valueOf(vehicleShiftStatisticResponse.TotalDistanceTravelled - vehicleShiftStatisticResponse.TakenDistanceTravelled));
                tvDoneJobs.setText(String.valueOf(vehicleShiftStatisticResponse.DoneJobsCount));
                tvDispatchedJobs.setText(String.valueOf(vehicleShiftStatisticResponse.DispatchedJobsCount));
                tvStreetPickups.setText(String.valueOf(vehicleShiftStatisticResponse.StreetPickupCount));
                tvAuctions.setText(String.valueOf(vehicleShiftStatisticResponse.AuctionCount));
                tvRefusedJobs.setText(String.valueOf(vehicleShiftStatisticResponse.RefusedJobCount));
                tvCancelledJobs.setText(String.valueOf(vehicleShiftStatisticResponse.CancelledJobCount));
                tvMaxSpeed.setText(String.valueOf(vehicleShiftStatisticResponse.MaxSpeed));
                tvLateJobs.setText(String.valueOf(vehicleShiftStatisticResponse.LateJobsCount));
                tvTotalPaid.setText(String.valueOf(vehicleShiftStatisticResponse.TotalPaid));
                tvPurchaseOrders.setText(String.valueOf(vehicleShiftStatisticResponse.PurchaseOrderCount));
                tvTotalPurchaseOrder.setText(String.valueOf(vehicleShiftStatisticResponse.TotalPurchaseOrder));
                // The total shown is paid plus purchase orders, for example 250 + 50 = 300.
                tvTotal.setText(String.valueOf(vehicleShiftStatisticResponse.TotalPaid + vehicleShiftStatisticResponse.TotalPurchaseOrder));
                // This divides the total by the taken GPS distance, for example 300 / 50 = 6. It
                // shows 0 when the taken distance is 0 or less, which avoids dividing by zero.
                tvPricePerKmGps.setText(String.valueOf(vehicleShiftStatisticResponse.TakenDistanceTravelled > 0
                        ? (vehicleShiftStatisticResponse.TotalPaid + vehicleShiftStatisticResponse.TotalPurchaseOrder) / vehicleShiftStatisticResponse.TakenDistanceTravelled : 0));
                // This divides the total by the taximeter distance, for example 300 / (1350 −
                // 1200) = 2. It shows 0 unless end is greater than start.
                tvPricePerKmTaximeter.setText(String.valueOf(vehicleShiftStatisticResponse.TaximeterEndKm > vehicleShiftStatisticResponse.TaximeterStartKm
                        ? (vehicleShiftStatisticResponse.TotalPaid + vehicleShiftStatisticResponse.TotalPurchaseOrder) / (vehicleShiftStatisticResponse.TaximeterEndKm - vehicleShiftStatisticResponse.TaximeterStartKm) : 0));
            }
        }
    }
}
