/*
 * Robolectric tests of ActivityAutologin as the app's entry point. After logIn with an email and
 * password it forwards to MainActivity, which then shows the pickup address and the taxi
 * availability. With no active network it shows the connectivity error dialog. Started with an
 * activityCode extra and a Firebase dynamic link, it forwards to WaitingTargetsActivity and stores
 * the email the link carries. Each activity is built with Robolectric.buildActivity(...).setup(),
 * which runs its lifecycle through resume, and the tests rely on helpers inherited from AppHost.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.widget.TextView;

import com.galdavex.netcab.R;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.solteno.activity.ActivityAutologin;
import com.solteno.activity.WaitingTargetsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start with a saved account, and the main screen. */
public class StartTest extends AppHost {

    @Test
    public void savedAccountLogsInAndMainScreenShowsAddressAndTaxis() {
        logIn("ana@netcab.hr", "secret1");
        grantPermissions();
        ActivityAutologin autologin = Robolectric.buildActivity(ActivityAutologin.class).setup().get();
        // The Intent that autologin started next; the asserts below check both its target class
        // and its extras.
        Intent next = nextStarted(autologin);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra fails this check unless REGISTER_LATER
        // is itself 0.
        assertEquals(Globals.REGISTER_LATER, next.getIntExtra(Globals.EXTRA_CONNECTION_STATE, 0));
        assertTrue(autologin.isFinishing());
        // A fresh ActivityAutologin must forward to MainActivity again, so the forward holds on a
        // later start and not only on the first.
        Intent again = nextStarted(Robolectric.buildActivity(ActivityAutologin.class).setup().get()); // a second start
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());

        // MainActivity is built with the very Intent that autologin produced, so it sees the same
        // extras a real start would pass.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView address = main.findViewById(R.id.tvPickupAddress);
        TextView taxis = main.findViewById(R.id.tvTaxiAvailability);
        // The asserts wait until the taxi line mentions "nearest", so they check the final text
        // and not an earlier one.
        runUntil(() -> taxis.getText().toString().contains("nearest"));
        assertEquals("Kaptol 31, Zagreb", address.getText().toString());
        assertEquals("4 taxis available, the nearest is 1 min away", taxis.getText().toString());
    }

    @Test
    public void withoutConnectionTheErrorDialogShows() {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active NetworkInfo, ConnectivityManager.getActiveNetworkInfo() returns null,
        // so the app sees no network. This test calls no logIn.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        grantPermissions();
        ActivityAutologin autologin = Robolectric.buildActivity(ActivityAutologin.class).setup().get();
        awaitAlert(autologin, R.string.dialog_connectivity_error);
    }

    @Test
    public void pushForWaitingTargetOpensWaitingTargetsAndDeepLinkStoresEmail() {
        logIn("dispatcher@netcab.hr", "dispatch1");
        grantPermissions();
        Intent intent = new Intent(application, ActivityAutologin.class).putExtra("activityCode", 1);
        // NO_WRAP keeps the Base64 text on one line, so no newline ends up inside the link URL.
        String email = Base64.encodeToString("new@netcab.hr".getBytes(), Base64.NO_WRAP);
        // The link carries the encoded email after "un="; the test then expects the app to decode
        // it.
        DynamicLinkData link = new DynamicLinkData(null, "https://netcab.page.link/un=" + email, 0, 0L, null, null);
        // The link data is stored under the extra key that the Firebase Dynamic Links library
        // reads from an incoming Intent, so the activity finds it as if the link had opened the
        // app.
        SafeParcelableSerializer.serializeToIntentExtra(link, intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");

        ActivityAutologin autologin = Robolectric.buildActivity(ActivityAutologin.class, intent).setup().get();
        Intent next = nextStarted(autologin);
        assertEquals(WaitingTargetsActivity.class.getName(), next.getComponent().getClassName());
        // The decoded address is expected, not its Base64 form.
        assertEquals("new@netcab.hr", Settings.getInstance(application).getEmail());
    }
}
