/*
 * Lets a signed-in user change their account password. onCreate reads the "settingtopassword" flag
 * and binds the current, new and repeat fields. onUpdateUserClick checks the typed current
 * password against the one stored in Settings. It then requires a non-empty new password that
 * matches its repeat, sends an UpdateUserStatus request on a SendMessageTask and covers the form
 * with a loading overlay. The task answers through onResponse, which hides the overlay, saves the
 * new password only on server status 0, and shows a result dialog whose confirm closes the screen
 * with RESULT_OK on success.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UpdateUserStatus;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateUserStatusResponse;
import com.solteno.ui.CustomActionBar;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ActivityPassword extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    private Settings settings;
    private EditText oPass, nPass, rPass;
    /**
     * Taken from the starting Intent; when false, every update attempt only shows the login notice
     * and nothing is sent.
     */
    private Boolean loginBoolForSetting;
    /**
     * Kept between the click and onResponse so the password that was sent is the one saved on
     * success; each click overwrites it.
     */
    private String newPassword = "";
    LinearLayout llPasswordChangeLayout;
    /**
     * Both dialogs are built at field initialisation with this activity as context, before
     * onCreate runs.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);

    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the starting Intent to carry extras; if the key itself is absent, getBoolean
        // yields false, which blocks updates.
        loginBoolForSetting = getIntent().getExtras().getBoolean("settingtopassword");
        setContentView(R.layout.password_change);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
        customActionBar.build(true);

        llPasswordChangeLayout = findViewById(R.id.llPasswordChangeLayout);
        // Each global layout pass of the form, such as one caused by the keyboard resizing the
        // window, calls the inherited hideSystemUIWithDelay.
        llPasswordChangeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::hideSystemUIWithDelay);

        oPass = findViewById(R.id.currentpassedittext);
        nPass = findViewById(R.id.newpassedittext);
        rPass = findViewById(R.id.reppassedittext);

        settings = Settings.getInstance(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    public void onUpdateUserClick(View view) {
        String oldPassword = oPass.getEditableText().toString();
        newPassword = nPass.getEditableText().toString();
        String reppass = rPass.getEditableText().toString();

        // Checks run in a fixed order (login flag, current password, non-empty new, repeat match)
        // and only the first failure is reported; e.g. a correct current password with new "abc"
        // and repeat "abd" marks only the repeat field.
        if (loginBoolForSetting) {
            if (settings.getPassword().equals(oldPassword)) {
                if (newPassword.length() > 0) {
                    if (newPassword.equals(reppass)) {
                        SendMessageTask task = new SendMessageTask(this, getApplicationContext());
                        String iso3Language = Locale.getDefault().getISO3Language();
                        UpdateUserStatus request = new UpdateUserStatus();
                        // Re-sends the stored email as both old and new email, plus the stored
                        // name, surname and mobile, so only the password changes; the device
                        // language goes along as a three-letter ISO 639-2 code such as "eng".
                        request.setOldEmail(settings.getEmail()).setOldPassword(oldPassword)
                                .setName(settings.getName()).setSurname(settings.getSurname()).setPhone(settings.getMobile())
                                .setNewEmail(settings.getEmail()).setNewPassword(newPassword).setIso3Language(iso3Language);
                        task.execute(request);
                        // The overlay stays up until onResponse hides it.
                        loadingDialog.showLoading("", llPasswordChangeLayout);
                    } else {
                        hapticDialog.showHapticDialog(getResources().getString(R.string.pnotifytitle),
                                getResources().getString(R.string.pnotify), HapticDialog.HapticDialogButtonType.Confirm,
                                (response, type, tag) -> {
                                    // We have to do nothing here since we do not want to alter this state
                                }, HapticDialog.HapticDialogType.DoNothing);
                        rPass.setError(getResources().getString(R.string.pnotify));
                    }
                } else {
                    nPass.setError(getResources().getString(R.string.dialog_register_wrong_password));
                }
            } else {
                hapticDialog.showHapticDialog(getResources().getString(R.string.pnotifytitle),
                        getResources().getString(R.string.onotify), HapticDialog.HapticDialogButtonType.Confirm,
                        (response, type, tag) -> {
                            // We have to do nothing here since we do not want to alter this state
                        }, HapticDialog.HapticDialogType.DoNothing);
                oPass.setError(getResources().getString(R.string.onotify));
            }
        } else {
            hapticDialog.showHapticDialog(getResources().getString(R.string.enotifytitle),
                    getResources().getString(R.string.enotifylogin), HapticDialog.HapticDialogButtonType.Confirm,
                    (response, type, tag) -> {
                        // We have to do nothing here since we do not want to alter this state
                    }, HapticDialog.HapticDialogType.DoNothing);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
// Handle the back button and exit activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes before the super call, so the default back handling then runs on an
            // activity that is already finishing.
            onBPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBPressed() {
        finish();
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        loadingDialog.hideLoading();
        boolean success = false;
        String responceString;
        // Status 0 is success, 1 and 2 get their own messages; a response of any other type whose
        // getResponse() is 1 is shown as a connectivity error, and null falls through to the
        // generic error.
        if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse) response).getUserStatus() == 0) {
            success = true;
            // Stored only here, after the server accepted the change, so a failed request leaves
            // the previous password in Settings.
            settings.setPassword(newPassword);
            responceString = getResources().getString(R.string.tresponce);
        } else if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse) response).getUserStatus() == 1) {
            responceString = getResources().getString(R.string.tresponce1);
        } else if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse) response).getUserStatus() == 2) {
            responceString = getResources().getString(R.string.tresponce2);
        } else if (response != null && response.getResponse() == 1) {
            responceString = getResources().getString(R.string.dialog_connectivity_error);
        } else {
            responceString = getResources().getString(R.string.dialog_error_message);
        }

        // Show the result so user can see it
        boolean finalSuccess = success;
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), responceString,
                HapticDialog.HapticDialogButtonType.Confirm, (dialogResponse, type, tag) -> {
                    // We only use this on success, if it failed - just show the error message
                    if (finalSuccess) {
                        // On failure the dialog just closes and the user stays on the form to try
                        // again.
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                }, HapticDialog.HapticDialogType.DoNothing);
    }
}
