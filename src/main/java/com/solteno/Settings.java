/*
 * Reads and writes the user's account and trip values in the private Settings SharedPreferences
 * file, one key per value. Each getter reads its key with a default. Each setter writes with
 * apply, so the disk write finishes later, but reads in the same process already see the new
 * value.
 */
package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;

import com.solteno.model.CreditCardModel;
import com.solteno.payment.PaymentClass;
import com.galdavex.netcab.R;

public class Settings {
    private static final String PREFERENCES_NAME = "Settings";
    private static Settings instance;

    private final Context context;
    private final SharedPreferences preferences;

    private Settings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads cannot build separate instances. The application context is
     * kept instead of the caller's activity, and the instance is rebuilt only when the application
     * context differs from the stored one.
     */
    public static synchronized Settings getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new Settings(applicationContext);
        }
        return instance;
    }

    public String getEmail() {
        // A missing key reads as an empty string, never null.
        return preferences.getString("Email", "");
    }

    public void setEmail(String email) {
        preferences.edit().putString("Email", email).apply();
    }

    public String getPassword() {
        return preferences.getString("Password", "");
    }

    public void setPassword(String password) {
        preferences.edit().putString("Password", password).apply();
    }

    public String getName() {
        return preferences.getString("Name", "");
    }

    public void setName(String name) {
        preferences.edit().putString("Name", name).apply();
    }

    public String getSurname() {
        return preferences.getString("Surname", "");
    }

    public void setSurname(String surname) {
        preferences.edit().putString("Surname", surname).apply();
    }

    public String getMobile() {
        return preferences.getString("Mobile", "");
    }

    public void setMobile(String mobile) {
        preferences.edit().putString("Mobile", mobile).apply();
    }

    public int getIdAppUser() {
        // Reads 0 when no id has been stored.
        return preferences.getInt("IdAppUser", 0);
    }

    public void setIdAppUser(int idAppUser) {
        preferences.edit().putInt("IdAppUser", idAppUser).apply();
    }

    public int getEkstraIdAppUser() {
        return preferences.getInt("EkstraIdAppUser", 0);
    }

    public boolean getLoginActive() {
        return preferences.getBoolean("LoginActive", false);
    }

    public void setLoginActive(boolean loginActive) {
        preferences.edit().putBoolean("LoginActive", loginActive).apply();
    }

    /**
     * Card is chosen whenever CreditCardModel holds a non-empty card number. The constant is then
     * looked up by the text of the card_payment_type resource, so that text must match a
     * PaymentType name exactly, or valueOf throws IllegalArgumentException. Otherwise the result
     * is Cash.
     */
    public PaymentClass.PaymentType getDefaultPaymentType() {
        if (CreditCardModel.getInstance(context).getCardNumber().length() > 0) {
            return PaymentClass.PaymentType.valueOf(context.getString(R.string.card_payment_type));
        }
        return PaymentClass.PaymentType.Cash;
    }

    /**
     * Positions are stored as strings under Lat, Lon, DestinationLat and DestinationLon.
     */
    public void setLat(String lat) {
        preferences.edit().putString("Lat", lat).apply();
    }

    public void setLon(String lon) {
        preferences.edit().putString("Lon", lon).apply();
    }

    public void setDestinationLat(String destinationLat) {
        preferences.edit().putString("DestinationLat", destinationLat).apply();
    }

    public void setDestinationLon(String destinationLon) {
        preferences.edit().putString("DestinationLon", destinationLon).apply();
    }
}
