/*
 * Exercises push handling, push token registration, the in-app update check, the locale-based
 * phone prefix, encrypted login and host selection by pickup area. Push tests fake the running
 * process list so the messaging service sees the app in the foreground or cached. They then
 * inspect either the alert on screen or the posted notification and its content intent. Several
 * tests flip static fields on AppSettings, SendMessageTask and Model through reflection, and one
 * update test changes the server's reported version and restores it in a finally block. Waits poll
 * with runUntil, while idleAWhile gives background work a fixed window when nothing is expected to
 * happen.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.netcab.R;
import com.google.firebase.messaging.RemoteMessage;
import com.solteno.activity.ActivityAutologin;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.RegisterActivity;
import com.solteno.activity.WaitingTargetsActivity;
import com.solteno.model.Model;
import com.solteno.model.RijndaelHelper;
import com.solteno.requests.AddTarget;
import com.solteno.requests.Login;
import com.solteno.service.MyFirebaseMessagingService;
import com.solteno.util.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Push, push token, app update, country code, credentials encryption, Ekstra host choice. */
public class ServicesTest extends AppHost {

    // ---------------------------------------------------------------- 20. push

    private MyFirebaseMessagingService pushService(boolean foreground) {
        // Only one process entry is installed, named after the app's package. Its importance,
        // foreground or cached, is what the test varies to switch between an in-app alert and a
        // notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = application.getPackageName();
        process.pkgList = new String[]{application.getPackageName()};
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // A fresh service is built on each call, after the process list is in place.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage push(int type, String title) {
        // The type travels as a string under "message", and the body is derived from the title:
        // "New order" gives "New order body".
        return new RemoteMessage.Builder("x").addData("message", String.valueOf(type))
                .addData("title", title).addData("body", title + " body").build();
    }

    private Notification shownNotification() {
        List<Notification> shown = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Returns the most recently posted notification, or null when none was posted.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Test
    public void pushInForegroundShowsOnTheMainScreenAndInBackgroundOpensTheAppFromANotification() {
        // In the foreground, with the main screen open, the push shows as an alert with its title
        // and body, and no notification is posted.
        Robolectric.buildActivity(MainActivity.class).setup();
        pushService(true).onMessageReceived(push(FirebaseMessageType.VEHICLE_ARRIVED_CODE, "Your taxi"));
        runUntil(() -> "Your taxi body".equals(alertMessage()));
        assertEquals("Your taxi", ((TextView) latestAlert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shownNotification());

        // In the background, a new-waiting-target push posts a notification whose intent starts
        // ActivityAutologin and carries WAITING_TARGET_ACTIVITY as activityCode.
        pushService(false).onMessageReceived(push(FirebaseMessageType.NEW_WAITING_TARGET_CODE, "New order"));
        Notification notification = shownNotification();
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New order body", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityAutologin.class.getName(), opens.getComponent().getClassName());
        assertEquals(FirebaseMessageType.WAITING_TARGET_ACTIVITY, opens.getIntExtra("activityCode", -1));
    }

    @Test
    public void pushOfOtherTypesOpensMainAndANotificationPayloadRefreshesTheWaitingTargets() {
        // Other push types carry MAIN_ACTIVITY as the code and pass the title on in the intent.
        pushService(false).onMessageReceived(push(FirebaseMessageType.VEHICLE_ARRIVED_CODE, "Taxi arrived"));
        Intent opens = shadowOf(shownNotification().contentIntent).getSavedIntent();
        assertEquals(FirebaseMessageType.MAIN_ACTIVITY, opens.getIntExtra("activityCode", -1));
        assertEquals("Taxi arrived", opens.getStringExtra("title"));

        logIn("dispatcher@netcab.hr", "dispatch1");
        RecyclerView list = Robolectric.buildActivity(WaitingTargetsActivity.class).setup().get().findViewById(R.id.rvWaitingTargets);
        runUntil(() -> list.getAdapter() != null);
        int before = list.getAdapter().getItemCount();
        int idTarget = book(new AddTarget(application).setAddress("Ilica 10, Zagreb").setLat(45.8131).setLon(15.9772));
        // The gcm.n keys give the message a notification part rather than data only. With the app
        // in the foreground it must still reload the waiting list, which grows by the order just
        // booked.
        pushService(true).onMessageReceived(new RemoteMessage.Builder("x")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Waiting targets").build());
        runUntil(() -> list.getAdapter().getItemCount() == before + 1);
        server.setOrderStatus(idTarget, 8);
    }

    // ---------------------------------------------------------------- 21. push token

    @Test
    public void newPushTokenIsRegisteredWithTheServer() throws Exception {
        // ANDROID_ID is fixed, so the server can file the new token under this device id as well
        // as on the logged-in account.
        Secure.putString(application.getContentResolver(), Secure.ANDROID_ID, "services-device-1");
        logIn("petra@netcab.hr", "secret2");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("services-token-1");
        runUntil(() -> "services-token-1".equals(server.getFirebaseToken("services-device-1")));
        assertEquals("services-token-1", server.getAccount("petra@netcab.hr").getString("FirebaseToken"));
    }

    // ---------------------------------------------------------------- 22. app update

    private MainActivity updatingMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView taxis = main.findViewById(R.id.tvTaxiAvailability);
        // Waiting for the availability text ensures the main screen has finished its first server
        // round before the menu is used.
        runUntil(() -> taxis.getText().length() > 0);
        return main;
    }

    private void grantStorage() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider caches its roots per process; Robolectric gives each test its own external storage directory
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @Test
    public void updateCheckDownloadsTheNewerApkAndOpensItsInstaller() throws Exception {
        grantStorage();
        MainActivity main = updatingMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_check_for_update));
        Intent install = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a FileProvider content URI for a file named after version 112. The
        // downloaded file must match the server's copy byte for byte (compared as strings).
        assertEquals("content://android.taxi.fileprovider/external_files/NetCab_Admin_112.apk", install.getData().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "NetCab_Admin_112.apk");
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/updates/NetCab/NetCab_Admin_112.apk"))),
                new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void sameVersionDownloadsNothingAndWithoutStorageTheCheckAsksForIt() {
        MainActivity main = updatingMain();
        shadowOf(main).clickMenuItem(R.id.menu_check_for_update);
        // Without WRITE_EXTERNAL_STORAGE, the check asks for it with request code 1341, which
        // Robolectric records as a started REQUEST_PERMISSIONS activity.
        runUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(1341, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        // With 111 reported, granting storage and checking again must start nothing and write no
        // file. The finally block restores 112 for the other tests.
        server.setUpdateVersion(111);
        try {
            shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(main).clickMenuItem(R.id.menu_check_for_update);
            idleAWhile();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "NetCab_Admin_111.apk").exists());
        } finally {
            server.setUpdateVersion(112);
        }
    }

    @Test
    public void aStalledDownloadGivesUpAndTheNextCheckInstalls() {
        grantStorage();
        MainActivity main = updatingMain();
        // The first download stalls and must give up on its own, and the second click right after
        // it downloads and opens the installer.
        server.stallNextUpdateDownload();
        shadowOf(main).clickMenuItem(R.id.menu_check_for_update);
        shadowOf(main).clickMenuItem(R.id.menu_check_for_update);
        assertEquals("application/vnd.android.package-archive", nextStarted(main).getType());
    }

    private static void idleAWhile() {
        // A wall-clock deadline of 1.5 s is used instead of a condition, because the test expects
        // nothing to happen and so there is no event to wait for.
        long end = System.currentTimeMillis() + 1500;
        com.solteno.start.NetCabStart.runUntil(() -> System.currentTimeMillis() > end);
    }

    // ---------------------------------------------------------------- 23. country code

    @Test
    @Config(qualifiers = "hr-rHR")
    public void phonePrefixFollowsTheCountryOfTheLocale() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Spinner prefixes = register.findViewById(R.id.spMobile);
        // Each spinner item is a String array with the country code at 0 and the dial prefix at 1,
        // and the hr-rHR qualifier must select the HR entry.
        runUntil(() -> "HR".equals(((String[]) prefixes.getSelectedItem())[0]));
        assertEquals("+385", ((String[]) prefixes.getSelectedItem())[1]);
    }

    // ---------------------------------------------------------------- 24. encryption

    @Test
    public void encryptedCredentialsLogIn() throws Exception {
        // With the static flag on, Login.toJson encrypts the email and password. Login must still
        // succeed and store the server's IdAppUser, and Decrypt must recover the plain values from
        // the request JSON.
        ReflectionHelpers.setStaticField(AppSettings.class, "enableRijndaelEncryption", true);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etLoginEmail)).setText("ana@netcab.hr");
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText("secret1");
        login.onLoginClick(null);
        runUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(server.getAccount("ana@netcab.hr").getInt("IdAppUser"), Settings.getInstance(application).getIdAppUser());

        JSONObject sent = new JSONObject(new Login().setEmail("ana@netcab.hr").setPassword("secret1").toJson());
        assertNotEquals("ana@netcab.hr", sent.getString("email"));
        assertEquals("ana@netcab.hr", RijndaelHelper.Decrypt(sent.getString("email")));
        assertEquals("secret1", RijndaelHelper.Decrypt(sent.getString("password")));
    }

    // ---------------------------------------------------------------- 25. Ekstra host choice

    private static Intent book(MainActivity main) {
        // Each call presses Book and returns the intent it started, so each poll of runUntil
        // starts a fresh booking that reflects the latest host choice.
        main.onBookClick(null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** MainActivity in Ekstra mode (a fresh host choice), then the pickup chosen in the search screen. */
    private MainActivity ekstraMainWithPickupAt(double lat, double lon) {
        // The mode is switched on only after the main screen shows the nearest taxi. The cached
        // hosts, tariff and host id are then cleared on SendMessageTask and Model, so the next
        // pickup triggers a fresh host choice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView taxis = main.findViewById(R.id.tvTaxiAvailability);
        runUntil(() -> taxis.getText().toString().contains("nearest"));
        ReflectionHelpers.setStaticField(AppSettings.class, "enableEkstraMode", true);
        ReflectionHelpers.setStaticField(SendMessageTask.class, "alternateHosts", null);
        ReflectionHelpers.setStaticField(SendMessageTask.class, "companyTariff", null);
        ReflectionHelpers.setStaticField(SendMessageTask.class, "currentAlternateHostId", 0);
        Model.alternateHosts = null;
        pickUpAt(main, lat, lon);
        return main;
    }

    private static void pickUpAt(MainActivity main, double lat, double lon) {
        main.findViewById(R.id.tvPickupAddress).performClick();
        Intent search = nextStarted(main);
        // Feeds the search screen's result straight back, as if a place had been picked, with its
        // name and coordinates.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("searchterm", "Picked")
                .putExtra("searchLat", lat).putExtra("searchLon", lon));
    }

    @Test
    public void ekstraModeUsesTheHostWhoseAreaHoldsThePickupAndItsTariffUntilThePickupLeavesIt() {
        MainActivity main = ekstraMainWithPickupAt(45.80, 15.95);
        // A pickup at 45.80, 15.95 lies in host 1's area, so booking carries host 1 and its tariff
        // of 1.10 per km and 2.00 start. Both hosts are loaded, and requests switch to host 1's
        // connection.
        runUntil(() -> book(main).getIntExtra("idAlternateHost", 0) == 1);
        Intent booking = book(main);
        assertEquals(1.10, booking.getDoubleExtra("companyTariffPriceKm", 0), 1e-9);
        assertEquals(2.00, booking.getDoubleExtra("companyTariffStartFee", 0), 1e-9);
        assertEquals(2, Model.alternateHosts.size());
        assertEquals("localhost:8443", SendMessageTask.currentConnection);

        // Moving the pickup to 45.3271, 14.4422 leaves that area, so the choice falls back to host
        // 0 and the default 1.20 per km.
        pickUpAt(main, 45.3271, 14.4422);
        runUntil(() -> book(main).getIntExtra("idAlternateHost", -1) == 0);
        assertEquals(1.20, book(main).getDoubleExtra("companyTariffPriceKm", 0), 1e-9);
    }

    @Test
    public void ekstraPickupOutsideEveryHostAreaStaysOnTheStartHostWithTheDefaultTariff() {
        MainActivity main = ekstraMainWithPickupAt(45.3271, 14.4422);
        // Outside every area the intent still carries a tariff, but the host stays 0 and the
        // connection stays at AppSettings.getHost().
        runUntil(() -> book(main).hasExtra("companyTariffPriceKm"));
        Intent booking = book(main);
        assertEquals(0, booking.getIntExtra("idAlternateHost", -1));
        assertEquals(1.20, booking.getDoubleExtra("companyTariffPriceKm", 0), 1e-9);
        assertEquals(AppSettings.getHost(), SendMessageTask.currentConnection);
    }
}
