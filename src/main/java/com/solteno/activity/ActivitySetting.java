/*
 * Shows and edits the user's profile, which is the email, name, surname and a phone number split
 * into a country-prefix spinner and a local part, all loaded from Settings. onCreate parses the
 * stored phone number to select the prefix and strips it from the number shown. layoutPassClicked
 * writes the form back to Settings and opens ActivityPassword. onUpdateUserClick writes the form
 * back and sends an UpdateUserStatus, but only when the "maintosetting" intent extra was true.
 * onResponse turns the server's result into one dialog. savedEmail keeps the email as it was when
 * the screen opened and is sent as the old email.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.PhoneNumberArrayAdapter;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UpdateUserStatus;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateUserStatusResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.CountryToPhonePrefix;
import com.galdavex.netcab.R;

import java.util.Locale;
import java.util.Map;

public class ActivitySetting extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener{


    private EditText oldEmail;
    private EditText rName;
    private EditText rSurname;
    private EditText rPhone;
    Spinner spinnerPhoneNumberPrefixes;
    String savedEmail, phoneNumber, name, surname;
    EditText editText;
    LinearLayout llSettingLayout;
    Button doneBtn;
    HapticDialog hapticDialog = new HapticDialog(this);
    /**
     * Read from the "maintosetting" extra. It decides whether updates are sent to the server and
     * is passed on to the password screen.
     */
    private Boolean loginBoolForSetting;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getBoolean returns false when the key is absent, but getExtras() must be non-null, so
        // callers have to start this activity with extras.
        loginBoolForSetting = getIntent().getExtras().getBoolean("maintosetting");

        setContentView(R.layout.activity_setting);
        Toolbar myToolbar = findViewById(R.id.toolbar);

        CustomActionBar actionBar = new CustomActionBar(this, myToolbar);
        actionBar.build(true);

        llSettingLayout = findViewById(R.id.llSettingLayout);
        llSettingLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        oldEmail = findViewById(R.id.oldEmail);

        rName = findViewById(R.id.nameUser);
        rSurname = findViewById(R.id.surnameUser);
        rPhone = findViewById(R.id.phUser);
        spinnerPhoneNumberPrefixes = findViewById(R.id.spinnerPhoneNumberPrefixes);
        // Spinner items are String arrays. Index 1 is used as the dial prefix that is put in front
        // of the typed number.
        PhoneNumberArrayAdapter adapter = new PhoneNumberArrayAdapter(getApplicationContext());
        spinnerPhoneNumberPrefixes.setAdapter(adapter);

        doneBtn = findViewById(R.id.btnUserUpdate);

        Settings settings = Settings.getInstance(this);
        savedEmail = settings.getEmail();
        name = settings.getName();
        surname = settings.getSurname();
        phoneNumber = settings.getMobile();

        // The stored number is parsed with an empty default region, so its country code comes from
        // its own leading "+". Any parse or lookup failure is caught, which leaves the spinner at
        // its default item and the full number in the field.
        try {
            final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(phoneNumber, "");

            // For a stored "+38640123456" the country code is 386. "+386" is looked up in the code
            // map, the key found is converted to the adapter position, and the field then shows
            // "40123456".
            int position = adapter.getItemPosition(getKey(new CountryToPhonePrefix().getAllCodes(), "+" + phoneNumberProto.getCountryCode()).toString());

            spinnerPhoneNumberPrefixes.setSelection(position, true);

            phoneNumber = phoneNumber.replace("+"+phoneNumberProto.getCountryCode(), "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only non-empty stored values are written into the fields.
        if (savedEmail.length() > 0) {
            oldEmail.setText(savedEmail);
        }
        if (name.length() > 0) {
            rName.setText(name);
        }
        if (surname.length() > 0) {
            rSurname.setText(surname);
        }
        if (phoneNumber.length() > 0) {
            rPhone.setText(phoneNumber);
        }
    }

    /**
     * Does a linear reverse lookup and returns the key of the first entry in map iteration order
     * whose value equals the argument. It returns null when nothing matches.
     */
    public <K, V> K getKey(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Opens the password activity
     */
    public void layoutPassClicked(View view){
        // Writes the unvalidated form into Settings before opening the password screen, so these
        // edits persist locally even if they are never sent to the server.
        Intent i = new Intent(ActivitySetting.this, ActivityPassword.class);
        String chEmail = oldEmail.getEditableText().toString();

        Settings settings = Settings.getInstance(this);
        settings.setName(rName.getText().toString());
        settings.setSurname(rSurname.getText().toString());
        settings.setMobile(((String[]) spinnerPhoneNumberPrefixes.getSelectedItem())[1]+rPhone.getText().toString());
        settings.setEmail(chEmail);

        if(loginBoolForSetting == true){
            i.putExtra("settingtopassword", true);
        }else{
            i.putExtra("settingtopassword", false);
        }
        startActivity(i);
    }

    /**
     * Checks the phone number length and sends the updated user data to the server if the user is logged in.
     */
    public void onUpdateUserClick(View view) {
        String chEmail = oldEmail.getEditableText().toString();
        Settings settings = Settings.getInstance(this);
        String[] selectedPrefix = (String[]) spinnerPhoneNumberPrefixes.getSelectedItem();

        // Adding 1 and comparing with 9 means at least 8 characters are needed. For example, 7
        // characters give 8 and are rejected, while 8 characters give 9 and are accepted.
        if (rPhone.getText().length() + 1 < 9) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_register_mobile_invalid),
                    HapticDialog.HapticDialogButtonType.Confirm, (response, type, o) -> {},
                    HapticDialog.HapticDialogType.DoNothing);
        } else {
            // Local saving and the server update both happen only when the screen was opened with
            // the flag set; otherwise a notice is shown and nothing is stored.
            if(loginBoolForSetting==true){
                settings.setName(rName.getText().toString());
                settings.setSurname(rSurname.getText().toString());
                settings.setMobile(selectedPrefix[1]+rPhone.getText().toString());
                settings.setEmail(chEmail);

                SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
                Locale locale = Locale.getDefault();
                String iso3Language = locale.getISO3Language();

                final UpdateUserStatus u = new UpdateUserStatus();
                // The old email must be savedEmail, because Settings already holds the new email
                // by this point. Old and new password are both the stored password, so this
                // request never changes it.
                u.setOldEmail(savedEmail)
                        .setOldPassword(settings.getPassword())
                        .setName(rName.getEditableText().toString())
                        .setSurname(rSurname.getEditableText().toString())
                        .setPhone(selectedPrefix[1]+rPhone.getEditableText().toString())
                        .setNewEmail(chEmail)
                        .setNewPassword(settings.getPassword())
                        .setIso3Language(iso3Language);

                // Uses plain execute, and no loading dialog is shown while the request is in
                // flight.
                sendMessageTask.execute(u);
            }else{
                hapticDialog.showHapticDialog(getResources().getString(R.string.enotifytitle),
                        getResources().getString(R.string.enotifylogin),
                        HapticDialog.HapticDialogButtonType.Confirm, (response, type, o) -> {},
                        HapticDialog.HapticDialogType.DoNothing);
            }
        }
    }

    /**
     * Listener for hardware buttons. Only handles the back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity, and the event still goes to super, whose return
        // value is passed back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBPressed(){
        finish();
    }

    /**
     * Handle the response received from the server. When user tries to change the information there are
     * several possibilities what can happen:
     *     - We receive user status response. Depending on what the update status is we must inform the user
     * that we successfully updated the data or the errors that occurred.
     *     - We received a connection error response. We inform the user about the connectivity error.
     *     - Anything else is shown as a generic error message.
     *
     * @param taxiMessage Message sent to the server. Unused
     * @param response received response from the server
     */
    @Override
    public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse response) {

        String responseMessage = "";
        // User status mapping: 0, 1 and 2 each select their own message. A null response skips the
        // connectivity branch and gets the generic error.
        if(response instanceof UpdateUserStatusResponse  && ((UpdateUserStatusResponse) response).getUserStatus()==0){
            responseMessage = getResources().getString(R.string.tresponce);
        }else if(response instanceof UpdateUserStatusResponse  && ((UpdateUserStatusResponse) response).getUserStatus()==1){
            responseMessage = getResources().getString(R.string.tresponce1);
        }else if(response instanceof UpdateUserStatusResponse  && ((UpdateUserStatusResponse) response).getUserStatus()==2){
            responseMessage = getResources().getString(R.string.tresponce2);
        }else if((response != null) && (response.getResponse() == 1)) {
            responseMessage = getResources().getString(R.string.dialog_connectivity_error);
        } else {
            responseMessage = getResources().getString(R.string.dialog_error_message);
        }
        // Every outcome, success or failure, ends in the same Confirm dialog, and the screen stays
        // open.
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), responseMessage, HapticDialog.HapticDialogButtonType.Confirm,
                (dialogResponse, type, o) -> {},HapticDialog.HapticDialogType.DoNothing);
    }
}
