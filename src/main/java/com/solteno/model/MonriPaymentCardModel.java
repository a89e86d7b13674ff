package com.solteno.model;

import com.monri.android.model.Card;

/**
 * A Card that also carries a token and a default-card flag.
 */
public class MonriPaymentCardModel extends Card {

    /**
     * Set only by the two-argument constructor. It stays null when the four-argument one is used.
     */
    private String token; /* not set automatically, but inserted */

    private boolean defaultPaymentCard = false;

    /**
     * Creates a card object with card details provided by customer.
     *
     * @param number   Card number.
     * @param expMonth Expiration month.
     * @param expYear  Expiration year.
     * @param cvc      Card CVC (Security code).
     */
    public MonriPaymentCardModel(final String number, Integer expMonth, Integer expYear, String cvc) {
        super(number, expMonth, expYear, cvc);
    }

    public MonriPaymentCardModel(Card card, String token) {
        // Copies number, expiry and CVC from the given card.
        this(card.getNumber(), card.getExpMonth(), card.getExpYear(), card.getCVC());
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public boolean isDefaultPaymentCard() {
        return defaultPaymentCard;
    }

    public void setDefaultPaymentCard(boolean defaultPaymentCard) {
        this.defaultPaymentCard = defaultPaymentCard;
    }
}
