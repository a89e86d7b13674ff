/*
 * Drives the dispatcher and admin screens under Robolectric against the test server that AppHost
 * exposes, booking orders through the network layer and then checking what the screens show and
 * send. Each test logs in as the role it needs, builds the activity, and polls with runUntil until
 * asynchronous loads and refreshes land before asserting. Booked orders stay in the server's
 * shared state, so several tests end by moving theirs to status 8, so that later tests do not find
 * them still open. Rows are reached through helpers that scroll the list and wait until the row's
 * view is bound, because an off-screen position has no view.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.netcab.R;
import com.solteno.activity.ActivityActiveVehicles;
import com.solteno.activity.ActivityVehicleDetails;
import com.solteno.activity.WaitingTargetsActivity;
import com.solteno.requests.AddTarget;
import com.solteno.requests.GetStatus;
import com.solteno.requests.HandleWaitingTarget;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetActiveVehiclesResponse;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.TaxiMessageResponse;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dispatcher's waiting targets; the admin's active vehicles and a vehicle's details. */
public class DispatcherTest extends AppHost {

    /**
     * The new order is appended, so it is read at the last adapter position, and it must start
     * collapsed with its action panel GONE. Handling is then tried three ways, and only the last
     * one removes the row.
     */
    @Test
    public void bookedOrderIsListedAndHandledWithUnitAndMinutes() {
        int id = book("Ilica 1, Zagreb", "DispatcherTest handle", false);
        RecyclerView list = waitingTargets().findViewById(R.id.rvWaitingTargets);
        int last = list.getAdapter().getItemCount() - 1;
        View row = row(list, last);
        assertEquals("Ilica 1, Zagreb", text(row, R.id.waiting_target_address));
        assertEquals("DispatcherTest handle", text(row, R.id.waiting_target_remark));
        assertEquals("+385911234567", text(row, R.id.waiting_target_phone));
        assertEquals(View.GONE, row.findViewById(R.id.waiting_target_actions).getVisibility());

        expand(list, last);
        handle(list, last, "45", ""); // no minutes entered: nothing is sent
        runUntil(() -> application.getString(R.string.arriving_minutes_missing).equals(ShadowToast.getTextOfLatestToast()));
        handle(list, last, "99", "7"); // no such unit: the server refuses
        runUntil(() -> application.getString(R.string.dialog_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // A refusal from the server closes the dialog but keeps the order: the count is still last
        // + 1.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(last + 1, list.getAdapter().getItemCount());
        handle(list, last, "45", "7");
        runUntil(() -> list.getAdapter().getItemCount() == last);

        // The booking account asks for the same order's status directly, so the unit and minutes
        // typed into the dialog are shown to have reached the server and not only the list.
        GetStatusResponse status = (GetStatusResponse) send(new GetStatus().setEmail("ana@netcab.hr")
                .setPassword("secret1").setImei("").setIdTarget(id));
        assertEquals(GetStatusResponse.STATUS_DRIVING, status.getStatus());
        assertEquals("45", status.getUnitId());
        assertEquals("7", status.getArrivalTime());
        server.setOrderStatus(id, 8); // unit 45 free again
    }

    /**
     * The order is booked after the list has loaded, so it appears only once the
     * NEW_WAITING_TARGET broadcast makes the screen reload. It lands at index before, the old
     * count. Tapping Not handled then drops it from the list, and the server stores
     * STATUS_UNHANDLED.
     */
    @Test
    public void newWaitingTargetPushRefreshesTheListAndNotHandledMarksTheOrder() {
        WaitingTargetsActivity activity = waitingTargets();
        RecyclerView list = activity.findViewById(R.id.rvWaitingTargets);
        int before = list.getAdapter().getItemCount();
        int id = book("Praška ulica 5, Zagreb", "DispatcherTest push", false);

        application.sendOrderedBroadcast(new Intent("NEW_WAITING_TARGET").putExtra("title", "NetCab")
                .putExtra("body", "New order"), null);
        runUntil(() -> list.getAdapter().getItemCount() == before + 1);
        assertEquals("DispatcherTest push", text(row(list, before), R.id.waiting_target_remark));

        expand(list, before).findViewById(R.id.waiting_target_unhandled).performClick();
        runUntil(() -> list.getAdapter().getItemCount() == before);
        assertEquals(GetStatusResponse.STATUS_UNHANDLED, server.getOrder(id).optInt("Status"));
    }

    /**
     * Booking order matters: the anonymous order goes in first, so the customer's order sits at
     * the last position and the anonymous one just above it.
     */
    @Test
    public void callDialsTheCustomerAndAnOrderWithoutPhoneOnlySaysSo() {
        int anonymous = book("Petrova ulica 52, Zagreb", "DispatcherTest no phone", true);
        int customer = book("Vlaška ulica 70, Zagreb", "DispatcherTest call", false);
        WaitingTargetsActivity activity = waitingTargets();
        RecyclerView list = activity.findViewById(R.id.rvWaitingTargets);
        int last = list.getAdapter().getItemCount() - 1;

        expand(list, last).findViewById(R.id.waiting_target_call_layout).performClick();
        // ACTION_DIAL only opens the dialer with the number filled in, and the tel: URI carries
        // the order's phone.
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+385911234567", dial.getDataString());

        // The anonymous order has an empty phone field. Tapping Call on it must only show a toast,
        // and the started-activity queue must stay empty.
        View noPhone = expand(list, last - 1);
        assertEquals("", text(noPhone, R.id.waiting_target_phone));
        noPhone.findViewById(R.id.waiting_target_call_layout).performClick();
        assertEquals(activity.getString(R.string.customer_has_no_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        server.setOrderStatus(customer, 8);
        server.setOrderStatus(anonymous, 8);
    }

    @Test
    public void adminSeesTheFleetRefreshedAndAVehiclesStatisticsAndRides() {
        logIn("admin@netcab.hr", "admin123");
        ActivityActiveVehicles activity = Robolectric.buildActivity(ActivityActiveVehicles.class,
                new Intent(application, ActivityActiveVehicles.class)).setup().get();
        ListView list = activity.findViewById(R.id.lvActiveVehicles);
        // The wait needs both an adapter and all six vehicles. Positions are not assumed, so unit
        // 45 is found by scanning for its UnitId.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        int unit45 = 0;
        while (!"45".equals(((GetActiveVehiclesResponse.ActiveVehicle) list.getAdapter().getItem(unit45)).UnitId)) {
            unit45++;
        }
        View row = row(list, unit45);
        assertEquals("45", text(row, R.id.tvActiveVehicleNumber));
        assertEquals("Josip Knežević", text(row, R.id.tvActiveVehicleDriver));
        assertEquals("Free", text(row, R.id.tvActiveVehicleStatus));

        int id = book("Kaptol 31, Zagreb", "DispatcherTest ride", false);
        // The order is handled by a direct request as the dispatcher, not through this screen, so
        // the row can turn Busy only if the fleet list refreshes itself.
        send(new HandleWaitingTarget().setEmail("dispatcher@netcab.hr").setPassword("dispatch1").setIdTarget(id)
                .setUnitId("45").setArrivalMinutes(5).setHandled(true));
        // unit45 is reassigned in the loop and so cannot be captured by the lambda; this
        // effectively final copy can.
        int position = unit45;
        runUntil(() -> "Busy".equals(text(row(list, position), R.id.tvActiveVehicleStatus)));

        row(list, unit45).performClick();
        // The row click starts the details screen, and the started intent is built into a real
        // activity so its extras carry the unit number and driver.
        ActivityVehicleDetails details = Robolectric.buildActivity(ActivityVehicleDetails.class,
                nextStarted(activity)).setup().get();
        assertEquals("45", text(details, R.id.tvVehicleNumber));
        assertEquals("Josip Knežević", text(details, R.id.tvDriverName));
        // Statistics arrive asynchronously; once the start kilometres show, the max speed from the
        // same load is checked without waiting.
        runUntil(() -> "175300.0".equals(text(details, R.id.tvTaximeterStartKm)));
        assertEquals("112.0", text(details, R.id.tvMaxSpeed));

        details.findViewById(R.id.btnActiveRides).performClick();
        ListView rides = details.findViewById(R.id.lvActiveRides);
        runUntil(() -> rides.getAdapter() != null && rides.getAdapter().getCount() > 0);
        View ride = row(rides, rides.getAdapter().getCount() - 1);
        assertEquals("Kaptol 31, Zagreb", text(ride, R.id.tvActiveRideStreet));
        // The order just handled is expected as the last ride, labelled with the text of
        // status_2_str.
        assertEquals(details.getString(R.string.status_2_str), text(ride, R.id.tvActiveRideStatus));
        server.setOrderStatus(id, 8);
    }

    /**
     * The two tab buttons toggle visibility: Active rides shows lvActiveRides and hides
     * svStatistics, and Statistics does the reverse. Driver 102 has no open rides, so the adapter
     * is set but empty.
     */
    @Test
    public void switchingTabsShowsEitherRidesOrStatistics() {
        logIn("admin@netcab.hr", "admin123");
        Intent intent = new Intent(application, ActivityVehicleDetails.class).putExtra("idVehicle", 2)
                .putExtra("vehicleNumber", 17).putExtra("driverName", "Marija Kovačević").putExtra("idDriver", 102);
        ActivityVehicleDetails details = Robolectric.buildActivity(ActivityVehicleDetails.class, intent).setup().get();
        ListView rides = details.findViewById(R.id.lvActiveRides);
        View statistics = details.findViewById(R.id.svStatistics);

        details.findViewById(R.id.btnActiveRides).performClick();
        runUntil(() -> rides.getAdapter() != null);
        assertEquals(0, rides.getAdapter().getCount());
        assertEquals(View.VISIBLE, rides.getVisibility());
        assertEquals(View.GONE, statistics.getVisibility());

        details.findViewById(R.id.btnStatistics).performClick();
        runUntil(() -> "71.9".equals(text(details, R.id.tvTotal)));
        assertEquals("55.0", text(details, R.id.tvTaximeterDifferenceKm));
        // Price per km is the total divided by a distance: 71.9 / 33.8 ≈ 2.127 by GPS and 71.9 /
        // 55.0 ≈ 1.307 by taximeter. The expected text is Java's String.valueOf of each double, so
        // the screen must show the unrounded quotient.
        assertEquals(String.valueOf(71.9 / 33.8), text(details, R.id.tvPricePerKmGps));
        assertEquals(String.valueOf(71.9 / 55.0), text(details, R.id.tvPricePerKmTaximeter));
        assertEquals(View.GONE, rides.getVisibility());
        assertEquals(View.VISIBLE, statistics.getVisibility());
    }

    /**
     * Driver 107 has no shift, so the total and both distances are zero. In Java 0.0 / 0.0 is NaN,
     * and the test requires 0.0 in both price fields instead.
     */
    @Test
    public void aShiftWithNoKilometresYetShowsNoPricePerKm() {
        logIn("admin@netcab.hr", "admin123");
        Intent intent = new Intent(application, ActivityVehicleDetails.class).putExtra("idDriver", 107); // no shift record
        ActivityVehicleDetails details = Robolectric.buildActivity(ActivityVehicleDetails.class, intent).setup().get();
        runUntil(() -> "0.0".equals(text(details, R.id.tvTotal)));
        assertEquals("0.0", text(details, R.id.tvPricePerKmGps));
        assertEquals("0.0", text(details, R.id.tvPricePerKmTaximeter));
    }

    /** A customer order (an anonymous one carries a device id instead). */
    private int book(String street, String remark, boolean anonymous) {
        // Every order uses the same pickup coordinates, so tests tell rows apart by remark. The
        // anonymous variant adds a device id and enables anonymous orders.
        AddTarget order = new AddTarget(application).setAddress(street).setLat(45.8150).setLon(15.9819).setRemark(remark);
        return book(anonymous ? order.setImei("dispatcher-test-device").setEnableAnonymousOrders(true) : order);
    }

    private TaxiMessageResponse send(TaxiMessage message) {
        // Runs the request on the calling thread and returns the parsed response, so the
        // assertions can follow straight away.
        return new SendMessageTask(null, application).executeSynchronously(message);
    }

    /** The dispatcher opens the waiting targets (from the menu) and the list arrives. */
    private WaitingTargetsActivity waitingTargets() {
        logIn("dispatcher@netcab.hr", "dispatch1");
        WaitingTargetsActivity activity = Robolectric.buildActivity(WaitingTargetsActivity.class,
                new Intent(application, WaitingTargetsActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvWaitingTargets);
        runUntil(() -> list.getAdapter() != null);
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds holders only for positions on screen, so the list is scrolled first
        // and then given time to lay out.
        list.scrollToPosition(position);
        runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps Handled on the expanded row and confirms the dialog with this unit and these minutes. */
    private static void handle(RecyclerView list, int position, String unit, String minutes) {
        // The caller must have expanded the row first, because the Handled button lives in the
        // action panel that starts hidden.
        row(list, position).findViewById(R.id.waiting_target_handled).performClick();
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.waiting_target_unit)).setText(unit);
        ((EditText) dialog.findViewById(R.id.waiting_target_arriving_minutes)).setText(minutes);
        // Empty strings are typed as they are, so a call can exercise the dialog's own validation
        // of missing minutes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the row and returns it once its actions show. */
    private static View expand(RecyclerView list, int position) {
        row(list, position).performClick();
        // The row is looked up afresh on each poll and on return, because expanding can rebind the
        // item to another view.
        runUntil(() -> row(list, position).findViewById(R.id.waiting_target_actions).getVisibility() == View.VISIBLE);
        return row(list, position);
    }

    private static View row(ListView list, int position) {
        list.setSelection(position);
        runUntil(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // ListView children exist only for visible positions, so the child index is the position
        // minus the first visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
