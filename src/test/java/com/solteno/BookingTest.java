/*
 * Runs the booking flow end to end under Robolectric. It starts at the main screen, moves through
 * address search, the booking form and the payment sheet, and ends with the order the server
 * stored or the main screen's order panel. Screens are linked by hand: an activity is built from
 * the intent its caller started, and its result is fed back with receive, mirroring the app's
 * activity-result chain. Because most steps wait on server replies or fragment transactions,
 * helpers poll with runUntil. Options are switched by writing AppSettings statics between steps,
 * and order fields are compared as one "|"-joined string.
 */
package com.solteno;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.galdavex.netcab.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.netcab.R;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;
import com.solteno.activity.ActivityIPayTermsAndConditions;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.BookingComplete;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.MonriPaymentCardListActivity;
import com.solteno.activity.SearchActivity;
import com.solteno.itemadapter.HistoryAdapter;
import com.solteno.model.Model;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.requests.HandleWaitingTarget;
import com.solteno.util.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Search, book, price estimate, payment type, booking complete, following the order, history. */
public class BookingTest extends AppHost {

    @Test
    public void pickupSearchListsTheServersAddressesOrGooglePlacesAndTheChosenAddressIsBooked() {
        MainActivity main = mainScreen().get();
        SearchActivity search = openSearch(main, tvPickupAddress);
        RecyclerView list = search.findViewById(listView1);
        // The adapter that holds the server's list is kept so the test can see it being replaced
        // once a query runs.
        RecyclerView.Adapter<?> serverList = list.getAdapter();
        ((SearchView) search.findViewById(searchview)).setQuery("Nowhere street", false);
        // A query with no match must swap in a new, empty adapter and show no error dialog.
        runUntil(() -> list.getAdapter() != serverList && list.getAdapter().getItemCount() == 0);
        assertNull(latestAlert());
        // "Arena Zagreb" must give exactly one row; row 0 is tapped and the search finishes.
        choose(search, "Arena Zagreb", 1, 0);
        // The finished search's result is handed to the main screen, which fills in the pickup
        // line from it.
        receive(main, search);
        assertEquals("Arena Zagreb, Ulica Vice Vukova 8, Zagreb", text(main, tvPickupAddress));

        search = openSearch(main, tvPickupAddress);
        // This query gives two rows, and the second one (position 1) is chosen.
        choose(search, "Ilica", 2, 1);
        receive(main, search);
        assertEquals("Ilica 242, Zagreb", text(main, tvPickupAddress));
        // A booking screen opened afterwards takes the pickup address from the main screen.
        assertEquals("Ilica 242, Zagreb", text(openBooking(main), tvLocationAdress));
    }

    @Test
    public void loggedInUserBooksWithCategoriesCompanyOrderAndPreorderTime() throws Exception {
        MainActivity main = mainScreen().get();
        shadowOf(main).clickMenuItem(menu_login);
        // The login result reaches the main screen, so the booking screen opened next belongs to a
        // logged-in user and loads that user's categories.
        receive(main, logInOnScreen(nextStarted(main)));
        BookingOverview booking = openBooking(main);
        // The company-order option is shown only after the categories have loaded asynchronously,
        // so the test waits for it before clicking anything.
        runUntil(() -> booking.findViewById(orderOnCmpy).isShown());
        assertEquals("Pet-friendly driver", text(booking, cbType2));
        assertEquals("Estate car", text(booking, cbType3));
        // Clicks, in order, two category checkboxes, company order, "later" and the date row; the
        // last of these opens the date picker read below.
        for (int id : new int[] {cbType2, cbType3, orderOnCmpy, rbLater, llDate}) {
            booking.findViewById(id).performClick();
        }
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The newest dialog is the date picker opened by the llDate click.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(BUTTON_POSITIVE).performClick();
        setTime(booking, 10, 30);
        type(booking, etNote, "Ring twice");

        JSONObject order = bookCash(booking);
        // The checked boxes are sent as id lists, [2,3] for drivers and [3] for vehicles, together
        // with the company and preorder flags and the note.
        assertEquals("Kaptol 31, Zagreb|[2,3]|[3]|true|true|Ring twice|CASH", fields(order, "Street", "DriverTypes",
                "VehicleTypes", "CompanyOrder", "Preorder", "Remark", "PaymentType"));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        // Only the date and hh:mm are compared; the seconds are not set by the picker, so they are
        // left open.
        assertTrue(order.getString("BookAtTime").startsWith(day + " 10:30:"));
    }

    @Test
    public void notLoggedInBookingAsksForLoginAndTheSameFormIsThenSent() throws Exception {
        MainActivity main = mainScreen().get();
        BookingOverview booking = openBooking(main);
        type(booking, etNote, "Gate B");
        click(booking, btnBookNow);
        // Book now without a login starts the login screen. Once its result comes back, the form
        // keeps the note and is sent under the logged-in user id 1.
        receive(booking, logInOnScreen(assertStarted(booking, ActivityLogin.class)));
        assertEquals("Gate B", text(booking, etNote));
        assertEquals("Kaptol 31, Zagreb|Gate B|1", fields(bookCash(booking), "Street", "Remark", "IdAppUser"));
    }

    @Test
    public void formRememberedAtLoginComesBackAsABookingForNow() throws Exception {
        MainActivity main = mainScreen().get();
        flag("enableAnonymousOrders", "true"); // the screen's own anonymous-order string stays off: the form is kept
        BookingOverview booking = openBooking(main);
        type(booking, etNote, "Gate B");
        click(booking, btnBookNow);
        // Cash is picked before the login screen is handled, so the whole form, payment included,
        // is waiting when the login result arrives.
        tapSheet(booking, tvPaymentTypeCash);
        receive(booking, logInOnScreen(assertStarted(booking, ActivityLogin.class)));
        // Back closes this screen. A booking screen opened again from the main screen brings back
        // the remembered note and sends it with Preorder false.
        booking.onBackPressed();
        assertEquals("Gate B|false", fields(bookCash(openBooking(main)), "Remark", "Preorder"));
    }

    @Test
    public void destinationIsObligatoryWhenSetAndItsPriceIsEstimated() throws Exception {
        ana();
        BookingOverview booking = openBooking(mainScreen().get());
        // The flag is set after the screen is open, so it only takes effect when Book now is
        // clicked.
        flag("enableDestinationObligatory", true);
        click(booking, btnBookNow);
        awaitAlert(booking, R.string.destination_obligatory_message);

        SearchActivity search = openSearch(booking, linearLayoutDestination);
        // "Ilica 242" must give exactly one row; row 0 is chosen as the destination.
        choose(search, "Ilica 242", 1, 0);
        receive(booking, search);
        assertEquals(View.GONE, booking.findViewById(linearLayoutPrice).getVisibility()); // the route is asked off the main thread
        // The price line appears once the route and estimate have come back: distance, time and
        // the price with and without waiting.
        runUntil(() -> "3.21 km, about 6 min: 6.35 EUR (6.95 EUR with waiting)".equals(text(booking, tvPriceText)));
        flag("priceConfirmationMandatory", true);
        click(booking, btnBookNow);
        // Because confirmation is mandatory, a dialog with the expected price comes up before
        // sending, and the positive button sends the order.
        assertEquals("You can expect to pay 6 EUR for this ride", alertMessage());
        latestAlert().getButton(BUTTON_POSITIVE).performClick();
        runUntil(booking::isFinishing);
        // The destination's name and coordinates from the search result are stored with the order.
        assertEquals("Ilica 242, Zagreb|45.8151|15.9405",
                fields(server.getOrder(MainActivity.idTarget), "DestinationAddress", "DestinationLat", "DestinationLon"));
    }

    @Test
    public void paymentSheetOffersTheSavedCardAndCardDetails() throws Exception {
        ana();
        // The saved card is written to the shared preferences as a Gson JSON list and flagged as
        // default, so the payment sheet offers it.
        Settings.getInstance(application).setIdAppUser(1);
        MonriPaymentCardModel card = new MonriPaymentCardModel("4111111111111111", 12, 2030, "123");
        card.setDefaultPaymentCard(true);
        application.getSharedPreferences("MonriPaymentCards", 0).edit()
                .putString("MonriPaymentCardsList", new Gson().toJson(Collections.singletonList(card))).commit();
        BookingOverview booking = openBooking(mainScreen().get());

        // With this flag on, card details open the terms screen instead of the card list; the flag
        // is switched off again before the second attempt.
        flag("enablePaymentTypeIPay", true);
        click(booking, btnBookNow);
        tapSheet(booking, tvPaymentCardDetails);
        assertStarted(booking, ActivityIPayTermsAndConditions.class);
        flag("enablePaymentTypeIPay", false);

        click(booking, btnBookNow);
        // The sheet labels the saved card by brand and its last four digits.
        assertEquals("Visa 1111", text(sheet(booking), tvPaymentTypeCard));
        tapSheet(booking, tvPaymentCardDetails);
        Intent cards = assertStarted(booking, MonriPaymentCardListActivity.class);
        // A cancelled card list returns without choosing anything. The card row on the sheet then
        // sends the order with the default card.
        shadowOf(booking).receiveResult(cards, Activity.RESULT_CANCELED, null);
        tapSheet(booking, tvPaymentTypeCard);
        runUntil(booking::isFinishing);
        assertEquals("CREDIT_CARD|Visa|1111",
                fields(server.getOrder(MainActivity.idTarget), "PaymentType", "PaymentCardType", "PaymentCardMask"));
    }

    @Test
    public void bookingCompleteScreenHandsTheOrderToTheMainScreen() {
        ana();
        MainActivity main = mainScreen().get();
        BookingOverview booking = openBooking(main);
        bookCash(booking);
        receive(main, booking);
        // After receiving the booking result, the main screen starts the completion screen, which
        // is built from that intent.
        BookingComplete complete = Robolectric.buildActivity(BookingComplete.class, nextStarted(main)).setup().get();
        runUntil(complete::isFinishing); // it closes itself after ten seconds
        receive(main, complete);
        assertEquals(2, DatabaseUtils.queryNumEntries(new DatabaseHandler(application).getReadableDatabase(), "bookings",
                "email = 'ana@netcab.hr' AND password IS NULL")); // both screens record the booking, not the password
        runUntil(() -> "Searching for a taxi".equals(text(main, tvOrderStatus)));
        // Once both screens have handed over, the main screen shows the order as searching and the
        // session holds an order.
        assertEquals(Model.SessionState.WithOrder, Model.currentState);
    }

    @Test
    public void orderIsFollowedUntilTheDispatcherAssignsAUnit() throws Exception {
        ana();
        ActivityController<MainActivity> controller = mainScreen();
        MainActivity main = controller.get();
        BookingOverview booking = openBooking(main);
        // The main screen is paused while the booking is sent, and resumed afterwards without any
        // result being delivered to it; the status line must still appear.
        controller.pause();
        int idTarget = bookCash(booking).getInt("IdTarget");
        controller.resume();
        runUntil(() -> "Searching for a taxi".equals(text(main, tvOrderStatus)));
        // Driver, car and arrival lines stay hidden until a unit has been assigned.
        for (int line : new int[] {tvOrderDriver, tvOrderCar, tvOrderEta}) {
            assertEquals(View.GONE, main.findViewById(line).getVisibility());
        }

        // A dispatcher account marks the order as handled, with unit 12 arriving in 4 minutes. The
        // request runs asynchronously, so the status is polled.
        new SendMessageTask(null, application).execute(new HandleWaitingTarget().setEmail("dispatcher@netcab.hr")
                .setPassword("dispatch1").setIdTarget(idTarget).setUnitId("12").setArrivalMinutes(4).setHandled(true));
        runUntil(() -> "Taxi on the way".equals(text(main, tvOrderStatus)));
        assertEquals("Driver: Ivan Horvat", text(main, tvOrderDriver));
        assertEquals("Car: ZG 1234-AB Škoda Octavia", text(main, tvOrderCar));
        assertEquals("Arrives in 4 min", text(main, tvOrderEta));
        assertEquals(View.VISIBLE, main.findViewById(tvOrderEta).getVisibility());
        ListView messages = main.findViewById(lvMessages);
        // The assignment also adds a message; the first row of the message list is rendered and
        // read.
        assertEquals("Unit 12 arrives in 4 min", text(messages.getAdapter().getView(0, null, messages), lbl_msg_text));

        // Once the server changes this order's status, the main screen opens payment for it,
        // clears the current order id and hides the order panel.
        server.setOrderStatus(idTarget, 4);
        assertEquals(idTarget, assertStarted(main, ActivityPayment.class).getIntExtra("IdTarget", 0));
        assertEquals(0, MainActivity.idTarget);
        assertEquals(View.GONE, main.findViewById(llOrderPanel).getVisibility());
    }

    @Test
    public void orderHistoryListsTheBookedOrder() {
        ana();
        MainActivity main = mainScreen().get();
        bookCash(openBooking(main));
        shadowOf(main).clickMenuItem(menu_order_history);
        // The history menu shows a list dialog; the test waits until its adapter is a
        // HistoryAdapter before reading the first row.
        runUntil(() -> latestAlert() != null && latestAlert().getListView().getAdapter() instanceof HistoryAdapter);
        ListView list = latestAlert().getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Kaptol 31, Zagreb", text(row, lbl_history_title));
        assertEquals("Searching for a taxi", text(row, lbl_history_status));
        assertEquals("0.00 EUR", text(row, tvPrice));
    }

    @Test
    public void pastPreorderTimeAndPickupOutsideTheServiceAreaAreRefused() throws Exception {
        ana();
        MainActivity main = mainScreen().get();
        BookingOverview booking = openBooking(main);
        click(booking, rbLater);
        // 00:00 is expected to be refused as a past time. After OK, the screen puts another time
        // in its place, and that time is what the order then carries.
        setTime(booking, 0, 0);
        awaitAlert(booking, R.string.time_in_past_alert);
        latestAlert().getButton(BUTTON_POSITIVE).performClick();
        runUntil(() -> !"00:00".equals(text(booking, tvPreOrderTime)));
        assertTrue(bookCash(booking).getString("BookAtTime").contains(" " + text(booking, tvPreOrderTime) + ":"));

        Location split = new Location("fused");
        split.setLatitude(43.5081);
        split.setLongitude(16.4402);
        // Reaches the LocationCallback held by the main screen's tracker through reflection, then
        // feeds it a fix far from the default pickup.
        LocationCallback fix = getField(getField(main, "tracker"), "mLocationCallback");
        fix.onLocationResult(LocationResult.create(Collections.singletonList(split)));
        // That fix resolves to no address, so the pickup line says so, and the booking that
        // follows is refused as outside the service area.
        runUntil(() -> "No address found".equals(text(main, tvPickupAddress)));
        BookingOverview far = openBooking(main);
        click(far, btnBookNow);
        tapSheet(far, tvPaymentTypeCash);
        awaitAlert(far, R.string.dialog_out_of_service_area);
        // After the refusal, Book now is enabled again, so the user can try once more.
        assertTrue(far.findViewById(btnBookNow).isEnabled());
    }

    /**
     * Returns the controller as well, so tests can pause and resume the screen. Readiness is
     * judged by the first pickup address appearing.
     */
    private ActivityController<MainActivity> mainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> "Kaptol 31, Zagreb".equals(text(controller.get(), tvPickupAddress)));
        return controller;
    }

    private static BookingOverview openBooking(MainActivity main) {
        click(main, btnBook);
        return Robolectric.buildActivity(BookingOverview.class, nextStarted(main)).setup().get();
    }

    /** Book, then Cash on the payment sheet; the order the server stand-in stored. */
    private JSONObject bookCash(BookingOverview booking) {
        click(booking, btnBookNow);
        tapSheet(booking, tvPaymentTypeCash);
        runUntil(booking::isFinishing);
        // A completed booking finishes the screen with "bookComplete" true. The stored order is
        // found through the id the app put into MainActivity.idTarget.
        assertTrue(shadowOf(booking).getResultIntent().getBooleanExtra("bookComplete", false));
        return server.getOrder(MainActivity.idTarget);
    }

    private static Fragment sheetFragment(BookingOverview booking) {
        return booking.getSupportFragmentManager().findFragmentByTag("PAYMENT_SHEET_DIALOG");
    }

    private static View sheet(BookingOverview booking) {
        // The sheet is a fragment found by its tag. Waiting until it is resumed ensures its view
        // exists before requireView.
        runUntil(() -> sheetFragment(booking) != null && sheetFragment(booking).isResumed());
        return sheetFragment(booking).requireView();
    }

    private static void setTime(BookingOverview booking, int hour, int minute) {
        click(booking, llTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(BUTTON_POSITIVE).performClick();
    }

    private static SearchActivity openSearch(Activity caller, int row) {
        caller.findViewById(row).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, nextStarted(caller)).setup().get();
        RecyclerView list = search.findViewById(listView1);
        // The search screen opens with ten entries before any query is typed.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        return search;
    }

    private static void choose(SearchActivity search, String query, int rows, int row) {
        RecyclerView list = search.findViewById(listView1);
        ((SearchView) search.findViewById(searchview)).setQuery(query, false);
        // Waits both for the expected row count and for the chosen row to be laid out, since
        // findViewHolderForAdapterPosition stays null until it is.
        runUntil(() -> list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertTrue(search.isFinishing());
    }

    private static ActivityLogin logInOnScreen(Intent request) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, request).setup().get();
        type(login, etLoginEmail, "ana@netcab.hr");
        type(login, etLoginPassword, "secret1");
        login.onLoginClick(null);
        runUntil(login::isFinishing);
        return login;
    }

    private static void receive(Activity caller, Activity finished) {
        // Hands the finished screen's result code and data back to the caller under the intent
        // that started it, as the activity-result chain would.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private void ana() {
        logIn("ana@netcab.hr", "secret1");
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void tapSheet(BookingOverview booking, int id) {
        sheet(booking).findViewById(id).performClick();
        // A tap on the sheet closes it; the wait ends when the fragment has been removed.
        runUntil(() -> sheetFragment(booking) == null);
    }

    private static String fields(JSONObject order, String... keys) {
        // optString gives "" for a missing key, so an absent field shows as an empty slot between
        // the "|" separators.
        return Arrays.stream(keys).map(order::optString).collect(Collectors.joining("|"));
    }

    private static Intent assertStarted(Activity activity, Class<?> screen) {
        Intent intent = nextStarted(activity);
        // The intent's component must name exactly the expected activity class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void flag(String name, Object value) {
        // Options live in static fields of AppSettings and are set by reflection, so the value
        // passed has to fit the field's type.
        ReflectionHelpers.setStaticField(AppSettings.class, name, value);
    }
}
