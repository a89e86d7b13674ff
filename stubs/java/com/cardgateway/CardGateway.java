/*
 * Stand-in for the card payment gateway (a billing service that is not rebuilt here).
 * Nothing is charged anywhere: every charge is declined unless a test has called setApproving(true).
 */
package com.cardgateway;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class CardGateway {
    private static final String TAG = "CardGateway";
    private static final AtomicLong lastTransactionId = new AtomicLong();
    private static volatile boolean approving = false;

    private CardGateway() {
    }

    public interface Result {
        void onApproved(String transactionId);
        void onDeclined(String reason);
    }

    public static void setApproving(boolean approving) {
        CardGateway.approving = approving;
    }

    public static void charge(String cardNumber, String expirationMonth, String expirationYear, String cvv, double amount, Result result) {
        if (approving && cardNumber != null && !cardNumber.isEmpty()) {
            String transactionId = String.valueOf(lastTransactionId.incrementAndGet());
            Log.d(TAG, "charge of " + amount + " approved, transaction " + transactionId);
            result.onApproved(transactionId);
        } else {
            Log.d(TAG, "charge of " + amount + " declined");
            result.onDeclined("Payment declined");
        }
    }
}
