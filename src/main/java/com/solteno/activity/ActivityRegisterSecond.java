/*
 * Collects the email and password for an account, checks them, shows a terms dialog, and on
 * acceptance sends a registration request. The flow runs in order: finalRegClick validates the
 * fields, termsDialog calls acceptTerm, acceptTerm checks connectivity and calls actionDone, and
 * actionDone builds a Register from the name, surname and phone held in Settings plus the typed
 * email and password. SendMessageTask calls onResponse when the request completes. The
 * loadingDialog is shown in actionDone and hidden in onResponse. On success the credentials go
 * into Settings, a GDPR preference flag is set, and the activity finishes with RESULT_OK.
 */
package com.solteno.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteno.ConnectionDetector;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.dialogs.TermsDialog;
import com.solteno.permission.Permission;
import com.solteno.requests.Register;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AndroidId;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ActivityRegisterSecond extends ActivityConnected
        implements TextView.OnEditorActionListener, SendMessageTask.OnTaxiServiceResponseListener {

    EditText editText;
    private EditText etEmail;
    private EditText etPasswordMin;
    private EditText etPasswordRepeat;

    LinearLayout llRegisterSecondLayout;
    /**
     * These dialogs are built while fields initialise, before onCreate runs, and each instance is
     * reused for every message this screen shows.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);
    TermsDialog termsDialog = new TermsDialog(this);
    Permission permission = new Permission(this);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_second);

        llRegisterSecondLayout = findViewById(R.id.llRegisterSecondLayout);
        // Calls hideSystemUIWithDelay on every global layout pass, for example when the soft
        // keyboard opens or closes, so system UI is hidden again after each layout change.
        llRegisterSecondLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        etEmail = findViewById(R.id.etEmail);
        etPasswordMin = findViewById(R.id.etPasswordMin);
        etPasswordRepeat = findViewById(R.id.etPasswordRepeat);
        // Only the repeat-password field gets this listener, so Enter or Done is handled only when
        // focus is on the last field.
        etPasswordRepeat.setOnEditorActionListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // IME actions can arrive with a null event, so the null check must come before reading the
        // key code; either a hardware Enter or the keyboard's Done action counts.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {
            View currentFocus = getCurrentFocus();
            // Hiding the keyboard needs a window token, so this step is skipped when no view has
            // focus.
            if (currentFocus != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
            // Returning true consumes the action so the default editor handling does not also run;
            // any other action returns false and passes through.
            handled = true;
        }
        return handled;
    }

    /**
     * This method creates the register message and sends it to the server. Registration process has
     * the following steps:
     * <ol>
     *     <li>Check for the phone state permission,</li>
     *     <li>Retrieved the phone's iso3Language,</li>
     *     <li>Create register message,</li>
     *     <li>Display loading dialog,</li>
     *     <li>After the response is received, check the response,</li>
     *     <li>If the response is positive close the dialog and go back to the main screen. Remember user's
     *     credentials,</li>
     *     <li>If the response is unsuccessful, show the appropriate message,</li>
     * </ol>
     */
    private void actionDone() {
        // Without the phone-state permission this only requests it and returns without sending
        // anything; registration goes ahead only on a later call once the permission is granted.
        if (!permission.checkReadPhoneStatePermission()) {
            permission.requestPermissionReadPhoneState();
        } else {
            AndroidId andId = new AndroidId(this);
            String imei = andId.getAndroidId();

            Locale locale = Locale.getDefault();
            // A three-letter ISO 639-2 code, for example "eng" for an English default locale.
            String iso3Language = locale.getISO3Language();

            SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
            Settings settings = Settings.getInstance(this);

            Register r = new Register();
            // Name, surname and phone are read from Settings, not from this screen. The device
            // token is sent empty and the device type is fixed to "android".
            r.setName(settings.getName())
                    .setSurname(settings.getSurname())
                    .setPhone(settings.getMobile())
                    .setEmail(etEmail.getText().toString())
                    .setPassword(etPasswordMin.getText().toString())
                    .setDeviceToken("")
                    .setDeviceType("android")
                    .setImei(imei)
                    .setIso3Language(iso3Language);
            // The loading dialog is shown before the task starts and stays up until onResponse
            // hides it.
            loadingDialog.showLoading("", llRegisterSecondLayout);
            // Runs on the thread-pool executor, so this request is not queued behind other
            // AsyncTasks on the default serial executor.
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, r);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse response) {
        String message = "";
        boolean createdSuccess = false;

        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }

        // A status code is read only from a RegisterResponse whose overall result is RESPONSE_OK.
        // Anything else falls to the else branch below.
        if ((response instanceof RegisterResponse) && (response.getResponse() == TaxiMessageResponse.RESPONSE_OK)) {
            RegisterResponse rr = (RegisterResponse) response;
            int registerStatus = rr.getRegisterStatus();
            // Register status mapping: 0 means created, 1 means validation failed, 2 means the
            // user already exists, and any other value shows the connectivity error text.
            if (registerStatus == 0) {
                // The stored credentials come from the request that was sent, not from the edit
                // fields, so later edits to the fields do not change what is saved.
                Register r = (Register) taxiMessage;
                Settings settings = Settings.getInstance(this);
                settings.setEmail(r.getEmail());
                settings.setPassword(r.getPassword());
                message = getResources().getString(R.string.dialog_account_created_message);
                createdSuccess = true;
            } else {
                if (registerStatus == 1) {
                    message = getResources().getString(R.string.dialog_account_validation_failed_message);
                } else if (registerStatus == 2) {
                    message = getResources().getString(R.string.dialog_account_user_exist_message);
                } else {
                    message = getResources().getString(R.string.dialog_connectivity_error);
                }
            }
        } else {
            // A response code of 1 is reported as a connectivity error, and every other failing
            // code gets the generic error message.
            if (response.getResponse() == 1) {
                message = getResources().getString(R.string.dialog_connectivity_error);
            } else {
                message = getResources().getString(R.string.dialog_error_message);
            }
        }
        // A dialog is shown only on failure; on success the screen closes with no dialog.
        if (!createdSuccess) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), message,
                    HapticDialog.HapticDialogButtonType.Close, (dialogResponse, type, o) -> {},
                    HapticDialog.HapticDialogType.DoNothing);
        } else {
            // Tells the activity that started this one that registration succeeded.
            setResult(RESULT_OK);

            // Sets "neverShowAgain" in the private "GDPR" preferences file. apply() writes it in
            // the background, so finish() does not wait for the write.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("GDPR", MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = prefs.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putBoolean("neverShowAgain", true);
                preferenceEditor.apply();
            }
            finish();
        }
    }

    public void finalRegClick(View view){
        if(etEmail.getText().length() == 0){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_wrong_email),
                    HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {},
                    HapticDialog.HapticDialogType.DoNothing);
            etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
        }else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_wrong_email),
                    HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {},
                    HapticDialog.HapticDialogType.DoNothing);
            etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
        } else if(etPasswordMin.getText().length() == 0){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_wrong_password),
                    HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {},
                    HapticDialog.HapticDialogType.DoNothing);
            etPasswordMin.setError(getResources().getString(R.string.dialog_register_wrong_password));
        }else if (etPasswordMin.getText().length()<6) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_password_too_short),
                    HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {},
                    HapticDialog.HapticDialogType.DoNothing);
            etPasswordMin.setError(getResources().getString(R.string.dialog_register_password_too_short));
        }else if(!(etPasswordMin.getText().toString().equals(etPasswordRepeat.getText().toString())) ||
                etPasswordMin.getText().length()==0){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_password_mismatch),
                    HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {},
                    HapticDialog.HapticDialogType.DoNothing);
            etPasswordRepeat.setError(getResources().getString(R.string.dialog_register_password_mismatch));
        }else {
            // Only when every check passes is the terms dialog shown. Accepting it calls
            // acceptTerm with a null view, and cancelling leaves the form as it was.
            termsDialog.showTermsDialog(new TermsDialog.TermsInterface() {
                @Override
                public void onTermsAccepted() {
                    acceptTerm(null);
                }

                @Override
                public void onTermsCanceled() {
                }
            });
        }
    }

    /**
     * Called when the user accepts the terms. Completes the registration if an internet connection
     * is available, otherwise shows a connectivity error.
     * @param view clicked view
     */
    public void acceptTerm(View view) {
        // Connectivity is checked before actionDone, so no loading dialog or request is started
        // while offline.
        ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
        Boolean isInternetPresent = connectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            actionDone();
        } else {
            showAlertDialog(getResources().getString(R.string.dialog_connectivity_error_title),
                    getResources().getString(R.string.dialog_connectivity_error));
        }
    }

    /**
     * This method is called on back button call.
     * @param view clicked view
     */
    public void onBClick(View view){
        // The on-screen back button goes through the same path as the hardware back key.
        onBackPressed();
    }

    /**
     * This method is called on back button press. Leaves the activity.
     */
    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Shows a dialog with the given title and message and a close button.
     * @param title         title of the dialog
     * @param message       message to display inside the dialog
     */
    public void showAlertDialog(String title, String message) {
        // Shows a single Close button with a no-op callback, so dismissing the dialog triggers
        // nothing further.
        hapticDialog.showHapticDialog(title, message, HapticDialog.HapticDialogButtonType.Close, (response, type, o) -> {},
                HapticDialog.HapticDialogType.DoNothing);
    }

}
