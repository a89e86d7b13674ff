/*
 * Collects everything needed to book a ride: pickup and destination, passenger and child counts,
 * category checkboxes, an optional later pickup time, a note, the payment type and an optional
 * company order. It then sends an AddTarget request through SendMessageTask. onCreate fills the
 * screen from Intent extras, AppSettings, resource flags, the static category lists on
 * MainActivity and any details UnregisterSettings saved before a login detour. When a destination
 * is picked, calculateEstimatedPrice fetches a route summary on a pool thread and posts a price
 * text back to the UI thread. The book click runs through destination, login, price and payment
 * checks to bookNow. onResponse then either finishes back to MainActivity or shows an error and
 * re-enables the button.
 */
package com.solteno.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solteno.Booking;
import com.solteno.DatabaseHandler;
import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.UnregisterSettings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.HapticDialog.HapticDialogButtonType;
import com.solteno.dialogs.HapticDialog.HapticDialogResponse;
import com.solteno.dialogs.HapticDialog.HapticDialogType;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.dialogs.PaymentTypeBottomSheetDialog;
import com.solteno.dialogs.PaymentTypeBottomSheetDialog.PaymentTypeInterface;
import com.solteno.model.HelperMethods;
import com.solteno.model.Model;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.model.Tariff;
import com.solteno.payment.IPayPaymentCardDetails;
import com.solteno.payment.IPayPaymentCardDetailsInterface;
import com.solteno.permission.Permission;
import com.solteno.requests.AddTarget;
import com.solteno.requests.GetRouteSummaryBetweenPoints;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UserHasCompanyOrders;
import com.solteno.responses.AddTargetResponse;
import com.solteno.responses.GetRouteSummaryBetweenPointsResponse;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UserHasCompanyOrdersResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AlternateHost;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.CategoryClass;
import com.galdavex.netcab.R;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The class is its own listener for server responses, both seek bars and clicks. onResponse
 * therefore receives the answer to the company-orders query sent from onCreate as well as the
 * answer to each booking request.
 */
public class BookingOverview extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private final static String TAG = "BookingOverview";

    /**
     * Both formats use Locale.UK so the labels read like 05.03.2024 and 14:07 whatever the device
     * locale. changePreOrderDateTime reuses them when the user picks a new date or time.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    private SeekBar sbNumberOfKids;
    private SeekBar sbNumberOfPeople;
    private RelativeLayout rootView;
    private LinearLayout linearLayoutPrice;
    private LinearLayout llDateTimePicker;

    EditText bookingView;
    private EditText etNote;
    private ImageButton bookBtn;
    private TextView tvNumberOfPeopleSelected;
    private TextView tvNumberOfKidsSelected;
    private CheckBox orderOnCompany;

    PaymentTypeBottomSheetDialog bottomSheetDialog;

    private TextView tvLocation, tvPreOrderDate, tvPreOrderTime, tvPriceText, tvDestinationAddress; // Location bar and content
    private ImageView moreInfoAboutEstimatedPrice;
    /**
     * lat and lon are the pickup point. The destination values start at 0, and 0 is what the book
     * click and onStopTrackingTouch treat as "no destination". zandraPrice holds the last fare
     * computed by calculateEstimatedPrice. It is shown in the price confirmation dialog and stays
     * 0 until a route summary has succeeded.
     */
    private Double lat, lon, destinationLat = 0d, destinationLon = 0d, zandraPrice = 0d; // Lat and Lon values
    private String unitId;
    /**
     * location is the pickup address text sent as the booking address. destinationAddress may
     * become null when the launching Intent has no "destinationAddress" extra, because
     * Bundle.getString returns null for a missing key.
     */
    private String location, destinationAddress = ""; // Location string
    private Boolean loginBool; // Login option
    private Boolean mainBool;
    /**
     * These are filled only by the payment bottom sheet callback and are sent as the card type and
     * card mask of the booking. They stay empty when no sheet was used.
     */
    private String iPaySelectedCardNumber = "", iPaySelectedCardType = "";
    /**
     * This is sent as the payment type of every booking. It keeps "CASH" unless the payment sheet
     * reports another choice.
     */
    private String paymentType = "CASH";
    /**
     * This gates the book button listener. It is cleared once a booking is started and set back to
     * true in onResponse for the out-of-area, connectivity and generic error outcomes, so the user
     * can try again.
     */
    boolean processClick = true;
    /**
     * When this is positive and matches an enabled entry in Model.alternateHosts, bookNow sends
     * the booking to that host's URL instead of the default connection.
     */
    private int idAlternateHost = 0;

    private CheckBox cbType1;
    private CheckBox cbType2;
    private CheckBox cbType3;
    private CheckBox cbType4;
    private CheckBox cbType5;
    private CheckBox cbType6;
    private CheckBox cbType7;
    private CheckBox cbType8;
    private CheckBox cbType9;
    private CheckBox cbType10;
    private CheckBox cbType11;
    private CheckBox cbType12;
    private CheckBox cbType13;
    private CheckBox cbType14;
    private CheckBox cbType15;
    private CheckBox cbType16;
    private CheckBox cbType17;
    private CheckBox cbType18;
    private CheckBox cbType19;
    private CheckBox cbType20;
    CheckBox cbDefaultOnType;

    private CheckBox cbVehicleType1;
    private CheckBox cbVehicleType2;
    private CheckBox cbVehicleType3;
    private CheckBox cbVehicleType4;
    private CheckBox cbVehicleType5;
    private CheckBox cbVehicleType6;
    private CheckBox cbVehicleType7;
    private CheckBox cbVehicleType8;
    private CheckBox cbVehicleType9;
    private CheckBox cbVehicleType10;
    private CheckBox cbVehicleType11;
    private CheckBox cbVehicleType12;
    private CheckBox cbVehicleType13;
    private CheckBox cbVehicleType14;
    private CheckBox cbVehicleType15;
    private CheckBox cbVehicleType16;
    private CheckBox cbVehicleType17;
    private CheckBox cbVehicleType18;
    private CheckBox cbVehicleType19;
    private CheckBox cbVehicleType20;

    /**
     * Both values come from the launching Intent and default to 0.0 when absent. The "default
     * price" line is shown only when both are strictly positive.
     */
    private Double companyTariffPriceKm;
    private Double companyTariffStartFee;

    private RadioButton rbLater;
    private RadioButton rbNow;
    private LinearLayout llBookTime;
    private LinearLayout llDate;
    private LinearLayout llTime;
    private RadioGroup rgOrderTime;
    /**
     * This holds the requested pickup time. The date and time pickers change single fields of it,
     * a restore from UnregisterSettings may replace it, and bookNow sends its time as the book-at
     * time.
     */
    private Calendar calendar = Calendar.getInstance();

    LoadingDialog loadingDialog = new LoadingDialog(this);
    HapticDialog hapticDialog = new HapticDialog(this);
    Permission permission = new Permission(this);

    /**
     * This is loaded from shared preferences by getDefaultMonriPaymentCard. It stays null when
     * there are no stored cards or none is flagged as default; in that case the payment sheet gets
     * empty card strings.
     */
    MonriPaymentCardModel defaultMonriPaymentCard = null;

    /**
     * This is reset at the start of every onResponse and set only for target status 3. The
     * dialog's close callback reads it to decide whether to resend the booking.
     */
    boolean targetTimeToDestinationReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_overview2);
        // Build action bar custom view
        Toolbar toolbar = findViewById(R.id.toolbar);

        CustomActionBar actionBar = new CustomActionBar(this, toolbar);
        actionBar.build(true);

        //SEARCH ACTIVITY -> BOOKING OVERVIEW
        Intent i = getIntent();

        // A user counts as logged in only when the login flag is set and the stored app user id is
        // positive. Only then are saved payment card details loaded. Otherwise the IPay
        // preferences below are reset, so a card chosen in an earlier session is not shown on the
        // payment sheet.
        boolean isLoggedIn = Settings.getInstance(getApplicationContext()).getLoginActive();
        if (isLoggedIn && Settings.getInstance(getApplicationContext()).getIdAppUser() > 0) {
            if (AppSettings.getEnablePaymentTypeIPay()) {
                setIPayPaymentDetails();
            } else if (AppSettings.getEnablePaymentTypeMonri()) {
                defaultMonriPaymentCard = getDefaultMonriPaymentCard();
            }
        } else {
            // The file name and keys here must match those that showSelectPaymentTypeDialog reads.
            // apply() writes them asynchronously.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("IPayPaymentDetails", MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("iPayCardSelected", false);
            edit.putString("iPaySelectedCardNumber", "");
            edit.putString("iPaySelectedCardType", "");
            edit.apply();
        }

        // hide the system UI whenever the layout changes
        rootView = findViewById(R.id.rootView);
        // The listener fires on every global layout pass, including keyboard and visibility
        // changes, so the system UI is hidden again after each relayout.
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(this::hideSystemUIWithDelay);

        LinearLayout llDestination = findViewById(R.id.linearLayoutDestination);
        tvDestinationAddress = findViewById(R.id.tvDestinationAddress);
        linearLayoutPrice = findViewById(R.id.linearLayoutPrice);
        linearLayoutPrice.setVisibility(View.GONE);

        if (!AppSettings.getEnableDestinationAndPrice()) {
            llDestination.setVisibility(View.GONE);
        }

        //GET RECEIVED LAT, LON AND LOCATION FROM SEARCH ACTIVITY
        lat = i.getExtras().getDouble("latitude");
        // Bundle.getDouble returns 0.0 for a missing key. A launch without destination extras
        // therefore leaves the destination at 0,0, which later checks read as "no destination
        // set".
        lon = i.getExtras().getDouble("longitude");
        destinationLat = i.getExtras().getDouble("destinationLatitude");
        destinationLon = i.getExtras().getDouble("destinationLongitude");
        location = i.getExtras().getString(Globals.EXTRA_LOCATION);
        destinationAddress = i.getExtras().getString("destinationAddress");
        loginBool = Settings.getInstance(getApplicationContext()).getLoginActive();
        mainBool = i.getExtras().getBoolean("maintosearch");
        unitId = i.getExtras().getString("unitId");
        idAlternateHost = i.getExtras().getInt("idAlternateHost");

        tvLocation = findViewById(R.id.tvLocationAdress);

        companyTariffPriceKm = i.getExtras().getDouble("companyTariffPriceKm");
        companyTariffStartFee = i.getExtras().getDouble("companyTariffStartFee");
        tvPriceText = findViewById(R.id.tvPriceText);

        // The template's placeholders are filled by plain string replacement: {0} start fee, {1}
        // price per km, {2} currency. The numbers use two decimals, so a start fee of 2.5 becomes
        // "2.50". If either value is 0 or negative, the price row stays hidden until
        // calculateEstimatedPrice shows it.
        if (companyTariffPriceKm > 0 && companyTariffStartFee > 0) {
            NumberFormat formatter = new DecimalFormat("#0.00");
            String priceInfo = getResources().getString(R.string.str_default_price);
            priceInfo = priceInfo.replace("{0}", formatter.format(companyTariffStartFee));
            priceInfo = priceInfo.replace("{1}", formatter.format(companyTariffPriceKm));
            priceInfo = priceInfo.replace("{2}", AppSettings.getDefaultCurrency());
            tvPriceText.setText(priceInfo);

            linearLayoutPrice.setVisibility(View.VISIBLE);
        } else {
            linearLayoutPrice.setVisibility(View.GONE);
        }

        moreInfoAboutEstimatedPrice = findViewById(R.id.estimatedPriceMoreInfoImageView);
        // The info icon opens a close-only dialog with an explanatory text. It starts hidden, and
        // calculateEstimatedPrice shows it when AppSettings enables it.
        moreInfoAboutEstimatedPrice.setOnClickListener(view -> {
            hapticDialog.showHapticDialog(AppSettings.getAppName(),
                    getResources().getString(R.string.price_estimation_additional_info),
                    HapticDialogButtonType.Close, (response, dialogType, data) -> { // Pressed
                    },
                    HapticDialogType.DoNothing);
        });
        moreInfoAboutEstimatedPrice.setVisibility(View.GONE);


        // Both seek bars share onProgressChanged, which stops the adult and child counts from both
        // being zero, and onStopTrackingTouch, which can recompute the price.
        sbNumberOfPeople = findViewById(R.id.sbNumberOfPeople);
        sbNumberOfPeople.setOnSeekBarChangeListener(this);

        LinearLayout llNumOfPeople = findViewById(R.id.llNumOfPeople);
        if (!AppSettings.getShowNumOfPeopleBooking()) {
            llNumOfPeople.setVisibility(View.GONE);
        } else {
            llNumOfPeople.setVisibility(View.VISIBLE);
        }

        tvNumberOfPeopleSelected = findViewById(R.id.tvNumberOfPeopleSelected);

        LinearLayout llNumOfKids = findViewById(R.id.llNumOfKids);
        if (!AppSettings.getShowNumOfKidsBooking()) {
            llNumOfKids.setVisibility(View.GONE);
        } else {
            llNumOfKids.setVisibility(View.VISIBLE);
        }

        sbNumberOfKids = findViewById(R.id.sbNumberOfKids);
        sbNumberOfKids.setOnSeekBarChangeListener(this);
        tvNumberOfKidsSelected = findViewById(R.id.tvNumberOfKidsSelected);

        Settings settings = Settings.getInstance(this);
        String user = settings.getEmail();

        // The stored destination is cleared on every open. It is written again only after a
        // booking is accepted, in onResponse.
        settings.setDestinationLat("");
        settings.setDestinationLon("");

        orderOnCompany = findViewById(R.id.orderOnCmpy);
        // This request runs on the thread pool while the screen is built. Its answer reaches
        // onResponse as a UserHasCompanyOrdersResponse, which decides whether the company order
        // checkbox is shown.
        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
        UserHasCompanyOrders userHasCompanyOrdersMessage = new UserHasCompanyOrders();
        userHasCompanyOrdersMessage.setEmail(user);

        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userHasCompanyOrdersMessage);

        LinearLayout llOptions = findViewById(R.id.llOptions);

        LinearLayout llSetPreorder = findViewById(R.id.setPreorder);
        if (AppSettings.gethideBookAtView()) {
            llSetPreorder.setVisibility(View.GONE);
        } else {
            llSetPreorder.setVisibility(View.VISIBLE);
        }

        // The calendar starts at the current moment, so with nothing restored both labels show
        // today and the present time.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.UK);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);

        tvPreOrderDate = findViewById(R.id.tvPreOrderDate);
        tvPreOrderTime = findViewById(R.id.tvPreOrderTime);

        tvPreOrderDate.setText(dateFormat.format(calendar.getTime()));
        tvPreOrderTime.setText(timeFormat.format(calendar.getTime()));

        llDateTimePicker = findViewById(R.id.llDateTimePicker);
        llDate = findViewById(R.id.llDate);
        llTime = findViewById(R.id.llTime);

        rbNow = findViewById(R.id.rbNow);
        rbLater = findViewById(R.id.rbLater);
        rgOrderTime = findViewById(R.id.rgOrderTime);
        // The date and time picker row is visible only while "later" is the checked button.
        // Checking rbNow on the next line runs this listener once, so the row starts hidden.
        rgOrderTime.setOnCheckedChangeListener((group, checkedId) -> {
            int id = group.getCheckedRadioButtonId();
            if (id == R.id.rbLater) {
                llDateTimePicker.setVisibility(View.VISIBLE);
            } else {
                llDateTimePicker.setVisibility(View.GONE);
            }
        });
        rbNow.setChecked(true);

        // The dialog opens on today's date, not on the date already chosen. Picking a date calls
        // changePreOrderDateTime with -1 for the hour and minute, which marks the call as a date
        // change.
        llDate.setOnClickListener(view -> {
            final Calendar c = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    (view1, year, monthOfYear, dayOfMonth) -> changePreOrderDateTime(year, monthOfYear, dayOfMonth, -1, -1),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // Past days cannot be picked. Past times on today's date are caught later by the check
            // in changePreOrderDateTime.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
            datePickerDialog.show();

            datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(com.braintreepayments.api.R.color.colorPrimary));
            datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(com.braintreepayments.api.R.color.colorPrimary));
        });

        // The dialog uses a 24-hour clock and starts at the current time. Picking a time calls
        // changePreOrderDateTime with -1 for the date fields, which marks the call as a time
        // change.
        llTime.setOnClickListener(view -> {
            final Calendar c = Calendar.getInstance();
            TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                    (view12, hourOfDay, minute) -> changePreOrderDateTime(-1, -1, -1, hourOfDay, minute),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
            timePickerDialog.show();
            timePickerDialog.getButton(TimePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(com.braintreepayments.api.R.color.colorPrimary));
            timePickerDialog.getButton(TimePickerDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(com.braintreepayments.api.R.color.colorPrimary));
        });

        // This counts every hidden type and vehicle checkbox across both blocks below, so it ends
        // between 0 and 40. It is compared after both blocks to decide whether the whole options
        // section is hidden.
        int numberOfHiddenTypes = 0;

        cbType1 = findViewById(R.id.cbType1);
        if (!Boolean.parseBoolean(getString(R.string.type1_enabled))) {
            cbType1.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType2 = findViewById(R.id.cbType2);
        if (!Boolean.parseBoolean(getString(R.string.type2_enabled))) {
            cbType2.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType3 = findViewById(R.id.cbType3);
        if (!Boolean.parseBoolean(getString(R.string.type3_enabled))) {
            cbType3.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType4 = findViewById(R.id.cbType4);
        if (!Boolean.parseBoolean(getString(R.string.type4_enabled))) {
            cbType4.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType5 = findViewById(R.id.cbType5);
        if (!Boolean.parseBoolean(getString(R.string.type5_enabled))) {
            cbType5.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType6 = findViewById(R.id.cbType6);
        if (!Boolean.parseBoolean(getString(R.string.type6_enabled))) {
            cbType6.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType7 = findViewById(R.id.cbType7);
        if (!Boolean.parseBoolean(getString(R.string.type7_enabled))) {
            cbType7.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType8 = findViewById(R.id.cbType8);
        if (!Boolean.parseBoolean(getString(R.string.type8_enabled))) {
            cbType8.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType9 = findViewById(R.id.cbType9);
        if (!Boolean.parseBoolean(getString(R.string.type9_enabled))) {
            cbType9.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType10 = findViewById(R.id.cbType10);
        if (!Boolean.parseBoolean(getString(R.string.type10_enabled))) {
            cbType10.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType11 = findViewById(R.id.cbType11);
        if (!Boolean.parseBoolean(getString(R.string.type11_enabled))) {
            cbType11.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType12 = findViewById(R.id.cbType12);
        if (!Boolean.parseBoolean(getString(R.string.type12_enabled))) {
            cbType12.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType13 = findViewById(R.id.cbType13);
        if (!Boolean.parseBoolean(getString(R.string.type13_enabled))) {
            cbType13.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType14 = findViewById(R.id.cbType14);
        if (!Boolean.parseBoolean(getString(R.string.type14_enabled))) {
            cbType14.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType15 = findViewById(R.id.cbType15);
        if (!Boolean.parseBoolean(getString(R.string.type15_enabled))) {
            cbType15.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType16 = findViewById(R.id.cbType16);
        if (!Boolean.parseBoolean(getString(R.string.type16_enabled))) {
            cbType16.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType17 = findViewById(R.id.cbType17);
        if (!Boolean.parseBoolean(getString(R.string.type17_enabled))) {
            cbType17.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType18 = findViewById(R.id.cbType18);
        if (!Boolean.parseBoolean(getString(R.string.type18_enabled))) {
            cbType18.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType19 = findViewById(R.id.cbType19);
        if (!Boolean.parseBoolean(getString(R.string.type19_enabled))) {
            cbType19.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbType20 = findViewById(R.id.cbType20);
        if (!Boolean.parseBoolean(getString(R.string.type20_enabled))) {
            cbType20.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        // Each vehicle checkbox is hidden when its own string flag is not "true" or when vehicle
        // types are disabled overall. With vehicle types off, all twenty vehicle boxes add to
        // numberOfHiddenTypes.
        boolean enableVehicleTypes = getResources().getBoolean(R.bool.enable_vehicle_types);
        cbVehicleType1 = findViewById(R.id.cbVehicleType1);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type1_enabled)) || !enableVehicleTypes) {
            cbVehicleType1.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType2 = findViewById(R.id.cbVehicleType2);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type2_enabled)) || !enableVehicleTypes) {
            cbVehicleType2.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType3 = findViewById(R.id.cbVehicleType3);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type3_enabled)) || !enableVehicleTypes) {
            cbVehicleType3.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType4 = findViewById(R.id.cbVehicleType4);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type4_enabled)) || !enableVehicleTypes) {
            cbVehicleType4.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType5 = findViewById(R.id.cbVehicleType5);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type5_enabled)) || !enableVehicleTypes) {
            cbVehicleType5.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType6 = findViewById(R.id.cbVehicleType6);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type6_enabled)) || !enableVehicleTypes) {
            cbVehicleType6.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType7 = findViewById(R.id.cbVehicleType7);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type7_enabled)) || !enableVehicleTypes) {
            cbVehicleType7.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType8 = findViewById(R.id.cbVehicleType8);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type8_enabled)) || !enableVehicleTypes) {
            cbVehicleType8.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType9 = findViewById(R.id.cbVehicleType9);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type9_enabled)) || !enableVehicleTypes) {
            cbVehicleType9.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType10 = findViewById(R.id.cbVehicleType10);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type10_enabled)) || !enableVehicleTypes) {
            cbVehicleType10.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType11 = findViewById(R.id.cbVehicleType11);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type11_enabled)) || !enableVehicleTypes) {
            cbVehicleType11.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType12 = findViewById(R.id.cbVehicleType12);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type12_enabled)) || !enableVehicleTypes) {
            cbVehicleType12.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType13 = findViewById(R.id.cbVehicleType13);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type13_enabled)) || !enableVehicleTypes) {
            cbVehicleType13.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType14 = findViewById(R.id.cbVehicleType14);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type14_enabled)) || !enableVehicleTypes) {
            cbVehicleType14.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType15 = findViewById(R.id.cbVehicleType15);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type15_enabled)) || !enableVehicleTypes) {
            cbVehicleType15.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType16 = findViewById(R.id.cbVehicleType16);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type16_enabled)) || !enableVehicleTypes) {
            cbVehicleType16.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType17 = findViewById(R.id.cbVehicleType17);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type17_enabled)) || !enableVehicleTypes) {
            cbVehicleType17.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType18 = findViewById(R.id.cbVehicleType18);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type18_enabled)) || !enableVehicleTypes) {
            cbVehicleType18.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType19 = findViewById(R.id.cbVehicleType19);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type19_enabled)) || !enableVehicleTypes) {
            cbVehicleType19.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        cbVehicleType20 = findViewById(R.id.cbVehicleType20);
        if (!Boolean.parseBoolean(getString(R.string.vehicle_type20_enabled)) || !enableVehicleTypes) {
            cbVehicleType20.setVisibility(View.GONE);
            numberOfHiddenTypes++;
        }

        // type_default_on selects the type boxes that start checked. "0" checks none, and a single
        // number such as "4" checks cbType4. A list such as "2,5" is not an integer, so it falls
        // to the loop below. Each box is found by building its id name, "cbType" plus the number,
        // and looking it up in the package resources.
        String str = getResources().getString(R.string.type_default_on);
        int intSelectedTitle = -1;
        if (isInteger(str))
            intSelectedTitle = Integer.parseInt(str);
        if (intSelectedTitle == 0) // in case we do not desire any
            ;
        else if (intSelectedTitle > 0) {
            cbDefaultOnType = findViewById(
                    getResources().getIdentifier("cbType" + String.valueOf(intSelectedTitle), "id", getPackageName()));
            cbDefaultOnType.setChecked(true);
        } else {
            // Each pass cuts off the text before the first comma. For "2,5,7": "2" is checked and
            // "5,7" is left, then "5" is checked and "7" is left. The leftover "7" has no comma
            // and is handled after the loop. Pieces that are not integers are skipped.
            while (str.contains(",")) {
                String strTitle = str.substring(0, str.indexOf(","));
                str = str.substring(str.indexOf(",") + 1);
                if (isInteger(strTitle)) {
                    int typeNumber = Integer.parseInt(strTitle);
                    cbDefaultOnType = findViewById(
                            getResources().getIdentifier("cbType" + String.valueOf(typeNumber), "id", getPackageName()));
                    cbDefaultOnType.setChecked(true);
                }
            }
            if (isInteger(str)) {
                int typeNumber = Integer.parseInt(str);
                cbDefaultOnType = findViewById(
                        getResources().getIdentifier("cbType" + String.valueOf(typeNumber), "id", getPackageName()));
                cbDefaultOnType.setChecked(true);
            }
        }

        // Options are hidden when the count is exactly 20 with vehicle types off, or exactly 40 in
        // any configuration.
        if (numberOfHiddenTypes == 20 && !getResources().getBoolean(R.bool.enable_vehicle_types)) {
            llOptions.setVisibility(View.GONE);
        } else if (numberOfHiddenTypes == 40) {
            llOptions.setVisibility(View.GONE);
        }


        etNote = findViewById(R.id.etNote);

        tvLocation.setText(location);
        tvDestinationAddress.setText(destinationAddress);

        UnregisterSettings unregisterSettings = UnregisterSettings.getInstance(this);

        String status = unregisterSettings.getStatus();

        // mainBool comes from the "maintosearch" extra, and status "true" is written by bookNow
        // just before it sends an unregistered user to login. Together they mean the screen is
        // reopened after that detour, so the saved pickup, note, types, passenger count and time
        // replace the defaults set above.
        if (mainBool && status.equals("true")) {
            location = unregisterSettings.getAddress();
            tvLocation.setText(unregisterSettings.getAddress());

            etNote.setText(unregisterSettings.getNote());

            // A stored coordinate that cannot be parsed leaves the value taken from the Intent in
            // place.
            try {
                lat = Double.parseDouble(unregisterSettings.getLatu());
            } catch (NumberFormatException e) {
            }

            try {
                lon = Double.parseDouble(unregisterSettings.getLonu());
            } catch (NumberFormatException e) {
            }

            // Each box is cleared first and checked only when the saved string is exactly "true".
            // This overrides any type_default_on selection made above.
            cbType1.setChecked(false);
            if (unregisterSettings.getType1().equals("true")) {
                cbType1.setChecked(true);
            }

            cbType2.setChecked(false);
            if (unregisterSettings.getType2().equals("true")) {
                cbType2.setChecked(true);
            }

            cbType3.setChecked(false);
            if (unregisterSettings.getType3().equals("true")) {
                cbType3.setChecked(true);
            }

            cbType4.setChecked(false);
            if (unregisterSettings.getType4().equals("true")) {
                cbType4.setChecked(true);
            }

            cbType5.setChecked(false);
            if (unregisterSettings.getType5().equals("true")) {
                cbType5.setChecked(true);
            }

            cbType6.setChecked(false);
            if (unregisterSettings.getType6().equals("true")) {
                cbType6.setChecked(true);
            }

            cbType7.setChecked(false);
            if (unregisterSettings.getType7().equals("true")) {
                cbType7.setChecked(true);
            }

            cbType8.setChecked(false);
            if (unregisterSettings.getType8().equals("true")) {
                cbType8.setChecked(true);
            }

            cbType9.setChecked(false);
            if (unregisterSettings.getType9().equals("true")) {
                cbType9.setChecked(true);
            }

            cbType10.setChecked(false);
            if (unregisterSettings.getType10().equals("true")) {
                cbType10.setChecked(true);
            }

            cbType11.setChecked(false);
            if (unregisterSettings.getType11().equals("true")) {
                cbType11.setChecked(true);
            }

            cbType12.setChecked(false);
            if (unregisterSettings.getType12().equals("true")) {
                cbType12.setChecked(true);
            }

            cbType13.setChecked(false);
            if (unregisterSettings.getType13().equals("true")) {
                cbType13.setChecked(true);
            }

            cbType14.setChecked(false);
            if (unregisterSettings.getType14().equals("true")) {
                cbType14.setChecked(true);
            }

            cbType15.setChecked(false);
            if (unregisterSettings.getType15().equals("true")) {
                cbType15.setChecked(true);
            }

            cbType16.setChecked(false);
            if (unregisterSettings.getType16().equals("true")) {
                cbType16.setChecked(true);
            }

            cbType17.setChecked(false);
            if (unregisterSettings.getType17().equals("true")) {
                cbType17.setChecked(true);
            }

            cbType18.setChecked(false);
            if (unregisterSettings.getType18().equals("true")) {
                cbType18.setChecked(true);
            }

            cbType19.setChecked(false);
            if (unregisterSettings.getType19().equals("true")) {
                cbType19.setChecked(true);
            }

            cbType20.setChecked(false);
            if (unregisterSettings.getType20().equals("true")) {
                cbType20.setChecked(true);
            }


            // An unparsable stored count becomes 0, and the bar and its label are set to the same
            // number.
            int persons = 0;
            try {
                persons = Integer.parseInt(unregisterSettings.getPersons());
            } catch (NumberFormatException e) {
            }
            sbNumberOfPeople.setProgress(persons);
            tvNumberOfPeopleSelected.setText(Integer.toString(persons));
            try {
                calendar.setTimeInMillis(unregisterSettings.getTime());
            } catch (android.net.ParseException e) {
                e.printStackTrace();
            }
            // Only a saved time still in the future switches the form to "later" and shows that
            // date and time. An expired time is replaced by the current moment.
            if (calendar.after(Calendar.getInstance())) {
                rbLater.setChecked(true);
                tvPreOrderDate.setText(dateFormat.format(calendar.getTime()));
                tvPreOrderTime.setText(timeFormat.format(calendar.getTime()));
            } else {
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
        }

        // This runs after the restore above. With preorders disabled, a restored future time still
        // has rbLater unchecked and hidden.
        if (AppSettings.getEnablePreorders()) {
            rbLater.setVisibility(View.VISIBLE);
        } else {
            rbLater.setVisibility(View.GONE);
            rbLater.setChecked(false);
        }

        bookBtn = findViewById(R.id.btnBookNow);
        // The click runs these checks in order: required destination, then login, then price
        // confirmation or payment type selection. Only then does bookNow run. The button is
        // disabled and processClick cleared before the request, so repeated taps do nothing until
        // onResponse re-enables them.
        bookBtn.setOnClickListener(view -> {

            if (processClick) {

                // When a destination is required, the booking stops with a dialog if the address
                // is null or empty, or if either destination coordinate is exactly 0.0.
                if (AppSettings.getEnableDestinationObligatory()) {
                    if (destinationAddress == null || destinationAddress.length() < 1 || destinationLat.compareTo(0.0D) == 0 || destinationLon.compareTo(0.0D) == 0) {

                        hapticDialog.showHapticDialog(
                                getResources().getString(R.string.destination_obligatory_title),
                                getResources().getString(R.string.destination_obligatory_message),
                                HapticDialogButtonType.Close, (response, dialogType, data) -> { // Pressed
                                },
                                HapticDialogType.DoNothing);

                        return;
                    }
                }

                // When neither anonymous orders nor ekstra mode is enabled, a user who is not
                // logged in goes to login and nothing is sent. In that case the saved-state path
                // in bookNow is never reached from this click.
                if (!isLoggedIn() && !AppSettings.getEnableAnonymousOrders() && !AppSettings.getEnableEkstraMode()) {
                    startActivityForResult(new Intent(this, ActivityLogin.class), Globals.REQUEST_LOGIN);
                    return;
                }

                // As grouped, this branch is taken when the address is longer than one character
                // and destinationLat is non-zero, or whenever destinationLon is non-zero. A
                // one-character address with zero latitude and zero longitude goes to the else
                // branch.
                if (((destinationAddress != null && destinationAddress.length() > 1) && (destinationLat > 0 || destinationLat < 0)) ||
                        (destinationLon > 0 || destinationLon < 0)) {
                    if (AppSettings.getPriceConfirmationMandatory()) {

                        // %.0f rounds to a whole number, so a zandraPrice of 12.6 reads "13". If
                        // no route summary has succeeded yet, the dialog shows 0. Only the Yes
                        // answer to a ConfirmPrice dialog books. This path calls performTaskOnce
                        // directly, so the payment type stays as last set.
                        hapticDialog.showHapticDialog(AppSettings.getAppName(),
                                "You can expect to pay " + String.format("%.0f", zandraPrice) + " " + AppSettings.getDefaultCurrency() + " for this ride",
                                HapticDialogButtonType.YesNo, (response, dialogType, data) -> {
                                    if (dialogType == HapticDialogType.ConfirmPrice  && response == HapticDialogResponse.Yes) {
                                        bookBtn.setEnabled(false);
                                        bookBtn.setClickable(false);

                                        performTaskOnce();

                                        processClick = false;
                                    }
                                },
                                HapticDialogType.ConfirmPrice);
                    } else {
                        // With payment selection on, nothing is sent here. The sheet's
                        // setPaymentDetails callback stores the choice and calls performTaskOnce.
                        // The button stays enabled until bookNow disables it.
                        if (AppSettings.getEnablePaymentTypeSelection()) {
                            showSelectPaymentTypeDialog();
                        } else {
                            bookBtn.setEnabled(false);
                            bookBtn.setClickable(false);

                            performTaskOnce();

                            processClick = false;
                        }
                    }
                } else {
                    if (AppSettings.getEnablePaymentTypeSelection()) {
                        showSelectPaymentTypeDialog();
                    } else {
                        bookBtn.setEnabled(false);
                        bookBtn.setClickable(false);

                        performTaskOnce();

                        processClick = false;
                    }
                }
            }
        });

        // The twenty type boxes are relabeled from MainActivity's static category lists. Each tag
        // records whether the box is a driver category (true) or a vehicle category (false).
        // bookNow uses that tag to derive the vehicle flags it sends. Boxes beyond the list length
        // are hidden, even ones made visible by resource flags above.
        if (MainActivity.driverCategories != null && MainActivity.vehicleCategories != null) {
            if (MainActivity.driverCategories.size() == 0) {
                // With no driver categories, vehicle categories fill the boxes in order. For
                // example, 3 vehicle categories label cbType1 to cbType3 and hide cbType4 to
                // cbType20.
                if (MainActivity.vehicleCategories.size() > 0) {
                    cbType1.setText(MainActivity.vehicleCategories.get(0));
                    cbType1.setTag(false);
                } else {
                    cbType1.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 1) {
                    cbType2.setText(MainActivity.vehicleCategories.get(1));
                    cbType2.setTag(false);
                } else {
                    cbType2.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 2) {
                    cbType3.setText(MainActivity.vehicleCategories.get(2));
                    cbType3.setTag(false);
                } else {
                    cbType3.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 3) {
                    cbType4.setText(MainActivity.vehicleCategories.get(3));
                    cbType4.setTag(false);
                } else {
                    cbType4.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 4) {
                    cbType5.setText(MainActivity.vehicleCategories.get(4));
                    cbType5.setTag(false);
                } else {
                    cbType5.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 5) {
                    cbType6.setText(MainActivity.vehicleCategories.get(5));
                    cbType6.setTag(false);
                } else {
                    cbType6.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 6) {
                    cbType7.setText(MainActivity.vehicleCategories.get(6));
                    cbType7.setTag(false);
                } else {
                    cbType7.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 7) {
                    cbType8.setText(MainActivity.vehicleCategories.get(7));
                    cbType8.setTag(false);
                } else {
                    cbType8.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 8) {
                    cbType9.setText(MainActivity.vehicleCategories.get(8));
                    cbType9.setTag(false);
                } else {
                    cbType9.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 9) {
                    cbType10.setText(MainActivity.vehicleCategories.get(9));
                    cbType10.setTag(false);
                } else {
                    cbType10.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 10) {
                    cbType11.setText(MainActivity.vehicleCategories.get(10));
                    cbType11.setTag(false);
                } else {
                    cbType11.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 11) {
                    cbType12.setText(MainActivity.vehicleCategories.get(11));
                    cbType12.setTag(false);
                } else {
                    cbType12.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 12) {
                    cbType13.setText(MainActivity.vehicleCategories.get(12));
                    cbType13.setTag(false);
                } else {
                    cbType13.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 13) {
                    cbType14.setText(MainActivity.vehicleCategories.get(13));
                    cbType14.setTag(false);
                } else {
                    cbType14.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 14) {
                    cbType15.setText(MainActivity.vehicleCategories.get(14));
                    cbType15.setTag(false);
                } else {
                    cbType15.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 15) {
                    cbType16.setText(MainActivity.vehicleCategories.get(15));
                    cbType16.setTag(false);
                } else {
                    cbType16.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 16) {
                    cbType17.setText(MainActivity.vehicleCategories.get(16));
                    cbType17.setTag(false);
                } else {
                    cbType17.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 17) {
                    cbType18.setText(MainActivity.vehicleCategories.get(17));
                    cbType18.setTag(false);
                } else {
                    cbType18.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 18) {
                    cbType19.setText(MainActivity.vehicleCategories.get(18));
                    cbType19.setTag(false);
                } else {
                    cbType19.setVisibility(View.GONE);
                }

                if (MainActivity.vehicleCategories.size() > 19) {
                    cbType20.setText(MainActivity.vehicleCategories.get(19));
                    cbType20.setTag(false);
                } else {
                    cbType20.setVisibility(View.GONE);
                }

            } else {
                // With no vehicle categories, driver categories fill the boxes in order with tag
                // true. Boxes past the list length are hidden.
                if (MainActivity.vehicleCategories.size() == 0) {
                    if (MainActivity.driverCategories.size() > 0) {
                        cbType1.setText(MainActivity.driverCategories.get(0));
                        cbType1.setTag(true);
                    } else {
                        cbType1.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 1) {
                        cbType2.setText(MainActivity.driverCategories.get(1));
                        cbType2.setTag(true);
                    } else {
                        cbType2.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 2) {
                        cbType3.setText(MainActivity.driverCategories.get(2));
                        cbType3.setTag(true);
                    } else {
                        cbType3.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 3) {
                        cbType4.setText(MainActivity.driverCategories.get(3));
                        cbType4.setTag(true);
                    } else {
                        cbType4.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 4) {
                        cbType5.setText(MainActivity.driverCategories.get(4));
                        cbType5.setTag(true);
                    } else {
                        cbType5.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 5) {
                        cbType6.setText(MainActivity.driverCategories.get(5));
                        cbType6.setTag(true);
                    } else {
                        cbType6.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 6) {
                        cbType7.setText(MainActivity.driverCategories.get(6));
                        cbType7.setTag(true);
                    } else {
                        cbType7.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 7) {
                        cbType8.setText(MainActivity.driverCategories.get(7));
                        cbType8.setTag(true);
                    } else {
                        cbType8.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 8) {
                        cbType9.setText(MainActivity.driverCategories.get(8));
                        cbType9.setTag(true);
                    } else {
                        cbType9.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 9) {
                        cbType10.setText(MainActivity.driverCategories.get(9));
                        cbType10.setTag(true);
                    } else {
                        cbType10.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 10) {
                        cbType11.setText(MainActivity.driverCategories.get(10));
                        cbType11.setTag(true);
                    } else {
                        cbType11.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 11) {
                        cbType12.setText(MainActivity.driverCategories.get(11));
                        cbType12.setTag(true);
                    } else {
                        cbType12.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 12) {
                        cbType13.setText(MainActivity.driverCategories.get(12));
                        cbType13.setTag(true);
                    } else {
                        cbType13.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 13) {
                        cbType14.setText(MainActivity.driverCategories.get(13));
                        cbType14.setTag(true);
                    } else {
                        cbType14.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 14) {
                        cbType15.setText(MainActivity.driverCategories.get(14));
                        cbType15.setTag(true);
                    } else {
                        cbType15.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 15) {
                        cbType16.setText(MainActivity.driverCategories.get(15));
                        cbType16.setTag(true);
                    } else {
                        cbType16.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 16) {
                        cbType17.setText(MainActivity.driverCategories.get(16));
                        cbType17.setTag(true);
                    } else {
                        cbType17.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 17) {
                        cbType18.setText(MainActivity.driverCategories.get(17));
                        cbType18.setTag(true);
                    } else {
                        cbType18.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 18) {
                        cbType19.setText(MainActivity.driverCategories.get(18));
                        cbType19.setTag(true);
                    } else {
                        cbType19.setVisibility(View.GONE);
                    }

                    if (MainActivity.driverCategories.size() > 19) {
                        cbType20.setText(MainActivity.driverCategories.get(19));
                        cbType20.setTag(true);
                    } else {
                        cbType20.setVisibility(View.GONE);
                    }
                } else {
                    // When both lists are non-empty, driver categories go first and vehicle
                    // categories fill what is left, capped at 20 entries in total. For example, 15
                    // driver and 8 vehicle categories give boxes 1–15 to drivers and 16–20 to the
                    // first 5 vehicles; the last 3 vehicles get no box.
                    List<CategoryClass> categoryClassList = new ArrayList<CategoryClass>();
                    for (String driverCategory : MainActivity.driverCategories) {
                        if (categoryClassList.size() < 20) {
                            CategoryClass categoryClass = new CategoryClass(driverCategory, true);
                            categoryClassList.add(categoryClass);
                        } else {
                            break;
                        }
                    }
                    for (String vehicleCategory : MainActivity.vehicleCategories) {
                        if (categoryClassList.size() < 20) {
                            CategoryClass categoryClass = new CategoryClass(vehicleCategory, false);
                            categoryClassList.add(categoryClass);
                        } else {
                            break;
                        }
                    }

                    // The merged list's displayText becomes the label, and isDriver becomes the
                    // tag that bookNow reads.
                    if (categoryClassList.size() > 0) {
                        cbType1.setText(categoryClassList.get(0).displayText);
                        cbType1.setTag(categoryClassList.get(0).isDriver);
                    } else {
                        cbType1.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 1) {
                        cbType2.setText(categoryClassList.get(1).displayText);
                        cbType2.setTag(categoryClassList.get(1).isDriver);
                    } else {
                        cbType2.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 2) {
                        cbType3.setText(categoryClassList.get(2).displayText);
                        cbType3.setTag(categoryClassList.get(2).isDriver);
                    } else {
                        cbType3.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 3) {
                        cbType4.setText(categoryClassList.get(3).displayText);
                        cbType4.setTag(categoryClassList.get(3).isDriver);
                    } else {
                        cbType4.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 4) {
                        cbType5.setText(categoryClassList.get(4).displayText);
                        cbType5.setTag(categoryClassList.get(4).isDriver);
                    } else {
                        cbType5.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 5) {
                        cbType6.setText(categoryClassList.get(5).displayText);
                        cbType6.setTag(categoryClassList.get(5).isDriver);
                    } else {
                        cbType6.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 6) {
                        cbType7.setText(categoryClassList.get(6).displayText);
                        cbType7.setTag(categoryClassList.get(6).isDriver);
                    } else {
                        cbType7.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 7) {
                        cbType8.setText(categoryClassList.get(7).displayText);
                        cbType8.setTag(categoryClassList.get(7).isDriver);
                    } else {
                        cbType8.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 8) {
                        cbType9.setText(categoryClassList.get(8).displayText);
                        cbType9.setTag(categoryClassList.get(8).isDriver);
                    } else {
                        cbType9.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 9) {
                        cbType10.setText(categoryClassList.get(9).displayText);
                        cbType10.setTag(categoryClassList.get(9).isDriver);
                    } else {
                        cbType10.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 10) {
                        cbType11.setText(categoryClassList.get(10).displayText);
                        cbType11.setTag(categoryClassList.get(10).isDriver);
                    } else {
                        cbType11.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 11) {
                        cbType12.setText(categoryClassList.get(11).displayText);
                        cbType12.setTag(categoryClassList.get(11).isDriver);
                    } else {
                        cbType12.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 12) {
                        cbType13.setText(categoryClassList.get(12).displayText);
                        cbType13.setTag(categoryClassList.get(12).isDriver);
                    } else {
                        cbType13.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 13) {
                        cbType14.setText(categoryClassList.get(13).displayText);
                        cbType14.setTag(categoryClassList.get(13).isDriver);
                    } else {
                        cbType14.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 14) {
                        cbType15.setText(categoryClassList.get(14).displayText);
                        cbType15.setTag(categoryClassList.get(14).isDriver);
                    } else {
                        cbType15.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 15) {
                        cbType16.setText(categoryClassList.get(15).displayText);
                        cbType16.setTag(categoryClassList.get(15).isDriver);
                    } else {
                        cbType16.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 16) {
                        cbType17.setText(categoryClassList.get(16).displayText);
                        cbType17.setTag(categoryClassList.get(16).isDriver);
                    } else {
                        cbType17.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 17) {
                        cbType18.setText(categoryClassList.get(17).displayText);
                        cbType18.setTag(categoryClassList.get(17).isDriver);
                    } else {
                        cbType18.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 18) {
                        cbType19.setText(categoryClassList.get(18).displayText);
                        cbType19.setTag(categoryClassList.get(18).isDriver);
                    } else {
                        cbType19.setVisibility(View.GONE);
                    }

                    if (categoryClassList.size() > 19) {
                        cbType20.setText(categoryClassList.get(19).displayText);
                        cbType20.setTag(categoryClassList.get(19).isDriver);
                    } else {
                        cbType20.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Ekstra mode hides both the preorder row and the options section whatever the earlier
        // settings chose. Their current checked states are still read by bookNow.
        if (AppSettings.getEnableEkstraMode()) {
            findViewById(R.id.setPreorder).setVisibility(View.GONE);
            findViewById(R.id.llOptions).setVisibility(View.GONE);
        }

        // The promo view's visibility follows only the IPay payment flag.
        findViewById(R.id.master_card_promo_booking_overview).
                setVisibility((AppSettings.getEnablePaymentTypeIPay() ? View.VISIBLE : View.GONE));
    }

    /**
     * The loading dialog is shown while IPayPaymentCardDetails works and hidden when it reports a
     * result. This runs only for logged-in users, from onCreate.
     */
    private void setIPayPaymentDetails() {
        IPayPaymentCardDetails iPayPaymentCardDetails =
                new IPayPaymentCardDetails(new IPayPaymentCardDetailsInterface() {
                    @Override
                    public void onIPayGetPaymentCardDetailsStart() {
                        loadingDialog.showLoading("", null);
                    }

                    @Override
                    public void onIPayGetPaymentCardDetailsResult() {
                        loadingDialog.hideLoading();
                    }
                }, getApplicationContext());
        iPayPaymentCardDetails.getSelectedIPayCard();
    }

    /**
     * The card number and type passed to the sheet come from the IPay preferences or from the
     * default Monri card, whichever payment flag is set. With neither flag, or with no default
     * card, both stay empty.
     */
    private void showSelectPaymentTypeDialog() {
        String paymentCardNumber = "", paymentCardType = "";

        if (AppSettings.getEnablePaymentTypeIPay()) {
            SharedPreferences sharedPreferencesPaymentDetails = getApplicationContext().getSharedPreferences("IPayPaymentDetails", MODE_PRIVATE);
            paymentCardNumber = sharedPreferencesPaymentDetails.getString("iPaySelectedCardNumber", "");
            paymentCardType = sharedPreferencesPaymentDetails.getString("iPaySelectedCardType", "");
        } else if (AppSettings.getEnablePaymentTypeMonri()) {
            if (defaultMonriPaymentCard != null) {
                paymentCardNumber = defaultMonriPaymentCard.getLast4();
                paymentCardType = defaultMonriPaymentCard.getBrand();
            }
        }

        // A new sheet is created only when none exists or the current one is not visible, so
        // repeated taps or a return from card settings do not stack sheets.
        if (bottomSheetDialog == null || !bottomSheetDialog.isVisible()) {
            bottomSheetDialog = new PaymentTypeBottomSheetDialog(paymentCardNumber, paymentCardType, new PaymentTypeInterface() {
                @Override
                public void setPaymentDetails(String paymentType, String iPaySelectedCardType, String iPaySelectedCardNumber) {
                    // The sheet's choice is stored in the fields that bookNow sends, and the
                    // booking starts right away. Unlike the other paths, this one does not disable
                    // the button first; bookNow does that.
                    BookingOverview.this.paymentType = paymentType;
                    BookingOverview.this.iPaySelectedCardType = iPaySelectedCardType;
                    BookingOverview.this.iPaySelectedCardNumber = iPaySelectedCardNumber;

                    performTaskOnce();
                }

                @Override
                public void openCardDetails() {
                    // With IPay, unaccepted terms open the terms screen without a result code, so
                    // nothing reopens the sheet afterwards. Both card screens use
                    // REQUEST_CREDIT_CARD_SETTINGS; onActivityResult reopens the sheet only when
                    // the Monri flag is set.
                    if (AppSettings.getEnablePaymentTypeIPay()) {
                        SharedPreferences sharedPreferencesIPayTermsAndConditions = getApplicationContext().getSharedPreferences("IPayTermsAndConditions", MODE_PRIVATE);
                        boolean termsAndConditionsAccepted = sharedPreferencesIPayTermsAndConditions.getBoolean("IPayTermsAndConditionsAccepted", false);
                        if (termsAndConditionsAccepted) {
                            Intent i = new Intent(getApplicationContext(), IPayActivity.class);
                            startActivityForResult(i, Globals.REQUEST_CREDIT_CARD_SETTINGS);
                        } else {
                            Intent i = new Intent(getApplicationContext(), ActivityIPayTermsAndConditions.class);
                            startActivity(i);
                        }
                    } else if (AppSettings.getEnablePaymentTypeMonri()) {
                        Intent i = new Intent(getApplicationContext(), MonriPaymentCardListActivity.class);
                        startActivityForResult(i, Globals.REQUEST_CREDIT_CARD_SETTINGS);
                    }
                }
            });

            bottomSheetDialog.show(getSupportFragmentManager(), "PAYMENT_SHEET_DIALOG");
        }
    }

    /**
     * Stored cards are a Gson JSON array under "MonriPaymentCardsList". The TypeToken keeps the
     * generic element type, so the list holds MonriPaymentCardModel objects.
     */
    private MonriPaymentCardModel getDefaultMonriPaymentCard() {
        SharedPreferences sharedPreferencesMonri = getSharedPreferences("MonriPaymentCards", 0);
        Gson gson = new Gson();
        Type type = new TypeToken<List<MonriPaymentCardModel>>() {
        }.getType();
        String dataMonri = sharedPreferencesMonri.getString("MonriPaymentCardsList", "");
        List<MonriPaymentCardModel> paymentCards;
        // An empty or absent entry yields an empty list instead of parsing, so the method returns
        // null.
        if (!dataMonri.equals("")) {
            paymentCards = gson.fromJson(dataMonri, type);
        } else {
            paymentCards = new ArrayList<>();
        }

        if (paymentCards.size() > 0) {
            // The first card flagged as default wins; later ones are ignored.
            for (MonriPaymentCardModel monriPaymentCardModel: paymentCards) {
                if (monriPaymentCardModel.isDefaultPaymentCard()) {
                    return monriPaymentCardModel;
                }
            }
        }

        return null;
    }

    /**
     * -1 works as a marker. A year of -1 means a time change; otherwise a date change. The
     * formatter is chosen from hourOfDay, and the field to update from year. The pickers always
     * pass exactly one of the two groups. Only the calendar fields being changed are set, so
     * picking a date keeps the earlier hour and minute.
     */
    private void changePreOrderDateTime(int year, int month, int dayOfMonth, int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat formatter;
        if (hourOfDay != -1) {
            formatter = timeFormat;
        } else {
            formatter = dateFormat;
        }

        try {
            if (year != -1) {
                calendar.set(year, month, dayOfMonth);
                tvPreOrderDate.setText(formatter.format(calendar.getTime()));
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                tvPreOrderTime.setText(formatter.format(calendar.getTime()));
            }

            cal.setTimeInMillis(System.currentTimeMillis());
            // cal is taken at this moment. For example, at 14:30, picking 14:00 today is earlier,
            // so the dialog appears. On close, the calendar is reset to that 14:30 instant and the
            // time label to "14:30". The date label is not touched.
            if (calendar.before(cal)) {

                hapticDialog.showHapticDialog(AppSettings.getAppName(),
                        getResources().getString(R.string.time_in_past_alert),
                        HapticDialogButtonType.Close, (response, dialogType, data) -> { // Pressed
                            calendar.setTimeInMillis(cal.getTimeInMillis());
                            tvPreOrderTime.setText(String.format(
                                    Locale.UK,"%02d:%02d",
                                    cal.get(Calendar.HOUR_OF_DAY),
                                    cal.get(Calendar.MINUTE)));

                        },
                        HapticDialogType.DoNothing);

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Returning false, per ActionMode.Callback, means no action mode is started.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Any failure to parse, including null or an empty string, counts as not an integer. The code
     * above uses this to tell a single type number from a comma list.
     */
    private boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * bookingView is passed as the view; bookNow does not read it.
     */
    private void performTaskOnce() {
        bookNow(bookingView, false);
    }

    /**
     * The button is disabled on every entry, including the resend after a status-3 reply.
     * Unregistered users without anonymous ordering have their form saved and are sent to login.
     * Everyone else gets an AddTarget request sent on the thread pool, and the answer comes back
     * in onResponse.
     */
    public void bookNow(View v, boolean isAfterPaymentResult) {

        bookBtn.setEnabled(false);
        bookBtn.setClickable(false);

        UnregisterSettings unregisterSettings = UnregisterSettings.getInstance(this);
        Settings settings = Settings.getInstance(this);

        // Anonymous ordering needs the resource string to be exactly "true" and the user to be
        // logged out. Ekstra mode forces it on regardless. For example, in ekstra mode a logged-in
        // user still gets true here but fails the later anonymous check, so the request is sent
        // without a device id.
        String enableAnonymousOrders = getResources().getString(R.string.enable_anonymous_orders);
        Boolean anonymousOrders = enableAnonymousOrders.equals("true");
        anonymousOrders = (!isLoggedIn() && anonymousOrders);

        if (AppSettings.getEnableEkstraMode()) {
            anonymousOrders = true;
        }

        // Each field written here is what onCreate restores when the screen is reopened with
        // status "true". The types are saved as "true" or "false" strings, the count and time as
        // numbers. Vehicle boxes, kids and destination are not saved.
        if (!isLoggedIn() && !anonymousOrders) {
            // Remember anything that the client has already set...
            unregisterSettings.setStatus("true");
            unregisterSettings.setAddress(location);
            unregisterSettings.setLatu(String.valueOf(lat));
            unregisterSettings.setLonu(String.valueOf(lon));
            unregisterSettings.setType1(String.valueOf(cbType1.isChecked()));
            unregisterSettings.setType2(String.valueOf(cbType2.isChecked()));
            unregisterSettings.setType3(String.valueOf(cbType3.isChecked()));
            unregisterSettings.setType4(String.valueOf(cbType4.isChecked()));
            unregisterSettings.setType5(String.valueOf(cbType5.isChecked()));
            unregisterSettings.setType6(String.valueOf(cbType6.isChecked()));
            unregisterSettings.setType7(String.valueOf(cbType7.isChecked()));
            unregisterSettings.setType8(String.valueOf(cbType8.isChecked()));
            unregisterSettings.setType9(String.valueOf(cbType9.isChecked()));
            unregisterSettings.setType10(String.valueOf(cbType10.isChecked()));
            unregisterSettings.setType11(String.valueOf(cbType11.isChecked()));
            unregisterSettings.setType12(String.valueOf(cbType12.isChecked()));
            unregisterSettings.setType13(String.valueOf(cbType13.isChecked()));
            unregisterSettings.setType14(String.valueOf(cbType14.isChecked()));
            unregisterSettings.setType15(String.valueOf(cbType15.isChecked()));
            unregisterSettings.setType16(String.valueOf(cbType16.isChecked()));
            unregisterSettings.setType17(String.valueOf(cbType17.isChecked()));
            unregisterSettings.setType18(String.valueOf(cbType18.isChecked()));
            unregisterSettings.setType19(String.valueOf(cbType19.isChecked()));
            unregisterSettings.setType20(String.valueOf(cbType20.isChecked()));
            unregisterSettings.setPersons(String.valueOf(sbNumberOfPeople.getProgress()));
            unregisterSettings.setTime(calendar.getTimeInMillis());
            unregisterSettings.setNote(etNote.getText().toString());
            unregisterSettings.setTseek(null);

            startActivityForResult(new Intent(this, ActivityLogin.class), Globals.REQUEST_LOGIN);
        } else {
            SendMessageTask sendMessageTask = null;
            // An alternate host is used only when idAlternateHost is positive and the list is
            // non-empty. The URL is built from the first enabled host with a matching id. If none
            // matches, connectionUrl stays null and is passed to SendMessageTask as is.
            if (idAlternateHost > 0 && Model.alternateHosts != null && Model.alternateHosts.size() > 0) {
                String connectionUrl = null;
                for (AlternateHost alternateHost: Model.alternateHosts) {
                    if (alternateHost.IsEnabled && alternateHost.IdAlternateHost == idAlternateHost) {
                        connectionUrl = "https://" + alternateHost.ConnectionUrl + "/NetCabAppServer.asmx/";
                        break;
                    }
                }
                sendMessageTask = new SendMessageTask(this, getApplicationContext(), connectionUrl, true);
            } else {
                sendMessageTask = new SendMessageTask(this, getApplicationContext());
            }
            // The loading dialog is hidden at the start of onResponse.
            loadingDialog.showLoading("", null);

            if (calendar == null) {
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
            }

            // Send the booking request
            AddTarget target = new AddTarget(getApplicationContext());
            // Each setTypeVehicleN flag is true only for a box that is checked and whose tag is
            // exactly false, which marks it as a vehicle category. A box with no tag, such as when
            // the category lists were null, always sends false here. setBookAtTime always sends
            // the calendar time; setPreorder tells the server whether it applies.
            AddTarget taxiMessage = target.setEmail(settings.getEmail())
                    .setPassword(settings.getPassword())
                    .setAddress(location)
                    .setLat(lat)
                    .setLon(lon)
                    .setDestinationAddress(destinationAddress)
                    .setDestinationLat(destinationLat)
                    .setDestinationLon(destinationLon)
                    .setType1(cbType1.isChecked())
                    .setType2(cbType2.isChecked())
                    .setType3(cbType3.isChecked())
                    .setType4(cbType4.isChecked())
                    .setType5(cbType5.isChecked())
                    .setType6(cbType6.isChecked())
                    .setType7(cbType7.isChecked())
                    .setType8(cbType8.isChecked())
                    .setType9(cbType9.isChecked())
                    .setType10(cbType10.isChecked())
                    .setType11(cbType11.isChecked())
                    .setType12(cbType12.isChecked())
                    .setType13(cbType13.isChecked())
                    .setType14(cbType14.isChecked())
                    .setType15(cbType15.isChecked())
                    .setType16(cbType16.isChecked())
                    .setType17(cbType17.isChecked())
                    .setType18(cbType18.isChecked())
                    .setType19(cbType19.isChecked())
                    .setType20(cbType20.isChecked())
                    .setTypeVehicle1(
                            (cbType1.getTag() != null && !((boolean) cbType1.getTag()) && cbType1.isChecked()))
                    .setTypeVehicle2(
                            (cbType2.getTag() != null && !((boolean) cbType2.getTag()) && cbType2.isChecked()))
                    .setTypeVehicle3(
                            (cbType3.getTag() != null && !((boolean) cbType3.getTag()) && cbType3.isChecked()))
                    .setTypeVehicle4(
                            (cbType4.getTag() != null && !((boolean) cbType4.getTag()) && cbType4.isChecked()))
                    .setTypeVehicle5(
                            (cbType5.getTag() != null && !((boolean) cbType5.getTag()) && cbType5.isChecked()))
                    .setTypeVehicle6(
                            (cbType6.getTag() != null && !((boolean) cbType6.getTag()) && cbType6.isChecked()))
                    .setTypeVehicle7(
                            (cbType7.getTag() != null && !((boolean) cbType7.getTag()) && cbType7.isChecked()))
                    .setTypeVehicle8(
                            (cbType8.getTag() != null && !((boolean) cbType8.getTag()) && cbType8.isChecked()))
                    .setTypeVehicle9(
                            (cbType9.getTag() != null && !((boolean) cbType9.getTag()) && cbType9.isChecked()))
                    .setTypeVehicle10(
                            (cbType10.getTag() != null && !((boolean) cbType10.getTag()) && cbType10.isChecked()))
                    .setTypeVehicle11(
                            (cbType11.getTag() != null && !((boolean) cbType11.getTag()) && cbType11.isChecked()))
                    .setTypeVehicle12(
                            (cbType12.getTag() != null && !((boolean) cbType12.getTag()) && cbType12.isChecked()))
                    .setTypeVehicle13(
                            (cbType13.getTag() != null && !((boolean) cbType13.getTag()) && cbType13.isChecked()))
                    .setTypeVehicle14(
                            (cbType14.getTag() != null && !((boolean) cbType14.getTag()) && cbType14.isChecked()))
                    .setTypeVehicle15(
                            (cbType15.getTag() != null && !((boolean) cbType15.getTag()) && cbType15.isChecked()))
                    .setTypeVehicle16(
                            (cbType16.getTag() != null && !((boolean) cbType16.getTag()) && cbType16.isChecked()))
                    .setTypeVehicle17(
                            (cbType17.getTag() != null && !((boolean) cbType17.getTag()) && cbType17.isChecked()))
                    .setTypeVehicle18(
                            (cbType18.getTag() != null && !((boolean) cbType18.getTag()) && cbType18.isChecked()))
                    .setTypeVehicle19(
                            (cbType19.getTag() != null && !((boolean) cbType19.getTag()) && cbType19.isChecked()))
                    .setTypeVehicle20(
                            (cbType20.getTag() != null && !((boolean) cbType20.getTag()) && cbType20.isChecked()))
                    .setRemark(etNote.getText().toString())
                    .setPreorder(rbLater.isChecked())
                    .setNumberOfPeople(sbNumberOfPeople.getProgress())
                    .setNumberOfKids(sbNumberOfKids.getProgress())
                    .setBookAtTime(calendar.getTime())
                    .setEnableCompanyOrders(getResources().getBoolean(R.bool.check_company_order_enabled))
                    .setCompanyOrder(orderOnCompany.isChecked())
                    .setPaymentType(paymentType)
                    .setPaymentCardType(iPaySelectedCardType)
                    .setPaymentCardMask(iPaySelectedCardNumber);

            // This second chain calls the same setters after the tag-derived ones. When vehicle
            // types are enabled, the last value passed to each setTypeVehicleN comes from the
            // separate vehicle checkboxes.
            if (getResources().getBoolean(R.bool.enable_vehicle_types)) {
                target.setTypeVehicle1(cbVehicleType1.isChecked())
                        .setTypeVehicle2(cbVehicleType2.isChecked())
                        .setTypeVehicle3(cbVehicleType3.isChecked())
                        .setTypeVehicle4(cbVehicleType4.isChecked())
                        .setTypeVehicle5(cbVehicleType5.isChecked())
                        .setTypeVehicle6(cbVehicleType6.isChecked())
                        .setTypeVehicle7(cbVehicleType7.isChecked())
                        .setTypeVehicle8(cbVehicleType8.isChecked())
                        .setTypeVehicle9(cbVehicleType9.isChecked())
                        .setTypeVehicle10(cbVehicleType10.isChecked())
                        .setTypeVehicle11(cbVehicleType11.isChecked())
                        .setTypeVehicle12(cbVehicleType12.isChecked())
                        .setTypeVehicle13(cbVehicleType13.isChecked())
                        .setTypeVehicle14(cbVehicleType14.isChecked())
                        .setTypeVehicle15(cbVehicleType15.isChecked())
                        .setTypeVehicle16(cbVehicleType16.isChecked())
                        .setTypeVehicle17(cbVehicleType17.isChecked())
                        .setTypeVehicle18(cbVehicleType18.isChecked())
                        .setTypeVehicle19(cbVehicleType19.isChecked())
                        .setTypeVehicle20(cbVehicleType20.isChecked());
            }
            // Both branches attach the same AndroidId value. The permission request is only
            // started here, and its outcome is not awaited. Any other user sends an empty id with
            // anonymous ordering off.
            if ((anonymousOrders && !isLoggedIn())) {
                if (!permission.checkReadPhoneStatePermission()) {
                    permission.requestPermissionReadPhoneState();
                    try {
                        AndroidId andId = new AndroidId(this);
                        String myAndId = andId.getAndroidId();
                        taxiMessage.setImei(myAndId).setEnableAnonymousOrders(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AndroidId andId = new AndroidId(this);
                    String myAndId = andId.getAndroidId();
                    taxiMessage.setImei(myAndId).setEnableAnonymousOrders(true);
                }
            } else {
                taxiMessage.setImei("").setEnableAnonymousOrders(false);
            }
            // unitId from the Intent is attached only when non-empty.
            if (unitId != null && unitId.length() > 0) {
                taxiMessage.setUnitId(unitId);
            }
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taxiMessage);
        }
    }

    /**
     * Handles the company-orders query from onCreate and every booking reply. The order of checks
     * matters: the company-orders case returns early. AddTarget status 0 finishes the activity.
     * Statuses 2 and 3, a response code of 1, and anything else fall through to a close-only
     * dialog with a matching message.
     */
    @Override
    public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse taxiMessageResponse) {
        // Called when a response is received for the message sent.
        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }
        String content = "";
        targetTimeToDestinationReceived = false;
        // The result is stored in the static UserHasCompanyOrders.hasCompanyOrders. The company
        // order checkbox is shown only when the user has company orders and the BlokTaxi payment
        // type is off.
        if (taxiMessageResponse instanceof UserHasCompanyOrdersResponse) {
            UserHasCompanyOrdersResponse userHasCompanyOrders = (UserHasCompanyOrdersResponse) taxiMessageResponse;
            if (userHasCompanyOrders.getUserHasCompanyOrders()) {
                UserHasCompanyOrders.hasCompanyOrders = true;
                if (AppSettings.getEnablePaymentTypeBlokTaxi()) {
                    orderOnCompany.setVisibility(View.GONE);
                } else {
                    orderOnCompany.setVisibility(View.VISIBLE);
                }
            } else {
                UserHasCompanyOrders.hasCompanyOrders = false;
                orderOnCompany.setVisibility(View.GONE);
            }
            return;
        } else if (((LoginResponse) taxiMessageResponse).getLoginStatus() == 2) {
            // Not verified
            content = getResources().getString(R.string.dialog_login_not_verified_error);
        } else if (taxiMessageResponse instanceof AddTargetResponse && taxiMessageResponse.getResponse() == TaxiMessageResponse.RESPONSE_OK && ((AddTargetResponse) taxiMessageResponse).getTargetStatus() == 0) {
            // Status 0 means the target was added. The saved unregistered form is wiped so a later
            // open does not restore it, the destination is stored in Settings, and MainActivity's
            // statics receive the target id. The Intent built below is returned as this activity's
            // result rather than started.
            Log.d(TAG, "TARGET_STATUS_ADDED");
            // Status "false" stops onCreate and onBackPressed from treating the next open or back
            // press as a return from the login detour.
            UnregisterSettings unregisterSettings = UnregisterSettings.getInstance(this);
            unregisterSettings.setDevicebook("2");
            unregisterSettings.setStatus("false");
            unregisterSettings.setAddress(null);
            unregisterSettings.setLatu(null);
            unregisterSettings.setLonu(null);
            unregisterSettings.setType1(null);
            unregisterSettings.setType2(null);
            unregisterSettings.setType3(null);
            unregisterSettings.setType4(null);
            unregisterSettings.setType5(null);
            unregisterSettings.setType6(null);
            unregisterSettings.setType7(null);
            unregisterSettings.setType8(null);
            unregisterSettings.setType9(null);
            unregisterSettings.setType10(null);
            unregisterSettings.setType11(null);
            unregisterSettings.setType12(null);
            unregisterSettings.setType13(null);
            unregisterSettings.setType14(null);
            unregisterSettings.setType15(null);
            unregisterSettings.setType16(null);
            unregisterSettings.setType17(null);
            unregisterSettings.setType18(null);
            unregisterSettings.setType19(null);
            unregisterSettings.setType20(null);
            unregisterSettings.setPersons(null);
            unregisterSettings.setTime(-1);
            unregisterSettings.setNote(null);
            unregisterSettings.setTseek(null);
            unregisterSettings.setV(true);

            if (AppSettings.getEnableEkstraMode()) { // log the added target
                Settings settings = Settings.getInstance(getApplicationContext());

                HashMap<String, Object> data = new HashMap<>();
                data.put("EkstraIdAppUser", settings.getEkstraIdAppUser());
                data.put("ServiceHost", SendMessageTask.currentConnection);
                data.put("IdTarget", ((AddTargetResponse) taxiMessageResponse).getIdTarget());

                Mint.logEvent("AddTargetResponse", MintLogLevel.Info, data);
            }

            // This restores the destination coordinates that onCreate cleared, as strings, for
            // later screens to read.
            Settings settings = Settings.getInstance(getApplicationContext());
            settings.setDestinationLat(String.valueOf(destinationLat));
            settings.setDestinationLon(String.valueOf(destinationLon));

            MainActivity.idTarget = ((AddTargetResponse) taxiMessageResponse).getIdTarget();
            MainActivity.returnedFromBooking = true;
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("completetomain", true);
            i.putExtra("enableLoginLogout", false);
            i.putExtra("latitude", lat);
            i.putExtra("longitude", lon);
            i.putExtra("location", location);
            i.putExtra("loginactive", isLoggedIn());
            i.putExtra("bookComplete", true);
            // The Intent goes to setResult, so CLEAR_TOP and the extras reach the caller only
            // through onActivityResult.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DatabaseHandler databaseHandler = new DatabaseHandler(this);
            databaseHandler
                    .addStatus(new Booking(settings.getEmail(), settings.getPassword(), "true"));
            setResult(RESULT_OK, i);
            finish();
            return;
        } else if (taxiMessageResponse instanceof AddTargetResponse && taxiMessageResponse.getResponse() == TaxiMessageResponse.RESPONSE_OK && ((AddTargetResponse) taxiMessageResponse).getTargetStatus() == 2) {
            Log.d(TAG, "TARGET_OUT_OF_SERVICE_AREA");
            // Out of service area
            content = getResources().getString(R.string.dialog_out_of_service_area);
            // Out of service area is a final answer for this attempt, so the button and
            // processClick are reset so the user can change details and retry.
            bookBtn.setEnabled(true);
            bookBtn.setClickable(true);
            processClick = true;
        } else if (taxiMessageResponse instanceof AddTargetResponse && taxiMessageResponse.getResponse() == TaxiMessageResponse.RESPONSE_OK && ((AddTargetResponse) taxiMessageResponse).getTargetStatus() == 3) {
            // Status 3 carries an arrival time to show. The button stays disabled. Closing the
            // dialog resends the same booking through bookNow with isAfterPaymentResult true.
            AddTargetResponse addTargetResponse = (AddTargetResponse) taxiMessageResponse;
            Log.d(TAG, "TARGET_TIME_TO_DESTINATION_RECEIVED");
            content = "Time of Arrival is " + addTargetResponse.getTargetTimeOfArrival();
            targetTimeToDestinationReceived = true;
        } else if (taxiMessageResponse.getResponse() == 1) {
            Log.d(TAG, "RESPONSE_ERROR_NO_CONNECTIVITY");
            // No connectivity
            content = getResources().getString(R.string.dialog_connectivity_error);
            // A response code of 1 is treated as no connectivity. Like the generic case below, it
            // re-enables booking.
            bookBtn.setEnabled(true);
            bookBtn.setClickable(true);
            processClick = true;
        } else {
            Log.d(TAG, "generic: " + taxiMessageResponse.getResponse());
            // Generic error
            content = getResources().getString(R.string.dialog_error_message);
            bookBtn.setEnabled(true);
            bookBtn.setClickable(true);
            processClick = true;
        }

        String title = getResources().getString(R.string.dialog_title);

        // A new HapticDialog is created here instead of using the field. Its close callback is the
        // only place the status-3 resend happens.
        HapticDialog hapticDialog = new HapticDialog(this);
        hapticDialog.showHapticDialog(title, content,
                HapticDialogButtonType.Close, (response, dialogType, data) -> { // Pressed
                    if (targetTimeToDestinationReceived) {
                        Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
                        bookNow(null, true);
                    }
                },
                HapticDialogType.DoNothing);
    }

    /**
     * Only user drags are handled. Programmatic setProgress calls, such as the restore in
     * onCreate, come through with fromUser false. The rule is that people and kids cannot both be
     * zero. Dragging people to 0 while kids is 0 snaps people to 1, and dragging kids to 0 while
     * people is 0 sets people to 1.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (seekBar.getId() == R.id.sbNumberOfPeople) {
                if (progress == 0 && sbNumberOfKids.getProgress() == 0) {
                    seekBar.setProgress(1);
                    tvNumberOfPeopleSelected.setText("1");
                } else {
                    tvNumberOfPeopleSelected.setText(Integer.toString(progress));
                }
            } else if (seekBar.getId() == R.id.sbNumberOfKids) {
                // For example, with people at 0 and kids dragged from 2 to 0, people becomes 1 and
                // both labels update. The kids label still shows 0.
                if (progress == 0 && sbNumberOfPeople.getProgress() == 0) {
                    sbNumberOfPeople.setProgress(1);
                    tvNumberOfPeopleSelected.setText("1");
                }
                tvNumberOfKidsSelected.setText(Integer.toString(progress));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the hardware menu key so no options menu opens. Other keys take
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The price is recomputed when the user lets go of either bar, if recalculation is enabled.
     * The destination check requires both coordinates to be strictly positive, so a destination
     * with a zero or negative coordinate is skipped here.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (AppSettings.getRecalculateTariffOnNumberOfCustomersChanged()) {
            if (destinationLat > 0 && destinationLon > 0) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> calculateEstimatedPrice(destinationLat, destinationLon));
            }
        }
    }

    /*
     * Click Callbacks
     *
     */

    public void onBOClick(View v) {
        // Declared for a view click in the layout, and behaves exactly like the back key.
        onBackPressed();
    }

    /**
     * The returnedFromBooking flag is cleared before leaving. After a login detour (status
     * "true"), a result is set with the original maintosearch value before finishing.
     * super.onBackPressed runs in both cases.
     */
    @Override
    public void onBackPressed() {
        MainActivity.returnedFromBooking = false;
        UnregisterSettings settings = UnregisterSettings.getInstance(this);
        String status = settings.getStatus();

        if (status.equals("true")) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("loginactive", mainBool);
            setResult(RESULT_OK, i);
            finish();
        }
        super.onBackPressed();
    }

    /**
     * This entry point goes straight to bookNow and skips the destination, login, price and
     * payment checks in the listener set on bookBtn in onCreate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBookNow:
                bookNow(view, false);
                break;
        }
    }

    /**
     * Opens the search screen for a new pickup. Its result comes back under REQUEST_SEARCH and
     * replaces location, lat and lon.
     */
    public void layoutBClicked(View v) {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra("maintosearch", isLoggedIn());
        startActivityForResult(i, Globals.REQUEST_SEARCH);
    }

    /**
     * 666 is the request code for destination search, matched in onActivityResult. The
     * is_destination_address extra tells the search screen which address is being picked.
     */
    public void layoutDestinationClicked(View v) {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra("is_destination_address", true);
        i.putExtra("maintosearch", isLoggedIn());
        startActivityForResult(i, 666);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A finished booking flow is passed straight on to this activity's caller.
            case Globals.REQUEST_BOOK_FINISHED:
                setResult(RESULT_OK, data);
                finish();
                break;
            // The pickup is updated whenever data is returned, whatever the result code. The price
            // is not recomputed for a new pickup.
            case Globals.REQUEST_SEARCH:
                if (data != null) {
                    location = data.getExtras().getString("searchterm");
                    tvLocation.setText(location);
                    lat = data.getExtras().getDouble("searchLat");
                    lon = data.getExtras().getDouble("searchLon");
                }
                break;
            // Only the Monri flow reacts here. The default card is reloaded on OK or cancel, since
            // the card list may have changed, and the payment sheet is reopened with it.
            case Globals.REQUEST_CREDIT_CARD_SETTINGS:
                if (AppSettings.getEnablePaymentTypeMonri()) {
                    if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                        defaultMonriPaymentCard = getDefaultMonriPaymentCard();
                        showSelectPaymentTypeDialog();
                    }
                }
                break;
            // The destination is applied only for RESULT_OK. The price is then computed on a pool
            // thread, because calculateEstimatedPrice waits for a network reply.
            case 666:
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    destinationLat = b.getDouble("searchLat");
                    destinationLon = b.getDouble("searchLon");
                    destinationAddress = b.getString("searchterm");
                    tvDestinationAddress.setText(destinationAddress);
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> calculateEstimatedPrice(destinationLat, destinationLon));
                }
                break;
        }

    }

    /**
     * Sends the route request, reads distance in metres and time in seconds, computes a fare with
     * the default tariff, and fills the price template. Callers run it on
     * AsyncTask.THREAD_POOL_EXECUTOR, so the view updates are posted with runOnUiThread. The
     * fields zandraPrice and Model.estimatedPrice are written directly from the worker thread. A
     * failed or missing reply returns early and leaves the previous price shown.
     */
    private void calculateEstimatedPrice(Double destinationLat, Double destinationLon) {
        GetRouteSummaryBetweenPoints getRouteSummaryBetweenPoints = new GetRouteSummaryBetweenPoints();

        getRouteSummaryBetweenPoints.setStartLat(lat.toString());
        getRouteSummaryBetweenPoints.setStartLon(lon.toString());
        getRouteSummaryBetweenPoints.setEndLat(Double.toString(destinationLat));
        getRouteSummaryBetweenPoints.setEndLon(Double.toString(destinationLon));

        SendMessageTask sendMessageTask = new SendMessageTask((taxiMessage, taxiResponse) -> {

        }, this);
        // executeSynchronously returns the reply to this thread, so the listener passed above is
        // left empty.
        GetRouteSummaryBetweenPointsResponse getRouteSummaryBetweenPointsResponse = (GetRouteSummaryBetweenPointsResponse)sendMessageTask.executeSynchronously(getRouteSummaryBetweenPoints);
        if (getRouteSummaryBetweenPointsResponse == null || getRouteSummaryBetweenPointsResponse.getResponse() != TaxiMessageResponse.RESPONSE_OK) {
            return;
        }

        // The flag passed in is always true when recalculation is off. When it is on, the flag is
        // true only while the people count is below the configured threshold. For example, a
        // threshold of 4 with 5 people passes false.
        Tariff tariff = HelperMethods.getDefaultTariff(
                AppSettings.getRecalculateTariffOnNumberOfCustomersChanged() ?
                        (sbNumberOfPeople.getProgress() < AppSettings.getNumberOfCustomersForNonDefaultTariff()) : true);

        Double totalZandraDinars = 0d;
        // Flat distance mode charges the start fee alone up to the limit, given in km, and the
        // per-km price only for the metres beyond it. With a limit of 3, 5000 m, a start fee of 2
        // and 1.5 per km: 2 + (5000 − 3000)/1000 × 1.5 = 5. At 2500 m the fare is just 2.
        if (AppSettings.getEnableTariffCalculationFlatDistance()) {
            totalZandraDinars += tariff.getStartFee();

            if (getRouteSummaryBetweenPointsResponse.getTotalDistance() >= AppSettings.getTariffFlatDistanceLimit()  * 1000) {
                totalZandraDinars += (((getRouteSummaryBetweenPointsResponse.getTotalDistance() - (AppSettings.getTariffFlatDistanceLimit()  * 1000)) / 1000.0 ) * (tariff.getPriceKm()));
            }
        } else {
            // Without flat mode the whole distance is charged. With 5000 m, 1.5 per km and a start
            // fee of 2: 5 × 1.5 + 2 = 9.5.
            totalZandraDinars = ((getRouteSummaryBetweenPointsResponse.getTotalDistance() / 1000.0) * (tariff.getPriceKm())) + tariff.getStartFee();
        }

        // price including waiting time, based on whole kilometres
        Double totalWithWaitTime = (tariff.getWaitTimeHour() * (getRouteSummaryBetweenPointsResponse.getTotalDistance() / 1000) / 100.0) + totalZandraDinars;
        // Only the fare without waiting time is kept for the price confirmation dialog.
        zandraPrice = totalZandraDinars;

        // Integer division truncates, so 125 seconds shows as 2 minutes.
        Integer totalMinutes = getRouteSummaryBetweenPointsResponse.getTotalTime() / 60;

        NumberFormat formatter = new DecimalFormat("#0.00");
        NumberFormat onlyNumbers = new DecimalFormat("#0");

        String price = getResources().getString(R.string.str_price_information);

        // Placeholders are filled by plain replacement. {0} is the distance in km with two
        // decimals, for example 5000 m gives "5.00". {1} and {2} are the fare without and with
        // waiting time, with no decimals when getTariffPriceNoDecimals is set. {3} is whole
        // minutes and {6} the currency.
        price = price.replace("{0}", formatter.format(getRouteSummaryBetweenPointsResponse.getTotalDistance()/1000.0));
        if (!AppSettings.getTariffPriceNoDecimals()) {
            price = price.replace("{1}", formatter.format(totalZandraDinars));
            price = price.replace("{2}", formatter.format(totalWithWaitTime));
        } else {
            price = price.replace("{1}", onlyNumbers.format(totalZandraDinars));
            price = price.replace("{2}", onlyNumbers.format(totalWithWaitTime));
        }
        price = price.replace("{3}", onlyNumbers.format(totalMinutes));

        // {4} and {5} are the same two amounts multiplied by the fixed factor 1.31 and always
        // shown with two decimals. For example, 9.5 becomes "12.45".
        price = price.replace("{4}", formatter.format(totalZandraDinars * 1.31));
        price = price.replace("{5}", formatter.format(1.31 * totalWithWaitTime));

        price = price.replace("{6}", AppSettings.getDefaultCurrency());

        String estimatedPrice = price;
        // The price row becomes visible even when onCreate hid it for lack of company tariff
        // values. The info icon appears only when AppSettings enables it.
        runOnUiThread(() -> {
            tvPriceText.setText(estimatedPrice);
            moreInfoAboutEstimatedPrice.setVisibility(AppSettings.getEnableMoreInfoAboutEstimatedPrice()? View.VISIBLE : View.GONE);

            linearLayoutPrice.setVisibility(View.VISIBLE);
        });

        // The same text is also stored in the static Model.estimatedPrice, and it is written
        // before the UI runnable is guaranteed to have run.
        Model.estimatedPrice = price;
    }

    /**
     * Reads the login flag fresh from Settings on every call and caches it in loginBool. A login
     * completed on another screen is therefore seen on the next check.
     */
    private Boolean isLoggedIn() {
        loginBool = Settings.getInstance(getApplicationContext()).getLoginActive();
        return loginBool;
    }
}
