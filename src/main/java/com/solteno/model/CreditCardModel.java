package com.solteno.model;

import android.content.Context;
import android.content.SharedPreferences;

public class CreditCardModel {
    private static final String PREFERENCES_NAME = "CreditCard";
    private static CreditCardModel instance;

    private final Context context;
    private final SharedPreferences preferences;

    private CreditCardModel(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CreditCardModel getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new CreditCardModel(applicationContext);
        }
        return instance;
    }

    public String getCardNumber() {
        return preferences.getString("CardNumber", "");
    }

    public void setCardNumber(String cardNumber) {
        preferences.edit().putString("CardNumber", cardNumber).apply();
    }

    public String getTransformedCardNumber() {
        return preferences.getString("TransformedCardNumber", "");
    }

    public void setTransformedCardNumber(String transformedCardNumber) {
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
        return preferences.getString("CVV", "");
    }

    public void setCVV(String cvv) {
        preferences.edit().putString("CVV", cvv).apply();
    }

    public String getCardModel() {
        return preferences.getString("CardModel", "");
    }

    public void setCardModel(String cardModel) {
        preferences.edit().putString("CardModel", cardModel).apply();
    }
}
