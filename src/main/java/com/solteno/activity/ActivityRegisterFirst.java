/*
 * First registration step: collects first name, surname and mobile number, validates them and
 * opens the second step. onCreate fills a country-prefix spinner and asks CountryCodeDetector for
 * the device's country, selecting the matching prefix when it answers. It also shows a consent
 * notice unless the "neverShowAgain" preference is set. onRegClick parses the mobile number with
 * libphonenumber against the selected prefix's region, retrying without a leading zero, and
 * reports the first missing or invalid field. When every field passes, actionDone stores the names
 * and the "+<country code><national number>" form in Settings and starts ActivityRegisterSecond
 * for a result, whose RESULT_OK finishes this screen as well.
 */
package com.solteno.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.solteno.Globals;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.PhoneNumberArrayAdapter;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.CountryCodeDetector;
import com.galdavex.netcab.R;

public class ActivityRegisterFirst extends ActivityConnected implements TextView.OnEditorActionListener {
    private EditText etFirstName, etSurname, etMobile;
    private Spinner spinnerPhoneNumberPrefixes;
    /**
     * Set on every successful parse and cleared to "" when the number is judged invalid;
     * actionDone only runs after a valid parse has set it.
     */
    private String outPhoneNumber;

    EditText editText;
    private LinearLayout llRegisterFirstLayout;

    HapticDialog hapticDialog = new HapticDialog(this);

    /**
     * For REQUEST_REGISTER with RESULT_OK both branches run, so the later setResult with an empty
     * Intent is the one kept; a RESULT_OK from any other request takes only the second branch.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Globals.REQUEST_REGISTER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            this.finish();
        }
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_first);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
        customActionBar.build(true);

        llRegisterFirstLayout = findViewById(R.id.llRegisterFirstLayout);
        llRegisterFirstLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::hideSystemUIWithDelay);

        // init
        etFirstName = findViewById(R.id.etFirstName);
        etSurname = findViewById(R.id.etSurname);
        etMobile = findViewById(R.id.etMobile);
        spinnerPhoneNumberPrefixes = findViewById(R.id.spinnerPhoneNumberPrefixes);

        PhoneNumberArrayAdapter phoneNumberArrayAdapter = new PhoneNumberArrayAdapter(getApplicationContext());
        spinnerPhoneNumberPrefixes.setAdapter(phoneNumberArrayAdapter);

        // The callback is moved onto the UI thread before touching the spinner; getItemPosition
        // maps the detected code to its adapter row.
        new CountryCodeDetector(countryCode -> runOnUiThread(() -> {
            int index = phoneNumberArrayAdapter.getItemPosition(countryCode);
            spinnerPhoneNumberPrefixes.setSelection(index, true);
        }));

        etMobile.setOnEditorActionListener(this);
        etFirstName.setCustomSelectionActionModeCallback(this);

        showGDPRConsentDialog();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return super.onSupportNavigateUp();
    }

    private void showGDPRConsentDialog() {
        // Read from the private "GDPR" preferences with a default of false, so the notice appears
        // each time unless the key has been set; this dialog's callback does not set it.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        boolean neverShowAgain = sharedPref.getBoolean("neverShowAgain", false);
        if (!neverShowAgain) {
            hapticDialog.showHapticDialog(getString(R.string.gdprTitle), getString(R.string.gdprMessage),
                    HapticDialog.HapticDialogButtonType.Confirm, (response, type, tag) -> {
                    }, HapticDialog.HapticDialogType.DoNothing);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Check if enter key event
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
            onRegClick(null);
            return true; // consume.
        } else {
            // Close the keyboard
            View activeView = this.getCurrentFocus();
            // Any other action closes the soft keyboard for the focused view and returns false, so
            // default handling still runs.
            if (activeView != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
            }
        }
        return false;
    }

    private void actionDone() {

        Settings settings = Settings.getInstance(this);

        settings.setName(etFirstName.getText().toString());
        settings.setSurname(etSurname.getText().toString());
        // Prefers the normalised number and falls back to the raw field text when it is empty.
        settings.setMobile(outPhoneNumber.length() > 0 ? outPhoneNumber : etMobile.getText().toString());

        Intent intent = new Intent(ActivityRegisterFirst.this, ActivityRegisterSecond.class);
        startActivityForResult(intent, Globals.REQUEST_REGISTER);
    }

    public void onRegClick(View view) {
        // Element 0 of the selected row is passed to libphonenumber as the default region, used
        // for numbers typed without a leading "+".
        String[] countryCode = (String[]) spinnerPhoneNumberPrefixes.getSelectedItem();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        boolean isvalidnumber = false;

        try {
            // A number typed with a leading "+" takes its country code from the text, not from the
            // spinner.
            Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(etMobile.getText().toString(), countryCode[0]);
            outPhoneNumber = "+" + parsedNumber.getCountryCode() + parsedNumber.getNationalNumber();
            if (phoneNumberUtil.isPossibleNumber(parsedNumber) && phoneNumberUtil.isValidNumber(parsedNumber)) {
                isvalidnumber = true;
            } else {
                // When the first parse is not a valid number, the text is retried with only its
                // first character dropped, e.g. "0" followed by national digits becomes those
                // digits alone; outPhoneNumber then holds the retried form.
                if (etMobile.getText().toString().startsWith("0")) {
                    // Retry without the leading zero
                    String mNumber = etMobile.getText().toString().substring(1);
                    parsedNumber = phoneNumberUtil.parse(mNumber, countryCode[0]);
                    outPhoneNumber = "+" + parsedNumber.getCountryCode() + parsedNumber.getNationalNumber();
                    if (phoneNumberUtil.isPossibleNumber(parsedNumber) && phoneNumberUtil.isValidNumber(parsedNumber)) {
                        isvalidnumber = true;
                    }
                }
            }
        } catch (NumberParseException e) {
            // Failed parsing, such as on empty text, is only logged, and the number counts as
            // invalid.
            Log.e("ActivityRegisterFirst", "NumberParseException was thrown: " + e.toString());
        }
        // Name checks come before the number check, so with an empty first name only that field is
        // flagged even if the number is also invalid.
        if (etFirstName.getText().length() == 0) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_first_name_missing), HapticDialog.HapticDialogButtonType.Close,
                    (response, type, tag) -> {
                        // We have to do nothing here since we do not want to alter this state
                    }, HapticDialog.HapticDialogType.DoNothing);
            etFirstName.setError(getResources().getString(R.string.dialog_register_first_name_missing));
        } else if (etSurname.getText().length() == 0) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_surname_missing), HapticDialog.HapticDialogButtonType.Close,
                    (response, type, tag) -> {
                        // We have to do nothing here since we do not want to alter this state
                    }, HapticDialog.HapticDialogType.DoNothing);
            etSurname.setError(getResources().getString(R.string.dialog_register_surname_missing));
        } else if (!isvalidnumber) {
            // Drops the number parsed on this attempt.
            outPhoneNumber = "";
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_mobile_invalid), HapticDialog.HapticDialogButtonType.Close,
                    (response, type, tag) -> {
                        // We have to do nothing here since we do not want to alter this state
                    }, HapticDialog.HapticDialogType.DoNothing);
            etMobile.setError(getResources().getString(R.string.dialog_register_mobile_invalid));
        } else {
            // Reached only when both names are non-empty and the number parsed as possible and
            // valid.
            this.actionDone();
        }
    }
}
