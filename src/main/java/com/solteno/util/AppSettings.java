/*
 * Loads the app's configuration from Android resources into static fields and serves each value
 * through a static getter. initialize(Context) must run before any getter is used. Until then,
 * String getters return null, boolean getters false and int getters 0, because those are the
 * default values of static fields. After loading, initialize uses reflection to log every declared
 * field with its modifiers, type, name and value, masking two key fields. All state is class-wide,
 * so every caller in the process sees the same values, and a later initialize call overwrites
 * them.
 */
package com.solteno.util;

import android.content.Context;
import android.util.Log;

import com.galdavex.netcab.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Utility class providing easy ways to access the app-specific settings
 */
public class AppSettings {

    /**
     * Server addresses taken verbatim from string resources; nothing here checks their format, so
     * a malformed value reaches callers unchanged.
     */
    private static String host;
    private static String ekstraWsHost;
    private static String ekstraIntermediateWcfHost;
    /**
     * The default map position is stored as text, so callers convert it and must cope with text
     * that does not parse as a number.
     */
    private static String defaultLat;
    private static String defaultLon;
    private static String appName;
    private static String APPID;
    private static String mainColor;
    /**
     * Filled from the google_autocomplete_api_key resource; the log dump in initialize hides it by
     * matching this exact field name, so renaming the field would let the key reach the log.
     */
    private static String googleMapsApiKey;
    private static String googleSearchRadius;
    private static String assignUnitDisplayLabelType;
    /**
     * Twenty numbered flags kept as raw strings rather than booleans; their getters return the
     * resource text unparsed, so callers decide what counts as enabled.
     */
    private static String type1Enabled;
    private static String type2Enabled;
    private static String type3Enabled;
    private static String type4Enabled;
    private static String type5Enabled;
    private static String type6Enabled;
    private static String type7Enabled;
    private static String type8Enabled;
    private static String type9Enabled;
    private static String type10Enabled;
    private static String type11Enabled;
    private static String type12Enabled;
    private static String type13Enabled;
    private static String type14Enabled;
    private static String type15Enabled;
    private static String type16Enabled;
    private static String type17Enabled;
    private static String type18Enabled;
    private static String type19Enabled;
    private static String type20Enabled;
    /**
     * Another flag held as resource text and returned as is by getTypeDefaultOn.
     */
    private static String typeDefaultOn;
    /**
     * A second set of twenty numbered flags, also raw strings, loaded from the
     * vehicle_typeN_enabled resources in initialize.
     */
    private static String vehicleType1Enabled;
    private static String vehicleType2Enabled;
    private static String vehicleType3Enabled;
    private static String vehicleType4Enabled;
    private static String vehicleType5Enabled;
    private static String vehicleType6Enabled;
    private static String vehicleType7Enabled;
    private static String vehicleType8Enabled;
    private static String vehicleType9Enabled;
    private static String vehicleType10Enabled;
    private static String vehicleType11Enabled;
    private static String vehicleType12Enabled;
    private static String vehicleType13Enabled;
    private static String vehicleType14Enabled;
    private static String vehicleType15Enabled;
    private static String vehicleType16Enabled;
    private static String vehicleType17Enabled;
    private static String vehicleType18Enabled;
    private static String vehicleType19Enabled;
    private static String vehicleType20Enabled;
    /**
     * Sharing and contact settings read as strings; enableSharing stays text, so its getter
     * returns it without turning it into a boolean.
     */
    private static String enableSharing;
    private static String shareUrl;
    private static String shareName;
    private static String callCenterPhoneNumber;
    private static String companyWebsite;
    /**
     * Stored as a string but exposed as a boolean: getEnableAnonymousOrders parses it on each
     * call.
     */
    private static String enableAnonymousOrders;
    private static String defaultCurrency;
    /**
     * The amount is kept as text; any numeric conversion happens in callers.
     */
    private static String voucherAmount;
    /**
     * Masked in the log dump by the same name check as googleMapsApiKey.
     */
    private static String mapBoxAccessToken;

    /**
     * Switches loaded with getBoolean, which throws Resources.NotFoundException when the named
     * resource is not a boolean, so each must be declared as a bool resource.
     */
    private static boolean enableEkstraMode;
    private static boolean useGoogleSearch;
    private static boolean exclusivelyUseGoogleSearch;
    private static boolean useAndroidSearch;
    private static boolean showNavigationBar;
    private static boolean enableVehicleTypes;
    private static boolean showDriverId;
    private static boolean getStatusExtended;
    private static boolean hideGpsIconeIfNoLocation;
    private static boolean enableCallCenterButton;
    private static boolean checkCompanyOrderEnabled;
    private static boolean enableRequestCategories;
    private static boolean showNumOfPeopleBooking;
    private static boolean showNumOfKidsBooking;
    private static boolean useOldTaxiInfoDisplay;
    private static boolean enableNewTaxiInfoDisplay;
    private static boolean enableOrderHistoryView;
    private static boolean enableDestinationAndPrice;
    private static boolean enableMoreInfoAboutEstimatedPrice;
    private static boolean enableNearestTaxiTimeDisplay;
    private static boolean enableMessagingAndPushNotifications;
    private static boolean enableRijndaelEncryption;
    private static boolean enableDisplayOnlyNearestNVehicles;
    private static boolean enableMarkerClickable;
    private static boolean enableUnitDisplayForUnregisteredUsers;
    private static boolean enableUnitDisplay;
    private static boolean enableDestinationObligatory;
    private static boolean enableTariffCalculationFlatDistance;
    private static boolean tariffPriceNoDecimals;
    private static boolean estimatedPriceShownAfterRide;
    private static boolean enableZandraTariff;
    private static boolean priceConfirmationMandatory;
    private static boolean hideAvailableTaxisDisplay;
    private static boolean hideBookAtView;
    /**
     * Numeric settings loaded with getInteger; no range check is applied, so zero or negative
     * resource values reach callers as they are.
     */
    private static int distanceMovedUpdateThreshold;
    private static int locationUpdateAllowRefreshTime;
    private static int nearestVehicleDisplayNumber;
    private static int preorderTimeMinInFuture;
    /**
     * Filled from the resource named flat_distance_limit, not from one matching the field name.
     */
    private static int tariffFlatDistanceLimit;
    private static int markerDisplayType;
    private static boolean enableMapZoomControls;
    private static boolean enablePreorders;
    private static boolean callCenterInsteadOfDriver;
    private static boolean recalculateTariffOnNumberOfCustomersChanged;
    private static int numberOfCustomersForNonDefaultTariff;
    private static boolean enablePaymentTypeSelection;
    private static boolean enablePaymentTypeBlokTaxi;
    private static boolean enablePaymentTypeIPay;
    private static boolean ipayPaymentTypeUniversal;
    private static boolean enablePaymentTypeMonri;
    private static boolean enablePaymentTypeCardPos;
    /**
     * Filled from enable_order_on_specific_unit and returned by getEnableOrderOnSpecificUnit.
     */
    private static boolean enable_order_on_specific_unit;

    /**
     * Copies every configured value out of the context's resources into the static fields, then
     * logs the result. Call it before any getter; calling it again reloads and overwrites every
     * field. Each lookup throws Resources.NotFoundException if its resource is missing or has the
     * wrong type. That stops the method partway, and the fields after the failing lookup keep
     * whatever they held before.
     */
    public static void initialize(Context context) {

        // Logged before any lookup, so this line appears even when a later lookup throws and the
        // dump never runs.
        Log.d("AppSettings","initialized");
        // Lookups resolve against the context's current configuration, so a resource with
        // qualified variants yields the variant active at this call; a later configuration change
        // is not seen until initialize runs again.
        host = context.getResources().getString(R.string.host);
        ekstraWsHost = context.getResources().getString(R.string.ekstra_ws_host);
        ekstraIntermediateWcfHost = context.getResources().getString(R.string.ekstra_intermediate_wcf_host);

        // Coordinates are read with getString, not as numbers, so these resources may hold any
        // text.
        defaultLat = context.getResources().getString(R.string.default_lat);
        defaultLon = context.getResources().getString(R.string.default_lon);
        appName = context.getResources().getString(R.string.app_name);
        APPID = context.getResources().getString(R.string.APP_ID);
        mainColor = context.getResources().getString(R.string.main_color);
        // The resource is named for autocomplete, while the field and its getter use the Maps
        // name; getGoogleMapsApiKey returns this one value.
        googleMapsApiKey = context.getResources().getString(R.string.google_autocomplete_api_key);
        googleSearchRadius = context.getResources().getString(R.string.google_search_radius);

        assignUnitDisplayLabelType = context.getResources().getString(R.string.assign_unit_display_label_type);

        // All twenty typeN_enabled resources are read with getString, so they must be string
        // resources even if they hold words such as true or false.
        type1Enabled = context.getResources().getString(R.string.type1_enabled);
        type2Enabled = context.getResources().getString(R.string.type2_enabled);
        type3Enabled = context.getResources().getString(R.string.type3_enabled);
        type4Enabled = context.getResources().getString(R.string.type4_enabled);
        type5Enabled = context.getResources().getString(R.string.type5_enabled);
        type6Enabled = context.getResources().getString(R.string.type6_enabled);
        type7Enabled = context.getResources().getString(R.string.type7_enabled);
        type8Enabled = context.getResources().getString(R.string.type8_enabled);
        type9Enabled = context.getResources().getString(R.string.type9_enabled);
        type10Enabled = context.getResources().getString(R.string.type10_enabled);
        type11Enabled = context.getResources().getString(R.string.type11_enabled);
        type12Enabled = context.getResources().getString(R.string.type12_enabled);
        type13Enabled = context.getResources().getString(R.string.type13_enabled);
        type14Enabled = context.getResources().getString(R.string.type14_enabled);
        type15Enabled = context.getResources().getString(R.string.type15_enabled);
        type16Enabled = context.getResources().getString(R.string.type16_enabled);
        type17Enabled = context.getResources().getString(R.string.type17_enabled);
        type18Enabled = context.getResources().getString(R.string.type18_enabled);
        type19Enabled = context.getResources().getString(R.string.type19_enabled);
        type20Enabled = context.getResources().getString(R.string.type20_enabled);

        // The same pattern applies to the twenty vehicle_typeN_enabled resources, again kept as
        // text.
        vehicleType1Enabled = context.getResources().getString(R.string.vehicle_type1_enabled);
        vehicleType2Enabled = context.getResources().getString(R.string.vehicle_type2_enabled);
        vehicleType3Enabled = context.getResources().getString(R.string.vehicle_type3_enabled);
        vehicleType4Enabled = context.getResources().getString(R.string.vehicle_type4_enabled);
        vehicleType5Enabled = context.getResources().getString(R.string.vehicle_type5_enabled);
        vehicleType6Enabled = context.getResources().getString(R.string.vehicle_type6_enabled);
        vehicleType7Enabled = context.getResources().getString(R.string.vehicle_type7_enabled);
        vehicleType8Enabled = context.getResources().getString(R.string.vehicle_type8_enabled);
        vehicleType9Enabled = context.getResources().getString(R.string.vehicle_type9_enabled);
        vehicleType10Enabled = context.getResources().getString(R.string.vehicle_type10_enabled);
        vehicleType11Enabled = context.getResources().getString(R.string.vehicle_type11_enabled);
        vehicleType12Enabled = context.getResources().getString(R.string.vehicle_type12_enabled);
        vehicleType13Enabled = context.getResources().getString(R.string.vehicle_type13_enabled);
        vehicleType14Enabled = context.getResources().getString(R.string.vehicle_type14_enabled);
        vehicleType15Enabled = context.getResources().getString(R.string.vehicle_type15_enabled);
        vehicleType16Enabled = context.getResources().getString(R.string.vehicle_type16_enabled);
        vehicleType17Enabled = context.getResources().getString(R.string.vehicle_type17_enabled);
        vehicleType18Enabled = context.getResources().getString(R.string.vehicle_type18_enabled);
        vehicleType19Enabled = context.getResources().getString(R.string.vehicle_type19_enabled);
        vehicleType20Enabled = context.getResources().getString(R.string.vehicle_type20_enabled);

        typeDefaultOn = context.getResources().getString(R.string.type_default_on);

        // These are read with getString, so enable_sharing and enable_anonymous_orders must be
        // string resources; only getEnableAnonymousOrders later turns its value into a boolean.
        enableSharing = context.getResources().getString(R.string.enable_sharing);
        shareUrl = context.getResources().getString(R.string.share_url);
        shareName = context.getResources().getString(R.string.share_name);
        callCenterPhoneNumber = context.getResources().getString(R.string.call_center_phone_number);
        enableAnonymousOrders = context.getResources().getString(R.string.enable_anonymous_orders);
        companyWebsite = context.getResources().getString(R.string.company_website);

        // From here the switches come from bool resources; a resource declared under another type
        // makes getBoolean throw and aborts the rest of initialize.
        enableEkstraMode = context.getResources().getBoolean(R.bool.enable_ekstra_mode);
        useGoogleSearch = context.getResources().getBoolean(R.bool.use_google_search);
        exclusivelyUseGoogleSearch = context.getResources().getBoolean(R.bool.exclusively_use_google_search);
        useAndroidSearch = context.getResources().getBoolean(R.bool.use_android_search);
        showNavigationBar = context.getResources().getBoolean(R.bool.show_navigation_bar);
        enableVehicleTypes = context.getResources().getBoolean(R.bool.enable_vehicle_types);
        showDriverId = context.getResources().getBoolean(R.bool.show_driver_id);
        getStatusExtended = context.getResources().getBoolean(R.bool.get_status_extended);
        hideGpsIconeIfNoLocation = context.getResources().getBoolean(R.bool.hide_gps_icone_if_no_location);
        enableCallCenterButton = context.getResources().getBoolean(R.bool.enable_call_center_button);
        checkCompanyOrderEnabled = context.getResources().getBoolean(R.bool.check_company_order_enabled);
        enableRequestCategories = context.getResources().getBoolean(R.bool.enable_request_categories);
        showNumOfPeopleBooking = context.getResources().getBoolean(R.bool.show_num_of_people_booking);
        showNumOfKidsBooking = context.getResources().getBoolean(R.bool.show_num_of_kids_booking);
        useOldTaxiInfoDisplay = context.getResources().getBoolean(R.bool.use_old_taxi_info_display);
        enableNewTaxiInfoDisplay = context.getResources().getBoolean(R.bool.enable_new_taxi_info_display);
        enableOrderHistoryView = context.getResources().getBoolean(R.bool.enable_order_history_view);
        enableDestinationAndPrice = context.getResources().getBoolean(R.bool.enable_destination_and_price);
        enableMoreInfoAboutEstimatedPrice = context.getResources().getBoolean(R.bool.enable_more_info_about_estimated_price);
        enableNearestTaxiTimeDisplay = context.getResources().getBoolean(R.bool.enable_nearest_taxi_time_display);
        enableMessagingAndPushNotifications = context.getResources().getBoolean(R.bool.enable_messaging_and_push_notifications);
        enableRijndaelEncryption = context.getResources().getBoolean(R.bool.enable_rijndael_encryption);
        // Several resource names drop the enable prefix used by the fields, such as
        // display_only_nearest_n_vehicles and marker_clickable, so search by resource name when
        // tracing a value.
        enableDisplayOnlyNearestNVehicles = context.getResources().getBoolean(R.bool.display_only_nearest_n_vehicles);
        enableMarkerClickable = context.getResources().getBoolean(R.bool.marker_clickable);
        enableUnitDisplay = context.getResources().getBoolean(R.bool.enable_unit_display);
        enableUnitDisplayForUnregisteredUsers = context.getResources().getBoolean(R.bool.enable_unit_display_for_unregistered_users);
        enableDestinationObligatory = context.getResources().getBoolean(R.bool.destination_obligatory);
        enableTariffCalculationFlatDistance = context.getResources().getBoolean(R.bool.tariff_calculation_flat_distance);
        tariffPriceNoDecimals = context.getResources().getBoolean(R.bool.tariff_price_no_decimals);
        estimatedPriceShownAfterRide = context.getResources().getBoolean(R.bool.estimated_price_shown_after_ride);
        enableZandraTariff = context.getResources().getBoolean(R.bool.enable_zandra_tariff);
        priceConfirmationMandatory = context.getResources().getBoolean(R.bool.price_confirmation_mandatory);
        hideAvailableTaxisDisplay = context.getResources().getBoolean(R.bool.hide_available_taxis_display);
        hideBookAtView = context.getResources().getBoolean(R.bool.hide_book_at_view);

        // Integer settings; getInteger returns the stored int directly, with no unit conversion or
        // bounds applied here.
        distanceMovedUpdateThreshold = context.getResources().getInteger(R.integer.distance_moved_update_threshold);
        locationUpdateAllowRefreshTime = context.getResources().getInteger(R.integer.location_update_allow_refresh_time);
        nearestVehicleDisplayNumber = context.getResources().getInteger(R.integer.nearest_vehicle_display_number);
        preorderTimeMinInFuture = context.getResources().getInteger(R.integer.preorder_time_min_in_future);
        tariffFlatDistanceLimit = context.getResources().getInteger(R.integer.flat_distance_limit);
        markerDisplayType = context.getResources().getInteger(R.integer.marker_display_type);

        enableMapZoomControls = context.getResources().getBoolean(R.bool.enable_map_zoom_controls);
        enablePreorders = context.getResources().getBoolean(R.bool.enable_preorder);
        // Currency and voucher amount are read as strings between boolean lookups; their getters
        // return the text unchanged.
        defaultCurrency = context.getResources().getString(R.string.default_currency);
        voucherAmount = context.getResources().getString(R.string.voucher_amount);
        callCenterInsteadOfDriver = context.getResources().getBoolean(R.bool.call_center_instead_of_driver);

        recalculateTariffOnNumberOfCustomersChanged = context.getResources().getBoolean(R.bool.recalculate_tariff_on_number_of_customers_changed);
        // Read as an integer, with no check that it is positive.
        numberOfCustomersForNonDefaultTariff = context.getResources().getInteger(R.integer.number_of_customers_for_non_default_tariff);

        // Payment switches, each read from its own bool resource; this method sets no relation
        // between them.
        enablePaymentTypeSelection = context.getResources().getBoolean(R.bool.enable_payment_type_selection);
        enablePaymentTypeBlokTaxi = context.getResources().getBoolean(R.bool.enable_payment_type_blok_taxi);
        enablePaymentTypeIPay = context.getResources().getBoolean(R.bool.enable_payment_type_ipay);
        ipayPaymentTypeUniversal = context.getResources().getBoolean(R.bool.ipay_payment_type_universal);
        enablePaymentTypeMonri = context.getResources().getBoolean(R.bool.enable_payment_type_monri);
        enablePaymentTypeCardPos = context.getResources().getBoolean(R.bool.enable_payment_type_card_pos);

        // The token is read as a string; the log dump below replaces it with three asterisks.
        mapBoxAccessToken = context.getResources().getString(R.string.mapbox_access_token);

        // This is the last lookup, so the dump that follows sees every field already set.
        enable_order_on_specific_unit = context.getResources().getBoolean(R.bool.enable_order_on_specific_unit);

        // Dump every setting to the debug log, keeping API keys out of it
        for (Field field : AppSettings.class.getDeclaredFields()) {
            // getDeclaredFields returns fields in no guaranteed order, so the log lines may not
            // follow declaration order. Private fields are readable here without setAccessible
            // because the reading code sits in AppSettings itself.
            try {
                // Every field in this class is static, and Field.get ignores its argument for a
                // static field, so passing the Field object still yields the class-wide value.
                Object value = field.get(field);
                // Masking keys on the exact field names; the real value is still read first, and
                // only the logged copy is replaced.
                if (field.getName().equals("googleMapsApiKey") || field.getName().equals("mapBoxAccessToken")) {
                    value = "***";
                }
                // Formats modifiers, simple type name, field name and value. For example, if
                // distance_moved_update_threshold holds 50, the line reads private static int
                // distanceMovedUpdateThreshold = 50; booleans print as true or false.
                Log.d("AppSettings", String.format("%s %s %s = %s", Modifier.toString(field.getModifiers()), field.getType().getSimpleName(), field.getName(), value));
            } catch (IllegalAccessException e) {
                // A failed read only prints a stack trace; the loop moves on to the next field,
                // and initialize still returns normally.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the loaded app name, or null before initialize has run.
     */
    public static String getAppName(){
        return appName;
    }
    /**
     * Each getter below returns its field exactly as initialize left it; none reloads it or falls
     * back to a default.
     */
    public static String getHost() {
        return host;
    }
    public static String getEkstraWsHost() {
        return ekstraWsHost;
    }
    public static String getEkstraIntermediateWcfHost() {
        return ekstraIntermediateWcfHost;
    }
    public static String getDefaultLat() {
        return defaultLat;
    }
    public static String getDefaultLon() {
        return defaultLon;
    }
    public static String getMainColor() {
        return mainColor;
    }

    /**
     * Returns the key read from google_autocomplete_api_key, unmasked.
     */
    public static String getGoogleMapsApiKey() {return googleMapsApiKey;}
    /**
     * The search radius is returned as text; callers convert it to a number.
     */
    public static String getGoogleSearchRadius() {return googleSearchRadius;}

    /**
     * The label type is returned as the raw resource string.
     */
    public static String getAssignUnitDisplayLabelType() {return assignUnitDisplayLabelType;}

    /**
     * These return the numbered flags as raw strings, which are null until initialize has run.
     */
    public static String getType1Enabled() {return type1Enabled;}
    public static String getType2Enabled() {return type2Enabled;}
    public static String getType3Enabled() {return type3Enabled;}
    public static String getType4Enabled() {return type4Enabled;}
    public static String getType5Enabled() {return type5Enabled;}
    public static String getType6Enabled() {return type6Enabled;}
    public static String getType7Enabled() {return type7Enabled;}
    public static String getType8Enabled() {return type8Enabled;}
    public static String getType9Enabled() {return type9Enabled;}
    public static String getType10Enabled() {return type10Enabled;}
    public static String getType11Enabled() {return type11Enabled;}
    public static String getType12Enabled() {return type12Enabled;}
    public static String getType13Enabled() {return type13Enabled;}
    public static String getType14Enabled() {return type14Enabled;}
    public static String getType15Enabled() {return type15Enabled;}
    public static String getType16Enabled() {return type16Enabled;}
    public static String getType17Enabled() {return type17Enabled;}
    public static String getType18Enabled() {return type18Enabled;}
    public static String getType19Enabled() {return type19Enabled;}
    public static String getType20Enabled() {return type20Enabled;}

    /**
     * The vehicle flags work the same way: raw strings, null until initialize has run.
     */
    public static String getVehicleType1Enabled() {return vehicleType1Enabled;}
    public static String getVehicleType2Enabled() {return vehicleType2Enabled;}
    public static String getVehicleType3Enabled() {return vehicleType3Enabled;}
    public static String getVehicleType4Enabled() {return vehicleType4Enabled;}
    public static String getVehicleType5Enabled() {return vehicleType5Enabled;}
    public static String getVehicleType6Enabled() {return vehicleType6Enabled;}
    public static String getVehicleType7Enabled() {return vehicleType7Enabled;}
    public static String getVehicleType8Enabled() {return vehicleType8Enabled;}
    public static String getVehicleType9Enabled() {return vehicleType9Enabled;}
    public static String getVehicleType10Enabled() {return vehicleType10Enabled;}
    public static String getVehicleType11Enabled() {return vehicleType11Enabled;}
    public static String getVehicleType12Enabled() {return vehicleType12Enabled;}
    public static String getVehicleType13Enabled() {return vehicleType13Enabled;}
    public static String getVehicleType14Enabled() {return vehicleType14Enabled;}
    public static String getVehicleType15Enabled() {return vehicleType15Enabled;}
    public static String getVehicleType16Enabled() {return vehicleType16Enabled;}
    public static String getVehicleType17Enabled() {return vehicleType17Enabled;}
    public static String getVehicleType18Enabled() {return vehicleType18Enabled;}
    public static String getVehicleType19Enabled() {return vehicleType19Enabled;}
    public static String getVehicleType20Enabled() {return vehicleType20Enabled;}

    public static String getTypeDefaultOn() {return typeDefaultOn;}
    /**
     * Returns the sharing flag as text, unlike getEnableAnonymousOrders, which parses its value.
     */
    public static String getEnableSharing() {return enableSharing;}
    public static String getShareUrl() {return shareUrl;}
    public static String getShareName() {return shareName;}
    public static String getCallCenterPhoneNumber() {return callCenterPhoneNumber;}
    public static String getCompanyWebsite() {return companyWebsite;}

    /**
     * Boolean getters return false before initialize, and callers cannot tell that apart from a
     * resource set to false.
     */
    public static boolean getEnableEkstraMode() { return enableEkstraMode;}
    public static boolean getUseGoogleSearch() { return useGoogleSearch;}
    public static boolean getExclusivelyUseGoogleSearch() { return exclusivelyUseGoogleSearch;}
    public static boolean getUseAndroidSearch() { return useAndroidSearch;}
    public static boolean getShowNavigationBar() { return showNavigationBar;}
    public static boolean getEnableVehicleTypes() { return enableVehicleTypes;}
    public static boolean getShowDriverId() { return showDriverId;}
    /**
     * Returns the getStatusExtended field loaded from get_status_extended.
     */
    public static boolean getGetStatusExtended() { return getStatusExtended;}
    public static boolean getHideGpsIconeIfNoLocation() { return hideGpsIconeIfNoLocation;}
    public static boolean getEnableCallCenterButton() { return enableCallCenterButton;}
    /**
     * Parses on every call with Boolean.parseBoolean, which gives true only for text equal to true
     * ignoring case. So True gives true, while yes, 1 or a field still null before initialize all
     * give false.
     */
    public static boolean getEnableAnonymousOrders() { return Boolean.parseBoolean(enableAnonymousOrders); }
    public static boolean getCheckCompanyOrderEnabled() { return checkCompanyOrderEnabled;}
    public static boolean getEnableRequestCategories() { return enableRequestCategories;}
    public static boolean getShowNumOfPeopleBooking() { return showNumOfPeopleBooking;}
    public static boolean getShowNumOfKidsBooking() { return showNumOfKidsBooking;}
    public static boolean getUseOldTaxiInfoDisplay() { return useOldTaxiInfoDisplay;}
    public static boolean getEnableNewTaxiInfoDisplay() { return enableNewTaxiInfoDisplay;}
    public static boolean getEnableOrderHistoryView() { return enableOrderHistoryView;}
    public static boolean getEnableDestinationAndPrice() { return enableDestinationAndPrice;}
    public static boolean getEnableMoreInfoAboutEstimatedPrice() { return enableMoreInfoAboutEstimatedPrice;}
    public static boolean getEnableNearestTaxiTimeDisplay() { return enableNearestTaxiTimeDisplay;}
    public static boolean getEnableMessagingAndPushNotifications() { return enableMessagingAndPushNotifications;}
    public static boolean getEnableRijndaelEncryption() { return enableRijndaelEncryption;}
    public static boolean getEnableDisplayOnlyNearestNVehicles() { return enableDisplayOnlyNearestNVehicles;}
    public static boolean getEnableMarkerClickable() { return enableMarkerClickable;}
    public static boolean getEnableUnitDisplayForUnregisteredUsers() { return enableUnitDisplayForUnregisteredUsers;}
    public static boolean getEnableUnitDisplay() { return enableUnitDisplay;}
    public static boolean getEnableDestinationObligatory() { return enableDestinationObligatory;}
    public static boolean getEnableTariffCalculationFlatDistance() { return enableTariffCalculationFlatDistance;}
    public static boolean getTariffPriceNoDecimals() { return tariffPriceNoDecimals;}
    public static boolean getEstimatedPriceShownAfterRide() { return estimatedPriceShownAfterRide;}
    public static boolean getPriceConfirmationMandatory() { return priceConfirmationMandatory;}
    public static boolean getHideAvailableTaxisDisplay() { return hideAvailableTaxisDisplay;}
    /**
     * Returns hideBookAtView as loaded from hide_book_at_view.
     */
    public static boolean gethideBookAtView() { return hideBookAtView;}

    /**
     * Integer getters return 0 until initialize runs.
     */
    public static int getDistanceMovedUpdateThreshold() { return distanceMovedUpdateThreshold;}
    public static int getLocationUpdateAllowRefreshTime() { return locationUpdateAllowRefreshTime;}
    /**
     * Returns nearestVehicleDisplayNumber, loaded from nearest_vehicle_display_number.
     */
    public static int getnNearestVehicleDisplayNumber() { return nearestVehicleDisplayNumber;}
    /**
     * Returns the value read from flat_distance_limit.
     */
    public static int getTariffFlatDistanceLimit() { return tariffFlatDistanceLimit;}
    public static int getMarkerDisplayType() { return markerDisplayType;}

    public static boolean getEnableMapZoomControls() { return enableMapZoomControls;}
    public static boolean getEnablePreorders() { return enablePreorders;}
    /**
     * Currency and voucher amount come back as the stored text.
     */
    public static String getDefaultCurrency() {return defaultCurrency;}
    public static String getVoucherAmount() {return voucherAmount;}
    public static boolean getCallCenterInsteadOfDriver() { return callCenterInsteadOfDriver;}
    public static boolean getRecalculateTariffOnNumberOfCustomersChanged() {return recalculateTariffOnNumberOfCustomersChanged;}
    /**
     * Returns the customer count read from number_of_customers_for_non_default_tariff, with no
     * bounds applied.
     */
    public static int getNumberOfCustomersForNonDefaultTariff() { return numberOfCustomersForNonDefaultTariff;}

    /**
     * Each payment getter returns only its own flag; none of them consults another.
     */
    public static boolean getEnablePaymentTypeSelection() {return enablePaymentTypeSelection;}
    public static boolean getEnablePaymentTypeBlokTaxi() {return enablePaymentTypeBlokTaxi;}
    public static boolean getEnablePaymentTypeIPay() {return enablePaymentTypeIPay;}
    /**
     * Returns ipayPaymentTypeUniversal, which is loaded even when enablePaymentTypeIPay is false,
     * so callers combine the two as needed.
     */
    public static boolean isIPayPaymentTypeUniversal() {return ipayPaymentTypeUniversal;}
    public static boolean getEnablePaymentTypeMonri() {return enablePaymentTypeMonri;}
    public static boolean getEnablePaymentTypeCardPos() {return enablePaymentTypeCardPos;}

    /**
     * Returns the real token; only the log dump masks it.
     */
    public static String getMapBoxAccessToken() { return mapBoxAccessToken;}
    /**
     * Returns the flag loaded from enable_order_on_specific_unit.
     */
    public static boolean getEnableOrderOnSpecificUnit() { return enable_order_on_specific_unit;}
    /**
     * Always returns false; it reads no resource, and initialize sets nothing for it.
     */
    public static boolean getEnableAdminMode() { return false;}

}
