/*
 * Holds the payment card for the app as one shared instance tied to the application context.
 * Expiry month, expiry year, card model and the transformed number go to the private "CreditCard"
 * preferences file, and each of their getters returns an empty string until a value is set.
 */
package com.solteno.model;

import android.content.Context;
import android.content.SharedPreferences;

public class CreditCardModel {
    private static final String PREFERENCES_NAME = "CreditCard";
    private static CreditCardModel instance;

    private final Context context;
    private final SharedPreferences preferences;
    private String cardNumber = "";
    private String cvv = "";

    private CreditCardModel(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CreditCardModel getInstance(Context context) {
        // Keying on the application context keeps one instance across activities and avoids
        // holding on to an activity.
        Context applicationContext = context.getApplicationContext();
        // If the application context ever differs, a new instance replaces the old one, and the
        // in-memory number and CVV start empty again.
        if (instance == null || instance.context != applicationContext) {
            instance = new CreditCardModel(applicationContext);
        }
        return instance;
    }

    /** The full number and the CVV stay in memory, for this process's payments: they are never written to storage. */
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getTransformedCardNumber() {
        return preferences.getString("TransformedCardNumber", "");
    }

    public void setTransformedCardNumber(String transformedCardNumber) {
        // apply() writes to disk in the background, but the new value can be read from preferences
        // at once within this process.
        preferences.edit().putString("TransformedCardNumber", transformedCardNumber).apply();
    }

    public String getExpirationMonth() {
        return preferences.getString("ExpirationMonth", "");
    }

    public void setExpirationMonth(String expirationMonth) {
        preferences.edit().putString("ExpirationMonth", expirationMonth).apply();
    }

    public String getExpirationYear() {
        return preferences.getString("ExpirationYear", "");
    }

    public void setExpirationYear(String expirationYear) {
        preferences.edit().putString("ExpirationYear", expirationYear).apply();
    }

    public String getCVV() {
        return cvv;
    }

    public void setCVV(String cvv) {
        this.cvv = cvv;
    }

    public String getCardModel() {
        return preferences.getString("CardModel", "");
    }

    public void setCardModel(String cardModel) {
        preferences.edit().putString("CardModel", cardModel).apply();
    }
}
