/*
 * Shows a pull-to-refresh list of waiting targets fetched from the server with the stored email
 * and password. Each fetch goes through getWaitingTargets, which sends a GetWaitingTargets message
 * via SendMessageTask; the reply arrives in onResponse, which stops the refresh spinner and
 * replaces the list adapter. A fetch starts on creation, on every swipe, and when a
 * new-waiting-target or update-waiting-target broadcast arrives while the receiver is registered.
 */
package com.solteno.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solteno.FirebaseMessageType;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.itemadapter.WaitingTargetsAdapter;
import com.solteno.requests.GetWaitingTargets;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.service.MyFirebaseMessagingService;
import com.solteno.ui.CustomActionBar;
import com.galdavex.netcab.R;

public class WaitingTargetsActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener{

    LoadingDialog loadingDialog;



    SwipeRefreshLayout swipeRefreshLayout;
    private WaitingTargetsAdapter mWaitingTargetsAdapter;
    private RecyclerView recyclerView;


    /**
     * Registered with priority 1000 for both actions; for an ordered broadcast, abortBroadcast
     * keeps lower-priority receivers from getting it, then the list is fetched again with the
     * spinner shown.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            this.abortBroadcast();
            getWaitingTargets();
            swipeRefreshLayout.setRefreshing(true);
        }
    };


    /**
     * Starts with only the new-target action; onCreate adds the update action and the priority
     * before the first registration.
     */
    private IntentFilter mFilter = new IntentFilter(FirebaseMessageType.NEW_WAITING_TARGET);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFilter.setPriority(1000);
        mFilter.addAction(MyFirebaseMessagingService.UPDATE_WAITING_TARGET);
        registerReceiver(mReceiver, mFilter);

        setContentView(R.layout.activity_waiting_targets);

        swipeRefreshLayout =  findViewById(R.id.waiting_targets_swipe_to_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener( () -> { this.getWaitingTargets();});
        swipeRefreshLayout.setRefreshing(true);

        Toolbar toolbar =  findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
        customActionBar.build(true);

        recyclerView = findViewById(R.id.rvWaitingTargets);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);

        getWaitingTargets();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // While paused the receiver is unregistered, so broadcasts sent then do not trigger a
        // refresh.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response){
        // The spinner is stopped for every reply, including null or unexpected types.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // Only a GetWaitingTargets reply with a non-null array changes the list; anything else
        // leaves the current list as it is.
        if (response instanceof GetWaitingTargets) {
            GetWaitingTargets waitingTargets = (GetWaitingTargets) response;
            if (waitingTargets.WaitingTargetsArray != null) {

                // A new adapter replaces the old one on each successful fetch rather than updating
                // it.
                mWaitingTargetsAdapter = new WaitingTargetsAdapter(this, waitingTargets.WaitingTargetsArray, recyclerView);
                recyclerView.setAdapter(mWaitingTargetsAdapter);
            }
        }
    }



    private void getWaitingTargets() {
        // Credentials come from the shared Settings instance and go with every request; the call
        // returns at once and the reply comes back in onResponse.
        Settings settings = Settings.getInstance(this);

        SendMessageTask getWaitingTargetsTask = new SendMessageTask(this, getApplicationContext());
        GetWaitingTargets waitingTargetsRequest = new GetWaitingTargets();
        waitingTargetsRequest.setEmail(settings.getEmail());
        waitingTargetsRequest.setPassword(settings.getPassword());

        getWaitingTargetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, waitingTargetsRequest);
    }




}
