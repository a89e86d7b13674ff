/*
 * Registers a new account from a mobile number, email and password form. onRegister parses the
 * number against the country chosen in the spinner, checks the fields in a fixed order and shows
 * only the first error, then stores the normalized number in Settings and opens the terms dialog.
 * Accepting the terms goes through acceptTerm to actionDone, which checks connectivity and
 * permission before building a Register request from the stored number and the form fields. The
 * request is sent on a background executor. Its listener hides the loading dialog, saves the
 * credentials on success and finishes the activity with RESULT_OK, or shows the matching error
 * message.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.solteno.ConnectionDetector;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.dialogs.PhoneNumberArrayAdapter;
import com.solteno.dialogs.TermsDialog;
import com.solteno.permission.Permission;
import com.solteno.requests.Register;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AndroidId;
import com.solteno.util.CountryCodeDetector;
import com.galdavex.netcab.R;

import java.util.Locale;

public class RegisterActivity extends ActivityConnected {

    /**
     * Normalized number written by onRegister as "+" followed by the country code and the national
     * number; for example, country code 44 with national number 7911123456 gives "+447911123456".
     * It is cleared to "" when validation fails, and onRegister reads it again before saving.
     */
    private String outPhoneNumber;

    /**
     * The dialogs and the permission helper are built at field initialization with the activity as
     * their context, so they already exist before onCreate runs.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);
    TermsDialog termsDialog = new TermsDialog(this);
    Permission permission = new Permission(this);

    private EditText etMobile;
    private Spinner spMobile;
    private EditText etEmail;
    private EditText etPasswordMin;
    private EditText etPasswordRepeat;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar actionBar = findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, actionBar);
        customActionBar.build(true);

        etEmail = findViewById(R.id.etEmail);
        etPasswordMin= findViewById(R.id.etPasswordMin);
        etPasswordRepeat = findViewById(R.id.etPasswordRepeat);
        etMobile = findViewById(R.id.etMobile);
        spMobile = findViewById(R.id.spMobile);


        PhoneNumberArrayAdapter phoneNumberAdapter = new PhoneNumberArrayAdapter(this);
        spMobile.setAdapter(phoneNumberAdapter);
        // The detected country code selects the matching spinner entry. The selection is posted
        // with runOnUiThread because views may be changed only on the UI thread, whatever thread
        // the detector calls back on.
        new CountryCodeDetector(mobileCountryCode -> {
            runOnUiThread(() -> {
                int index = phoneNumberAdapter.getItemPosition(mobileCountryCode);
                spMobile.setSelection(index, true);
            });
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    public void onRegister(View v) {

        // Spinner items are String arrays. Element 0 is passed to the parser as the default region
        // for numbers typed without a leading "+".
        String[] countryCode = (String[]) spMobile.getSelectedItem();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        boolean isValid = false;
        try {

            Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(etMobile.getText().toString(), countryCode[0]);
            outPhoneNumber = "+" + phoneNumberProto.getCountryCode() + phoneNumberProto.getNationalNumber();
            // isPossibleNumber checks only the length; isValidNumber also checks the number
            // against the region's known patterns. Both must pass.
            isValid = phoneUtil.isPossibleNumber(phoneNumberProto) && phoneUtil.isValidNumber(phoneNumberProto);
            if(false == isValid){
                // Retry without a leading trunk prefix "0"
                if(etMobile.getText().toString().startsWith("0")) {
                    // Drops only the first character. For example, "07911123456" is parsed again
                    // as "7911123456" with the same region.
                    phoneNumberProto = phoneUtil.parse(etMobile.getText().toString().substring(1), countryCode[0]);
                    outPhoneNumber = "+" + phoneNumberProto.getCountryCode() + phoneNumberProto.getNationalNumber();
                    isValid = phoneUtil.isPossibleNumber(phoneNumberProto) && phoneUtil.isValidNumber(phoneNumberProto);
                }
            }
        } catch (NumberParseException e) {
            // A parse failure leaves isValid false, so the invalid-mobile branch below runs. This
            // also covers a failure during the retry, after outPhoneNumber was already set by the
            // first attempt.
            Log.e("RegisterActivity","NumberParseException was thrown: " + e.toString());
        }
        // The checks run in order: mobile, empty email, email format, empty password, password
        // shorter than 6 characters, then mismatch. Only the first failure is reported, with a
        // dialog plus an inline error on that field.
        if(isValid == false) {
            outPhoneNumber = "";
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_mobile_invalid), HapticDialog.HapticDialogButtonType.Close, (result, hType, responseState) -> {
            }, HapticDialog.HapticDialogType.DoNothing);
            etMobile.setError(getResources().getString(R.string.dialog_register_mobile_invalid));
        }
        else if(etEmail.getText().length() == 0){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_email), HapticDialog.HapticDialogButtonType.Close, (result, hType, responseState) -> {
            }, HapticDialog.HapticDialogType.DoNothing);
            etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            etEmail.requestFocus();
        }else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_email), HapticDialog.HapticDialogButtonType.Close, (result, hType, responseState) -> {
            }, HapticDialog.HapticDialogType.DoNothing);
            etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            etEmail.requestFocus();
        }else if(etPasswordMin.getText().length() == 0){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_password), HapticDialog.HapticDialogButtonType.Close, (result, hType, responseState) -> {
            }, HapticDialog.HapticDialogType.DoNothing);
            etPasswordMin.setError(getResources().getString(R.string.dialog_register_wrong_password));
            etPasswordMin.requestFocus();
        }else if (etPasswordMin.getText().length() < 6){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_password_too_short), HapticDialog.HapticDialogButtonType.Close, (result, hType, responseState) -> {
            }, HapticDialog.HapticDialogType.DoNothing);
            etPasswordMin.setError(getResources().getString(R.string.dialog_register_password_too_short));
            etPasswordMin.requestFocus();
        }
        else if(!etPasswordMin.getText().toString().equals(etPasswordRepeat.getText().toString()) || etPasswordMin.getText().length() == 0){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_password_mismatch), HapticDialog.HapticDialogButtonType.Close, (result, hType, responseState) -> {
            }, HapticDialog.HapticDialogType.DoNothing);
            etPasswordRepeat.setError(getResources().getString(R.string.dialog_register_password_mismatch));
            etPasswordRepeat.requestFocus();
        }else {
            // The normalized number is preferred. The raw text is stored only when outPhoneNumber
            // is empty, and actionDone later reads this Settings value as the phone to send.
            if(outPhoneNumber.length() > 0) {
                Settings.getInstance(this).setMobile(outPhoneNumber);
            } else {
                Settings.getInstance(this).setMobile(etMobile.getText().toString());
            }

            // Registration continues only through onTermsAccepted. Cancelling does nothing, so the
            // form stays open with its contents.
            termsDialog.showTermsDialog(new TermsDialog.TermsInterface() {
                @Override
                public void onTermsAccepted() {
                    // acceptTerm ignores its view argument, so null is passed here.
                    acceptTerm(null);
                }

                @Override
                public void onTermsCanceled() {

                }
            });

       }
    }

    public void acceptTerm(View view) {
        // With no connection, only an error dialog is shown and no request is built.
        if(new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
            actionDone();
        } else {
            showAlertDialog(getResources().getString(R.string.dialog_connectivity_error_title), getResources().getString(R.string.dialog_connectivity_error));
        }
    }

    public void showAlertDialog(final String title,final String msg){
        hapticDialog.showHapticDialog(title, msg, HapticDialog.HapticDialogButtonType.Close, (result, hType, responseState) -> {
        }, HapticDialog.HapticDialogType.DoNothing);
    }

    private void actionDone() {
        // When the phone-state permission is missing, this call only requests it and sends
        // nothing. The request is built only when the permission is already held.
        if (!permission.checkReadPhoneStatePermission()) {
            permission.requestPermissionReadPhoneState();
        } else {
            // The Android ID value is sent in the request's imei field.
            String imei = new AndroidId(this).getAndroidId();
            // Three-letter language code of the default locale, for example "eng" for English.
            String threeLetterISO = Locale.getDefault().getISO3Language();

            // The listener receives the message that was sent. That is why the cast to Register
            // below holds for this task.
            SendMessageTask.OnTaxiServiceResponseListener registerResponseListener = (TaxiMessage message, TaxiMessageResponse response) -> {

                boolean result = false;
                String message_str = "";

                if(null != loadingDialog){
                    loadingDialog.hideLoading();
                }

                // Register status codes are handled as follows: 0 means created, 1 means
                // validation failed, 2 means the user already exists, and any other value shows
                // the connectivity message. A non-register or non-OK response with code 1 is also
                // treated as a connectivity error; anything else gets the generic error.
                if(response instanceof RegisterResponse && response.getResponse() == TaxiMessageResponse.RESPONSE_OK) {

                    RegisterResponse registerResponse = (RegisterResponse) response;

                    if (registerResponse.getRegisterStatus() == 0) {
                        message_str = getResources().getString(R.string.dialog_account_created_message);
                        result = true;
                        Register register = (Register) message;
                        Settings settings = Settings.getInstance(this);
                        settings.setEmail(register.getEmail());
                        // Email and password are copied from the request that was sent, not read
                        // again from the form. The stored credentials therefore match what the
                        // server accepted.
                        settings.setPassword(register.getPassword());
                    } else if (registerResponse.getRegisterStatus() == 1) {
                        message_str = getResources().getString(R.string.dialog_account_validation_failed_message);

                    } else if (registerResponse.getRegisterStatus() == 2) {
                        message_str = getResources().getString(R.string.dialog_account_user_exist_message);

                    } else {
                        message_str = getResources().getString(R.string.dialog_connectivity_error);
                    }
                } else if(response.getResponse() == 1) {
                    message_str = getResources().getString(R.string.dialog_connectivity_error);
                } else {
                    message_str = getResources().getString(R.string.dialog_error_message);
                }

                if(result) {
                    setResult(Activity.RESULT_OK);
                    // After a successful registration, "neverShowAgain" is set to true in the
                    // "GDPR" preferences file.
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("GDPR", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if(null != editor) {
                        editor.putBoolean("neverShowAgain", true);
                        editor.apply();
                    }
                    // setResult comes before finish so the caller receives RESULT_OK.
                    finish();
                } else {
                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), message_str, HapticDialog.HapticDialogButtonType.Close, (dialogResult, hType, responseState) -> {
                    }, HapticDialog.HapticDialogType.DoNothing);
                }
            };

            SendMessageTask sendMessageTask = new SendMessageTask(registerResponseListener, this);
            Settings instance = Settings.getInstance(this);
            Register register = new Register();
            // Name, surname and device token are sent as empty strings. The phone comes from
            // Settings, where onRegister stored it.
            register.setName("").setSurname("").setPhone(instance.getMobile())
                    .setEmail(etEmail.getText().toString()).setPassword(etPasswordMin.getText().toString())
                    .setDeviceToken("").setDeviceType("android").setImei(imei)
                    .setIso3Language(threeLetterISO);
            // The loading dialog is shown before the task starts. The listener hides it first, on
            // every outcome.
            loadingDialog.showLoading("", null);
            // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting in
            // AsyncTask's default serial queue.
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, register);
        }
    }
}
