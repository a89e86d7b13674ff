/*
 * main hands Session.run to JUnitCore, prints each failure trace to stderr and exits with 0 only
 * on success. Inside the session, the first intent ActivityAutologin starts is taken from its
 * shadow and replayed into MainActivity, and each screen's text is printed once it settles. Every
 * wait goes through runUntil, so each is bounded by the same wall-clock timeout.
 */
package com.solteno.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solteno.MainActivity;
import com.solteno.Settings;
import com.solteno.activity.ActivityAutologin;
import com.solteno.server.NetCabServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start: the NetCab server stand-in, then the app under Robolectric (its host here) from its launcher
 * ActivityAutologin, logged in with a saved account, to MainActivity. Prints what each screen shows.
 * Run with: mvn -q test-compile exec:exec
 */
public final class NetCabStart {
    /**
     * Wall-clock limit for each runUntil wait, in milliseconds.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner build the Android environment that
        // every call in Session relies on.
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() {
            NetCabServer.start();
            Application application = startHost();
            // The account and loginActive flag are stored before ActivityAutologin is built, so
            // they are in place when its setup runs.
            Settings settings = Settings.getInstance(application);
            settings.setEmail("ana@netcab.hr");
            settings.setPassword("secret1");
            settings.setLoginActive(true);
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

            Activity autologin = Robolectric.buildActivity(ActivityAutologin.class).setup().get();
            print(autologin);
            // peekNextStartedActivity only looks and leaves the intent queued;
            // getNextStartedActivity then removes it. A timeout gives null and the AssertionError
            // below.
            Intent next = runUntil(() -> shadowOf(autologin).peekNextStartedActivity() != null)
                    ? shadowOf(autologin).getNextStartedActivity() : null;
            if (next == null) {
                throw new AssertionError("ActivityAutologin did not open the next screen");
            }
            // Built from the very intent ActivityAutologin started, so MainActivity receives
            // whatever extras it carries.
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            TextView availability = main.findViewById(com.galdavex.netcab.R.id.tvTaxiAvailability);
            // The result is not checked, so after a timeout the screen is printed as it stands.
            runUntil(() -> availability.getText().length() > 0);
            print(main);
        }
    }

    /** Does what Android does for the app before its first screen: creates the content providers of its manifest. */
    @SuppressWarnings("unchecked")
    public static Application startHost() {
        Application application = RuntimeEnvironment.getApplication();
        try {
            ProviderInfo[] providers = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                if (!provider.name.equals("androidx.core.content.FileProvider")) {
                    Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return application;
    }

    /** Runs the main looper (its clock ten times faster than real time) until the condition holds or 30 s pass. */
    public static boolean runUntil(BooleanSupplier condition) {
        // The condition is checked before each step, so one already true returns at once. Each
        // pass moves the looper 100 ms and sleeps 10 ms, so the 30000 ms limit allows about 3000
        // passes.
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the wait as unmet.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        // Prints, for example, "[MainActivity]" followed by one indented line per non-empty
        // visible text, in tree order.
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("[" + activity.getClass().getSimpleName() + "]" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped with its whole subtree, even if its children are
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // instanceof also matches TextView subclasses such as Button and EditText, so their labels
        // and contents are listed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
