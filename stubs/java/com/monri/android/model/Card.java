/*
 * Stand-in for the Monri Android SDK's card model (com.monri:monri-android is not served).
 * Only the members the app calls; the last four digits and the brand are worked out from the card number.
 */
package com.monri.android.model;

public class Card {
    private String number;
    private Integer expMonth;
    private Integer expYear;
    private String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public String getNumber() {
        return number;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getCVC() {
        return cvc;
    }

    public String getLast4() {
        if (number == null || number.length() < 4) {
            return number;
        }
        return number.substring(number.length() - 4);
    }

    public String getBrand() {
        if (number == null || !number.matches("\\d{4,}")) {
            return "Unknown";
        }
        if (number.startsWith("4")) {
            return "Visa";
        }
        int prefix2 = Integer.parseInt(number.substring(0, 2));
        int prefix4 = Integer.parseInt(number.substring(0, 4));
        if ((prefix2 >= 51 && prefix2 <= 55) || (prefix4 >= 2221 && prefix4 <= 2720)) {
            return "MasterCard";
        }
        return "Unknown";
    }
}
