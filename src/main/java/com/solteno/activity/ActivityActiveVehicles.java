/*
 * Shows the list of currently active vehicles and refreshes it every 15 seconds while the screen
 * is in the foreground. A self-reposting Runnable on viewUpdateHandler calls getActiveVehicles.
 * That method sends a GetActiveVehiclesRequest with the stored credentials through
 * SendMessageTask. The reply comes back to onResponse, which builds the adapter on the first reply
 * and updates its items on later ones. The loop depends on shouldBeRefreshing and the handler
 * queue: onResume starts a loop, while onPause and onDestroy clear the flag and drop every queued
 * callback.
 */
package com.solteno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.ActionDialog;
import com.solteno.itemadapter.ActiveVehicleAdapter;
import com.solteno.requests.GetActiveVehiclesRequest;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetActiveVehiclesResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.netcab.R;

public class ActivityActiveVehicles extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener
{
    private static String TAG = "ActivityActiveVehicles";

    private ListView lvActiveVehicles;
    private ActiveVehicleAdapter activeVehicleAdapter;

    private Handler    viewUpdateHandler;
    /**
     * Delay in milliseconds between two refresh requests, so a new list is requested every 15
     * seconds.
     */
    private int        viewUpdateTime      = 15000;
    /**
     * Checked by each refresh Runnable before it requests data or reposts itself, so a false value
     * ends the loop at its next run.
     */
    private boolean    shouldBeRefreshing  = true;

    public ActivityActiveVehicles()
    {}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        shouldBeRefreshing = false;
        // Passing null removes every pending Runnable and message of this handler, so no refresh
        // fires after the activity is gone.
        viewUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The cleared flag and the emptied queue together keep requests from being sent while the
        // screen is not visible.
        shouldBeRefreshing = false;
        viewUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        shouldBeRefreshing = true;
        // Starts a new loop after each pause: the first run comes after 1 ms, and each run then
        // reposts itself with viewUpdateTime.
        viewUpdateHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(shouldBeRefreshing)
                {
                    Log.d(TAG, "refreshing");
                    getActiveVehicles();

                    viewUpdateHandler.postDelayed(this, viewUpdateTime);
                }
            }
        }, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_active_vehicles);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
        customActionBar.build(true);

        lvActiveVehicles = findViewById(R.id.lvActiveVehicles);

        // The no-argument Handler binds to the looper of the thread running onCreate, so the
        // refresh Runnables execute on the main thread.
        viewUpdateHandler = new Handler();
        viewUpdateHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(shouldBeRefreshing)
                {
                    getActiveVehicles();
                    viewUpdateHandler.postDelayed(this, viewUpdateTime);
                }
            }
        }, 1);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Sends one list request in the background, and the result arrives later in onResponse. When
     * the stored email or password is null or empty, nothing is sent and the list keeps its last
     * content.
     */
    private void getActiveVehicles()
    {
        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());

        GetActiveVehiclesRequest getActiveVehiclesRequest = new GetActiveVehiclesRequest();
        Settings settings = Settings.getInstance(getApplicationContext());

        if (settings.getEmail() != null && settings.getEmail().length() > 0 && settings.getPassword() != null && settings.getPassword().length() > 0)
        {
            getActiveVehiclesRequest.Email = settings.getEmail();
            getActiveVehiclesRequest.Password = settings.getPassword();

            // The thread pool executor lets this request run alongside other AsyncTasks instead of
            // waiting in the serial default queue.
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActiveVehiclesRequest);
        }
    }

    @Override
    public void onResponse(TaxiMessage message, TaxiMessageResponse response)
    {
        // This listener can receive any TaxiMessageResponse, so only GetActiveVehiclesResponse
        // replies change the list.
        if(response instanceof GetActiveVehiclesResponse)
        {
            if(activeVehicleAdapter == null)
            {
                // The adapter is built once, from the first reply's list; tapping a row opens an
                // ActionDialog titled with that row's name.
                activeVehicleAdapter = new ActiveVehicleAdapter(getApplicationContext(), ((GetActiveVehiclesResponse)response).ActiveVehicleList, (position, index, name, id)-> {
                    ActionDialog actionDialog = new ActionDialog(ActivityActiveVehicles.this, name);
                    actionDialog.show((button)->
                    {
                        if(button == ActionDialog.ActionDialogButtonType.Yes)
                        {

                        }
                        else if(button == ActionDialog.ActionDialogButtonType.No)
                        {

                        }
                    });
                });
            }

            // On the first reply the new adapter already holds the list, so it is only attached;
            // later replies pass the fresh list to updateItems.
            if(lvActiveVehicles.getAdapter() == null)
            {
                lvActiveVehicles.setAdapter(activeVehicleAdapter);
            }
            else
            {
                activeVehicleAdapter.updateItems(((GetActiveVehiclesResponse)response).ActiveVehicleList);
            }
        }
    }
}
