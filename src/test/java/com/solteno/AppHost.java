/*
 * Base for the Robolectric tests: it gives each test a running server, a freshly started
 * application and reset static app state, then offers helpers for waiting, typing and reading
 * dialogs. A static block installs an https handler factory for the JVM. It sends requests for the
 * listed outside hosts to localhost:8443 and opens every other https URL unchanged. Polling
 * helpers go through NetCabStart.runUntil and fail with "timed out" when it returns false. Dialog
 * helpers always read the newest shown androidx AlertDialog.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solteno.activity.BookingComplete;
import com.solteno.model.Model;
import com.solteno.requests.AddTarget;
import com.solteno.responses.AddTargetResponse;
import com.solteno.server.NetCabServer;
import com.solteno.start.NetCabStart;
import com.solteno.util.AppSettings;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the server stand-in and the app's host for each test, as a fresh app process would be. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /** The outside services' hosts (iPay, Google Places) are not reachable here: their https requests go to the stand-ins. */
    static {
        try {
            // new URL(context, spec) reuses the context's handler when the protocol matches. URLs
            // built on this one therefore open through the JDK handler and do not re-enter the
            // factory, which would recurse.
            URL jdkHttps = new URL("https://localhost:8443/"); // made before the factory: keeps the JDK's https handler
            // Returning null for any protocol other than https leaves the JDK's own handlers in
            // place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Outside hosts are matched by suffix (or exactly, for the maps host). getFile
                    // keeps the path and query, so only the scheme, host and port change.
                    boolean outside = u.getHost().endsWith("ipay.rs") || u.getHost().endsWith("omnipay.rs")
                            || u.getHost().equals("maps.googleapis.com");
                    return new URL(jdkHttps, outside ? "https://localhost:8443" + u.getFile() : u.toString()).openConnection();
                }
            });
        } catch (IOException e) {
            // A bad fixed URL here is a setup error, so class loading fails with it.
            throw new IllegalStateException(e);
        } catch (Error alreadySet) { // a second sandbox's load of this class: the first one's factory serves
        }
    }

    protected NetCabServer server;
    protected Application application;

    @Before
    public void startApp() {
        // Server and host are started anew for each test, so a test does not build on records or
        // app state left by an earlier one.
        server = NetCabServer.start();
        application = NetCabStart.startHost();
        AppSettings.initialize(application);
        // These statics live in the class loader and survive between tests, so the pending
        // handler, the current order id and the session state are cleared by hand.
        ReflectionHelpers.setStaticField(BookingComplete.class, "handler", null);
        MainActivity.idTarget = 0;
        Model.currentState = Model.SessionState.WithoutOrder;
    }

    protected static void runUntil(BooleanSupplier condition) {
        assertTrue("timed out", NetCabStart.runUntil(condition));
    }

    /**
     * Marks the account as logged in only in Settings; no request is sent, so the server must
     * already know the credentials for later calls.
     */
    protected void logIn(String email, String password) {
        Settings settings = Settings.getInstance(application);
        settings.setEmail(email);
        settings.setPassword(password);
        settings.setLoginActive(true);
    }

    protected void grantPermissions() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /** The newest app dialog shown (HapticDialog, TermsDialog...), or null. */
    protected static AlertDialog latestAlert() {
        // Scans the shown dialogs from newest to oldest. Dialogs that are not androidx
        // AlertDialogs, such as the platform date and time pickers, are skipped.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    protected static String alertMessage() {
        AlertDialog dialog = latestAlert();
        // Reads the standard android.R.id.message view; returns null when no alert has been shown.
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** Waits for a dialog with this message (a string resource id). */
    protected static void awaitAlert(Activity activity, int messageId) {
        // Polls because the alert usually appears only after a server reply. The comparison uses
        // the resolved string, so the check also passes if an older alert with the same message is
        // still the newest.
        runUntil(() -> activity.getString(messageId).equals(alertMessage()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Sends a customer order of ana's as BookingOverview sends it; returns its id. */
    protected int book(AddTarget order) {
        // The order is sent synchronously with a fixed account's credentials and the current time
        // as its booking time, so the id is known when this returns.
        AddTargetResponse answer = (AddTargetResponse) new SendMessageTask(null, application)
                .executeSynchronously(order.setEmail("ana@netcab.hr").setPassword("secret1").setBookAtTime(new Date()));
        // A target status of 0 is what the order must come back with to count as accepted here.
        assertEquals(0, answer.getTargetStatus());
        return answer.getIdTarget();
    }

    protected static Intent nextStarted(Activity activity) {
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then removes
        // it, so the next call waits for the next start.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
