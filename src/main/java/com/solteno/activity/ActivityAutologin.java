/*
 * Runs the start-up auto-login step and then forwards to the screen named by the activityCode
 * extra. onCreate prepares settings and crash reporting and reads an optional dynamic link that
 * can store an email. It then enters finishStory, either directly or through the
 * location-permission result. finishStory checks connectivity and, when GPS can be used, waits for
 * a location fix, with delayed Runnables on handler acting as fallbacks. A fix or a fallback calls
 * loginAndFinishActivity, which sends a Login request whose reply ends in startMainActivity. The
 * activityClosed flag is shared with the fallbacks so that a pending one does nothing once login
 * has begun.
 */
package com.solteno.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.facebook.applinks.AppLinkData;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solteno.ConnectionDetector;
import com.solteno.FirebaseMessageType;
import com.solteno.FusedLocationTracker;
import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.AddExistingUserFromSavedData;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.service.MyFirebaseMessagingService;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;
import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;

public class ActivityAutologin extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener
{
    private static final String TAG = "ActivityAutoLogin";

    FusedLocationTracker tracker;
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);
    /**
     * Request code for the wireless settings screen opened from the connectivity dialog; its
     * result leads straight to startMainActivity.
     */
    int requestCodeSettings = 1;
    View llAutoLoginLayout;
    Permission permission = new Permission(this);
    private Handler handler;
    private Runnable runnable;
    /**
     * Set at the start of loginAndFinishActivity and read by the delayed fallback Runnables, so a
     * fallback that fires after login began does not log in again.
     */
    private boolean activityClosed;
    /**
     * Chooses the destination in startMainActivity. Any value other than MAIN_ACTIVITY or
     * WAITING_TARGET_ACTIVITY ends in the connectivity dialog, even when the device is online.
     */
    int activityCode = FirebaseMessageType.MAIN_ACTIVITY;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1340 is the code passed with the location permission request in onCreate, so its answer,
        // granted or not, continues the start-up flow.
        if(requestCode == 1340)
        {
            finishStory();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activityCode = getIntent().getIntExtra("activityCode", FirebaseMessageType.MAIN_ACTIVITY);
        setContentView(R.layout.activity_autologin);
        llAutoLoginLayout = findViewById(R.id.llAutoLoginLayout);

        final String[] locationPermission = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

        // AppSettings must be initialized before the getter on the next line and the ekstra-mode
        // check read it.
        AppSettings.initialize(this);
        findViewById(R.id.master_card_promo_autologin).setVisibility(!AppSettings.getEnablePaymentTypeIPay() ? View.GONE : View.VISIBLE);

        Model.loadModelState(getApplicationContext());

        AppLinkData.fetchDeferredAppLinkData(getApplicationContext(), new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

            }
        });

        // The crash-reporting session key depends on whether ekstra mode is enabled.
        if(!AppSettings.getEnableEkstraMode())
        {
            Mint.initAndStartSession(this.getApplication(), "MINT_API_KEY_DEFAULT");
        }
        else
        {
            Mint.initAndStartSession(this.getApplication(), "MINT_API_KEY_EKSTRA");
        }


        // The dynamic link is resolved asynchronously, so the email it stores may arrive after
        // finishStory has started. It only affects login if it lands before loginAndFinishActivity
        // reads Settings.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(getIntent())
            .addOnSuccessListener(pendingDynamicLinkData ->
            {
                Uri deepLink = null;

                if (pendingDynamicLinkData != null)
                {
                    deepLink = pendingDynamicLinkData.getLink();
                }

                if(deepLink != null)
                {
                    // Each slash-separated segment is read as a two-letter key, one separator
                    // character and a value; segments of two characters or fewer are skipped.
                    String schemeSpecificPart = deepLink.getSchemeSpecificPart();
                    String[] parts = schemeSpecificPart.split("/");
                    Settings settings = Settings.getInstance(getApplicationContext());

                    for(String part : parts)
                    {
                        if(part.length() > 2)
                        {
                            switch(part.substring(0, 2))
                            {
                                case "un":  //username(email)
                                    // substring(3) skips the two key letters and the separator
                                    // character, and the rest is Base64-decoded as UTF-8. Setting
                                    // login active afterwards lets loginAndFinishActivity send
                                    // this email with the saved password.
                                    byte[] data = Base64.decode(part.substring(3), Base64.DEFAULT);
                                    try
                                    {
                                        settings.setEmail(new String(data, "UTF-8"));
                                        settings.setLoginActive(true);
                                    }
                                    catch(UnsupportedEncodingException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    break;
                                // A pw segment is matched but leaves Settings unchanged, so the
                                // password still comes from what is stored.
                                case "pw":
                                    break;
                            }
                        }
                    }
                }
            })
            .addOnFailureListener(e -> Log.e(TAG, "getDynamicLink.onFailure", e));

        // When hasPermissions returns true, the location permission is requested and finishStory
        // waits for the result under code 1340; otherwise finishStory starts at once.
        if (permission.hasPermissions(locationPermission))
        {
            permission.requestMultiplePermissions(locationPermission, 1340);
        }
        else
        {
            finishStory();
        }

        // Fallback used by finishStory's three-second timer; the activityClosed check makes it do
        // nothing once login has started.
        runnable = () ->
        {
            if(!activityClosed)
            {
                loginAndFinishActivity();
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Only the first resume installs the handler and a 10-second fallback; later resumes find
        // handler set and schedule nothing. finishStory later replaces handler, but this post
        // stays queued on the first handler, so the Runnable depends on activityClosed to avoid a
        // second login.
        if(handler == null)
        {
            handler = new Handler();
            runnable = () ->
            {
                if(!activityClosed)
                {
                    loginAndFinishActivity();
                }
            };
            handler.postDelayed(runnable, 10000L);
        }
    }

    /**
     * Waits one second, then picks the next step. No internet shows the connectivity dialog. Being
     * connected with GPS on and fine location granted waits for a location fix, and any other
     * connected state logs in at once. When the internet check passes but mConnected is false,
     * nothing is scheduled here.
     */
    private void finishStory()
    {
        Handler autoLoginHandler = new Handler();
        autoLoginHandler.postDelayed(() -> {
            Boolean connectionStatus = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();

            if(connectionStatus)
            {
                if(mConnected)
                {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && permission.checkFineLocationPermission())
                    {
                        handler = new Handler();
                        // If no fix arrives within three seconds, the fallback Runnable logs in
                        // without one.
                        handler.postDelayed(runnable, 3000L);

                        // The first delivered location stops GPS updates and starts the login.
                        tracker = new FusedLocationTracker(this, location -> {
                            tracker.stopUsingGPS();
                            loginAndFinishActivity();
                        }, null);
                    }
                    else
                    {
                        loginAndFinishActivity();
                    }
                }
            }
            else
            {
                onConnectivityChanged(false);
            }
        }, 1000L);

    }

    private void loginAndFinishActivity()
    {
        // Set first so that any fallback still queued on a handler skips its call.
        activityClosed = true;
        Log.d(TAG, "loginAndFinishActivity");

        // Stops location updates whether this method was reached by a fix or by a fallback.
        if(tracker != null)
        {
            tracker.stopUsingGPS();
        }

        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
        Settings settings = Settings.getInstance(this);

        // Credentials are sent only when an email is stored and login is marked active; otherwise
        // the else branch below runs.
        if (settings.getEmail().length() > 0 && settings.getLoginActive())
        {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Without READ_PHONE_STATE, the permission is requested here and the block further
            // down sends the login. With the permission, the Android ID is sent as the device
            // token.
            if (!permission.checkReadPhoneStatePermission())
            {
                permission.requestPermissionReadPhoneState();
            }
            else
            {
                if (locationManager != null)
                {
                    String deviceToken = new AndroidId(this).getAndroidId();

                    // With GPS off, no login is sent and the main screen opens at once.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new Login()
                                        .setEmail(settings.getEmail())
                                        .setPassword(settings.getPassword())
                                        .setImei(deviceToken)
                                        .setDeviceType("android"));
                    }
                    else
                    {
                        if(loadingDialog != null)
                        {
                            loadingDialog.hideLoading();
                        }
                        startMainActivity();
                    }
                }
            }

            // Checked again after the request above. A permission request does not grant on the
            // spot, so this block runs right after it and logs in with an empty device token.
            if (!permission.checkReadPhoneStatePermission())
            {
                if (locationManager != null)
                {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new Login()
                                        .setEmail(settings.getEmail())
                                        .setPassword(settings.getPassword())
                                        .setImei("")
                                        .setDeviceType("android"));
                    }
                    else
                    {
                        if(loadingDialog != null)
                        {
                            loadingDialog.hideLoading();
                        }
                        startMainActivity();
                    }
                }
            }
        }
        else
        {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // An empty Login is still sent when GPS is on, so its reply drives navigation; with
            // GPS off the main screen opens directly.
            if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Login()
                        .setEmail("")
                        .setPassword("")
                        .setImei("")
                        .setDeviceType(""));
            }
            else
            {
                if(loadingDialog != null)
                {
                    loadingDialog.hideLoading();
                }
                startMainActivity();
            }
        }
    }

    /**
     * Hides any loading dialog, then calls startMainActivity for every reply. Status 0, status 3,
     * any other status and a non-OK or non-login response all lead to the same call.
     */
    @Override
    public void onResponse(TaxiMessage message, TaxiMessageResponse response)
    {
        if(loadingDialog != null)
        {
            loadingDialog.hideLoading();
        }

        if((response instanceof LoginResponse) && response.getResponse() == TaxiMessageResponse.RESPONSE_OK)
        {
            switch(((LoginResponse)response).getLoginStatus())
            {
                case 0:
                    startMainActivity();

                    break;
                case 3:
                    startMainActivity();

                    break;
                default:
                    startMainActivity();
            }
        }
        else
        {
            startMainActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from wireless settings continues to the destination; results for 1341 and 1339
        // restart the flow through finishStory.
        if(requestCode == requestCodeSettings)
        {
            startMainActivity();
        }
        else if(requestCode == 1341)
        {
            finishStory();
        }
        else if(requestCode == 1339)
        {
            finishStory();
        }
    }

    /**
     * Shorthand for the one-argument version with autoLogin set to true.
     */
    private void startMainActivity()
    {
        startMainActivity(true);
    }

    private void startMainActivity(boolean autoLogin)
    {
        Log.d(TAG, "startMainActivity");

        Settings settings = Settings.getInstance(this);

        // When both email and password are stored, the saved user is also sent to the server. The
        // empty listener means its reply is ignored, and navigation does not wait for it.
        if (settings != null && !settings.getEmail().equals("") && !settings.getPassword().equals(""))
        {
            Log.d(TAG, "AddExistingUserFromSavedData");

            AddExistingUserFromSavedData addExistingUserFromSavedData = new AddExistingUserFromSavedData();
            addExistingUserFromSavedData.setDeviceToken(new AndroidId(this).getAndroidId())
                    .setDeviceType("android")
                    .setEmail(settings.getEmail())
                    .setPassword(settings.getPassword())
                    .setName(settings.getName())
                    .setSurname(settings.getSurname())
                    .setPhone(settings.getMobile());

            SendMessageTask sendMessageTask = new SendMessageTask((message, response) -> {}, this);
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addExistingUserFromSavedData);
        }
        else
        {
            Log.d(TAG, "AddExistingUserFromSavedData skipped");
        }

        // Navigation depends on connectivity and activityCode. MAIN_ACTIVITY opens MainActivity
        // with FLAG_ACTIVITY_CLEAR_TOP and the REGISTER_LATER extra. WAITING_TARGET_ACTIVITY
        // brings WaitingTargetsActivity to the front. Every other case shows the connectivity
        // dialog.
        Boolean connectionStatus = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();

        if(connectionStatus && this.activityCode == FirebaseMessageType.MAIN_ACTIVITY)
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Globals.EXTRA_CONNECTION_STATE, Globals.REGISTER_LATER);
            startActivity(intent);
            finish();

            Log.d(TAG, "finish()");
        }
        else if(connectionStatus && this.activityCode == FirebaseMessageType.WAITING_TARGET_ACTIVITY)
        {
            Intent intent = new Intent(this, WaitingTargetsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();

            Log.d(TAG, "finish()");
        }
        else
        {
            onConnectivityChanged(false);
        }

        // Runs on every call, also after finish(). Once the Firebase instance ID task succeeds,
        // its token goes to sendRegistrationToServer; a failure is only logged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful())
            {
                Log.w(TAG, "getInstanceId failed", task.getException());
                return;
            }

            // Get new Instance ID token
            String token = task.getResult().getToken();
            MyFirebaseMessagingService.sendRegistrationToServer(token, this);
        });
    }

    /**
     * Offline shows a Yes/No dialog. Yes opens wireless settings under requestCodeSettings, whose
     * result calls startMainActivity. No calls startMainActivity directly, which shows this dialog
     * again if the device is still offline. Back online hides the dialog and continues to the
     * destination.
     */
    @Override
    protected void onConnectivityChanged(boolean connected)
    {
        if(connected == false)
        {
            hapticDialog.showHapticDialog(
                    getResources().getString(R.string.dialog_error),
                    getResources().getString(R.string.dialog_connectivity_error),
                    HapticDialog.HapticDialogButtonType.YesNo,
                    (response, button, obj) ->
                    {
                        if(response == HapticDialog.HapticDialogResponse.Yes)
                        {
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), requestCodeSettings);
                        }
                        else if(response == HapticDialog.HapticDialogResponse.No)
                        {
                            startMainActivity();
                        }

                        return;
                    },
                    HapticDialog.HapticDialogType.DoNothing);
        }
        else
        {
            hapticDialog.hideHapticDialog();
            startMainActivity(true);
        }
    }
}
