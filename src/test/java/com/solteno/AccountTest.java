/*
 * Drives the account screens under Robolectric against the server that AppHost starts before each
 * test. Each test builds an activity, fills its fields with type and calls the click handler
 * directly. Because the server answers asynchronously, the test then waits with runUntil or
 * awaitAlert before it checks anything. Outcomes are read from three places: the activity's result
 * code and finishing state, the Settings singleton, and the account record the server holds. Phone
 * prefixes are chosen through the spinner adapter's country lookup. Terms dialogs are accepted
 * with their positive button, after which the main looper is drained.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.galdavex.netcab.R;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivityPassword;
import com.solteno.activity.ActivityRegisterFirst;
import com.solteno.activity.ActivityRegisterSecond;
import com.solteno.activity.ActivitySetting;
import com.solteno.activity.ForgotActivity;
import com.solteno.activity.RegisterActivity;
import com.solteno.dialogs.PhoneNumberArrayAdapter;
import com.solteno.util.AppSettings;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Log in, register (one page and two steps), forgot password, edit account, change password. */
public class AccountTest extends AppHost {

    /**
     * Selects the entry by its code through PhoneNumberArrayAdapter.getItemPosition rather than by
     * a fixed index. The typed mobile number is later expected on the server with that prefix, for
     * example "091 222 3344" becomes "+385912223344".
     */
    private static void selectCroatia(Activity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        spinner.setSelection(((PhoneNumberArrayAdapter) spinner.getAdapter()).getItemPosition("HR"));
    }

    /**
     * Clicks the positive button of the newest AlertDialog, then idles the main looper so work
     * posted by that click runs before the next step. If no AlertDialog has been shown,
     * latestAlert returns null and this throws.
     */
    private static void pressPositive() {
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logInStoresTheAccountAndItsCategories() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any text is typed.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.etLoginEmail, "ana@netcab.hr");
        type(login, R.id.etLoginPassword, "secret1");
        login.onLoginClick(null);
        // The login screen finishes only after the server has answered; runUntil fails the test
        // with "timed out" if that never happens.
        runUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Settings settings = Settings.getInstance(application);
        assertTrue(settings.getLoginActive());
        assertEquals(1, settings.getIdAppUser());
        assertEquals("Horvat", settings.getSurname());
        assertEquals("+385911234567", settings.getMobile());
        // The categories are checked on the static MainActivity.driverCategories list, which the
        // login fills, not on Settings.
        assertEquals(Arrays.asList("English-speaking driver", "Pet-friendly driver"), MainActivity.driverCategories);
    }

    @Test
    public void wrongPasswordAndUnverifiedAccountAreRefused() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.etLoginEmail, "ana@netcab.hr");
        type(login, R.id.etLoginPassword, "wrong-password");
        login.onLoginClick(null);
        // A refused login shows an alert and leaves the activity open, so the same screen is
        // reused for the next attempt.
        awaitAlert(login, R.string.dialog_login_wrong_credentials);

        type(login, R.id.etLoginEmail, "petra@netcab.hr");
        type(login, R.id.etLoginPassword, "secret2");
        login.onLoginClick(null);
        awaitAlert(login, R.string.dialog_login_not_verified_error);

        // Pointing the static AppSettings host at an unreachable port makes the request fail at
        // connection time. That failure must produce the generic error dialog, not one of the
        // credential messages above.
        ReflectionHelpers.setStaticField(AppSettings.class, "host", "localhost:1"); // the server out of reach
        login.onLoginClick(null);
        awaitAlert(login, R.string.dialog_error_message);
        // After all three refusals, nothing has set the login flag and the screen is still open.
        assertFalse(Settings.getInstance(application).getLoginActive());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerInOnePage() {
        // Location and phone-state permissions are granted before the register screen is created,
        // so it finds them already held.
        grantPermissions();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        selectCroatia(register, R.id.spMobile);
        type(register, R.id.etMobile, "091 222 3344");
        type(register, R.id.etEmail, "one-page@netcab.hr");
        type(register, R.id.etPasswordMin, "secret9");
        type(register, R.id.etPasswordRepeat, "secret9");
        register.onRegister(null);
        // Back dismisses the terms dialog without accepting it. The next onRegister must show the
        // terms again, which the isShowing and message checks confirm.
        latestAlert().onBackPressed(); // the terms put away with the back key come again at the next tap
        shadowOf(Looper.getMainLooper()).idle();
        register.onRegister(null);
        assertTrue(latestAlert().isShowing());
        assertEquals(register.getString(R.string.general_terms), alertMessage());
        // Only accepting the terms sends the registration; the screen then finishes with
        // RESULT_OK.
        pressPositive();
        runUntil(register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("one-page@netcab.hr", Settings.getInstance(application).getEmail());
        // The server gets the mobile number with its spaces removed and the chosen country prefix
        // prepended.
        assertEquals("+385912223344", server.getAccount("one-page@netcab.hr").optString("Phone"));
    }

    @Test
    public void registerChecksTheFormAndRefusesAnExistingEmail() {
        grantPermissions();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        selectCroatia(register, R.id.spMobile);
        // Each submission corrects only the fields checked so far, so the alerts prove the order
        // of the checks: mobile, then email, then password length, then the repeat. For example,
        // the first call has a short mobile and an empty email, and it reports the mobile.
        type(register, R.id.etMobile, "091 22");
        register.onRegister(null);
        assertEquals(register.getString(R.string.dialog_register_mobile_invalid), alertMessage());

        type(register, R.id.etMobile, "091 222 3344");
        // This address has no dot after the @ and is refused locally, so the alert is read at once
        // without waiting.
        type(register, R.id.etEmail, "ana@netcab");
        register.onRegister(null);
        assertEquals(register.getString(R.string.dialog_register_wrong_email), alertMessage());

        type(register, R.id.etEmail, "ana@netcab.hr");
        // Three characters is too short; the seven characters of "secret9" pass this check.
        type(register, R.id.etPasswordMin, "abc");
        register.onRegister(null);
        assertEquals(register.getString(R.string.dialog_register_password_too_short), alertMessage());

        type(register, R.id.etPasswordMin, "secret9");
        type(register, R.id.etPasswordRepeat, "secret8");
        register.onRegister(null);
        assertEquals(register.getString(R.string.dialog_register_password_mismatch), alertMessage());

        type(register, R.id.etPasswordRepeat, "secret9");
        // The form is now valid, so the terms come up. After they are accepted, the server refuses
        // the email because that account already exists, and the screen stays open.
        register.onRegister(null);
        pressPositive();
        awaitAlert(register, R.string.dialog_account_user_exist_message);
        assertFalse(register.isFinishing());
    }

    @Test
    public void registerInTwoStepsWithTheTerms() {
        grantPermissions();
        ActivityRegisterFirst first = Robolectric.buildActivity(ActivityRegisterFirst.class).setup().get();
        // The GDPR dialog appears as soon as the first step is created and has to be accepted
        // before the form can be used.
        assertEquals(first.getString(R.string.gdprMessage), alertMessage());
        pressPositive();
        // On an empty form the first name is the first field reported.
        first.onRegClick(null);
        assertEquals(first.getString(R.string.dialog_register_first_name_missing), alertMessage());

        type(first, R.id.etFirstName, "Tena");
        type(first, R.id.etSurname, "Kos");
        selectCroatia(first, R.id.spinnerPhoneNumberPrefixes);
        type(first, R.id.etMobile, "091 333 4455");
        first.onRegClick(null);
        // Once the first step passes its checks, it starts the second step. The second screen is
        // built from that same intent, so whatever the first step put in it reaches the second.
        Intent next = nextStarted(first);

        ActivityRegisterSecond second = Robolectric.buildActivity(ActivityRegisterSecond.class, next).setup().get();
        type(second, R.id.etEmail, "two-steps@netcab.hr");
        type(second, R.id.etPasswordMin, "secret7");
        type(second, R.id.etPasswordRepeat, "secret7");
        second.finalRegClick(null);
        assertEquals(second.getString(R.string.general_terms), alertMessage());
        pressPositive();
        runUntil(second::isFinishing);

        // The names and phone number entered in step one reach the server through the intent, even
        // though only step two sends the request.
        assertEquals("Tena", server.getAccount("two-steps@netcab.hr").optString("Name"));
        assertEquals("Kos", server.getAccount("two-steps@netcab.hr").optString("Surname"));
        assertEquals("+385913334455", server.getAccount("two-steps@netcab.hr").optString("Phone"));
        // Delivering RESULT_OK for the second step's intent back to the first step makes the first
        // step finish as well.
        shadowOf(first).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(first.isFinishing());
    }

    @Test
    public void forgotPasswordMailsANewOne() {
        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        type(forgot, R.id.changeetEmail, "ivo@netcab.hr");
        forgot.submitpass(null);
        // A known, verified email gets the reset-sent message; accepting it closes the screen.
        awaitAlert(forgot, R.string.resetpasswordmsg1);
        pressPositive();

        assertTrue(forgot.isFinishing());
        // The result carries "resetpwd" as the string "true", not as a boolean extra.
        assertEquals("true", shadowOf(forgot).getResultIntent().getStringExtra("resetpwd"));
        // The test cannot know the mailed password, so it only checks that the stored one is no
        // longer the old one.
        assertFalse("secret3".equals(server.getAccount("ivo@netcab.hr").optString("Password")));
    }

    @Test
    public void forgotPasswordRefusesBadUnknownAndUnverifiedEmails() {
        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        // An address that ends at "@" is refused before any request is made, so no waiting is
        // needed.
        type(forgot, R.id.changeetEmail, "ivo@");
        forgot.submitpass(null);
        assertEquals(forgot.getString(R.string.dialog_register_second_message), alertMessage());

        type(forgot, R.id.changeetEmail, "nobody@netcab.hr");
        forgot.submitpass(null);
        // Unknown and unverified addresses are refused by the server with two different messages,
        // and the screen stays open after both.
        awaitAlert(forgot, R.string.resetpasswordmsg2);

        type(forgot, R.id.changeetEmail, "petra@netcab.hr");
        forgot.submitpass(null);
        awaitAlert(forgot, R.string.resetpasswordmsg3);
        assertFalse(forgot.isFinishing());
    }

    /**
     * Logs in by writing Settings directly and sets the stored mobile locally. The screen's login
     * state comes from the "maintosetting" extra, not from Settings.
     */
    private ActivitySetting openSettings(String email, String password, String mobile, boolean loggedIn) {
        logIn(email, password);
        Settings.getInstance(application).setMobile(mobile);
        Intent intent = new Intent(application, ActivitySetting.class).putExtra("maintosetting", loggedIn);
        return Robolectric.buildActivity(ActivitySetting.class, intent).setup().get();
    }

    @Test
    public void editAccountUpdatesTheServer() {
        ActivitySetting setting = openSettings("luka@netcab.hr", "secret4", "+385916789012", true);
        // The phone field shows the stored number without its country prefix: "+385916789012" is
        // shown as "916789012".
        assertEquals("916789012", ((EditText) setting.findViewById(R.id.phUser)).getText().toString());
        type(setting, R.id.nameUser, "Lukas");
        setting.onUpdateUserClick(null);
        awaitAlert(setting, R.string.tresponce);

        assertEquals("Lukas", server.getAccount("luka@netcab.hr").optString("Name"));
        // On save, the prefix is put back in front of the unchanged local part.
        assertEquals("+385916789012", server.getAccount("luka@netcab.hr").optString("Phone"));
    }

    @Test
    public void editAccountRefusesAShortPhoneAndALoggedOutUser() {
        ActivitySetting setting = openSettings("luka@netcab.hr", "secret4", "+385916789012", true);
        // Four digits is refused locally, before any server request.
        type(setting, R.id.phUser, "9167");
        setting.onUpdateUserClick(null);
        assertEquals(setting.getString(R.string.dialog_register_mobile_invalid), alertMessage());

        // This new screen is opened with the extra set to false while Settings still says logged
        // in. The refusal shows that the screen goes by the extra.
        setting = openSettings("luka@netcab.hr", "secret4", "+385916789012", false);
        setting.onUpdateUserClick(null);
        assertEquals(setting.getString(R.string.enotifylogin), alertMessage());
    }

    @Test
    public void changePasswordFromTheSettings() {
        ActivitySetting setting = openSettings("mia@netcab.hr", "stale-password", "+385917890123", true);
        setting.layoutPassClicked(null);
        // layoutPassClicked starts the password screen, which is built from the intent it started.
        ActivityPassword password = Robolectric.buildActivity(ActivityPassword.class, nextStarted(setting)).setup().get();

        // The current password typed here matches the one openSettings stored, so the first change
        // is accepted (tresponce1).
        type(password, R.id.currentpassedittext, "stale-password");
        type(password, R.id.newpassedittext, "newpass1");
        type(password, R.id.reppassedittext, "newpass1");
        password.onUpdateUserClick(null);
        awaitAlert(password, R.string.tresponce1);

        // The stored password is changed directly, so the current-password check that follows
        // compares against Settings. "wrong" then fails locally with onotify.
        Settings.getInstance(application).setPassword("secret5");
        type(password, R.id.currentpassedittext, "wrong");
        password.onUpdateUserClick(null);
        assertEquals(password.getString(R.string.onotify), alertMessage());

        type(password, R.id.currentpassedittext, "secret5");
        // A new password and repeat that differ are refused with pnotify, after the current
        // password has matched.
        type(password, R.id.reppassedittext, "newpass2");
        password.onUpdateUserClick(null);
        assertEquals(password.getString(R.string.pnotify), alertMessage());

        type(password, R.id.reppassedittext, "newpass1");
        password.onUpdateUserClick(null);
        awaitAlert(password, R.string.tresponce);
        // After the successful change, Settings holds the new password. Accepting the dialog
        // closes the screen, and the server record shows the same value.
        assertEquals("newpass1", Settings.getInstance(application).getPassword());
        pressPositive();
        assertTrue(password.isFinishing());
        assertEquals("newpass1", server.getAccount("mia@netcab.hr").optString("Password"));
    }
}
