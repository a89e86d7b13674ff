/*
 * Login screen that sends the typed email and password, with the device's Android ID and device
 * type, as a Login request on a background SendMessageTask while a blocking spinner shows.
 * onResponse hides the spinner. On success it saves the account values in Settings, sets RESULT_OK
 * and finishes. Every other outcome shows an error dialog and leaves the screen open.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.solteno.Globals;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AndroidId;
import com.galdavex.netcab.R;

public class ActivityLogin extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    private static final String TAG = "ActivityLogin";

    private EditText etLoginEmail;
    private EditText etLoginPassword;
    private View llLoginLayout;

    /**
     * Both dialogs are built at field initialization, before onCreate. Their constructors only
     * keep the activity reference and create no window yet.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        new CustomActionBar(this, toolbar).build(true);

        llLoginLayout = findViewById(R.id.llLoginLayout);
        etLoginEmail = findViewById(R.id.etLoginEmail);
        etLoginPassword = findViewById(R.id.etLoginPassword);
        // Prefills the last saved email, which is empty on first use.
        etLoginEmail.setText(Settings.getInstance(this).getEmail());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    public void onLoginClick(View view) {
        Login login = new Login()
                .setEmail(etLoginEmail.getText().toString())
                .setPassword(etLoginPassword.getText().toString())
                .setImei(new AndroidId(this).getAndroidId())
                .setDeviceType("android");
        // Dims llLoginLayout and shows a non-cancelable spinner until onResponse hides it.
        loadingDialog.showLoading("", llLoginLayout);
        // THREAD_POOL_EXECUTOR runs this request alongside other AsyncTasks instead of queueing it
        // behind them on the serial default executor.
        new SendMessageTask(this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, login);
    }

    public void onForgotPasswordClick(View view) {
        startActivityForResult(new Intent(this, ForgotActivity.class), Globals.REQUEST_FORGOT_PASSWORD);
    }

    public void onRegisterClick(View view) {
        startActivityForResult(new Intent(this, RegisterActivity.class), Globals.REQUEST_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed child screen leaves the form unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // After a reset reported as "true", the old password is cleared and focused so the user
        // can type the new one.
        if (requestCode == Globals.REQUEST_FORGOT_PASSWORD && data != null && "true".equals(data.getStringExtra("resetpwd"))) {
            etLoginPassword.setText("");
            etLoginPassword.requestFocus();
        } else if (requestCode == Globals.REQUEST_REGISTER) {
            // Re-reads the email from Settings, picking up any value stored while the registration
            // screen was open.
            etLoginEmail.setText(Settings.getInstance(this).getEmail());
        }
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        loadingDialog.hideLoading();
        String message;
        // Only a LoginResponse with RESPONSE_OK reaches the login-status checks, and any other
        // response is judged by its response code alone.
        if (response instanceof LoginResponse && response.getResponse() == TaxiMessageResponse.RESPONSE_OK) {
            LoginResponse loginResponse = (LoginResponse) response;
            // Status 0 takes the saving path, 2 shows the not-verified message, and any other
            // value shows the wrong-credentials message.
            if (loginResponse.getLoginStatus() == 0) {
                // Casts the request back to Login so that the stored credentials are exactly the
                // ones sent, not whatever the fields hold now.
                Login login = (Login) request;
                Settings settings = Settings.getInstance(this);
                settings.setEmail(login.getEmail());
                settings.setPassword(login.getPassword());
                settings.setIdAppUser(loginResponse.getIdAppUser());
                settings.setName(loginResponse.getName());
                settings.setSurname(loginResponse.getSurname());
                settings.setMobile(loginResponse.getPhone());
                settings.setLoginActive(true);
                setResult(RESULT_OK);
                finish();
                return;
            } else if (loginResponse.getLoginStatus() == 2) {
                message = getString(R.string.dialog_login_not_verified_error);
            } else {
                message = getString(R.string.dialog_login_wrong_credentials);
            }
        } else if (response.getResponse() == 1) {
            message = getString(R.string.dialog_connectivity_error);
        } else {
            message = getString(R.string.dialog_error_message);
        }
        // Closing the dialog returns focus to the password field for another attempt.
        hapticDialog.showHapticDialog(getString(R.string.dialog_title), message,
                HapticDialog.HapticDialogButtonType.Close, (r, type, data) -> etLoginPassword.requestFocus(),
                HapticDialog.HapticDialogType.DoNothing);
    }
}
