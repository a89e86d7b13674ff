/*
 * Base for payment types: subclasses implement payAmount, and each outcome is passed through
 * onPaid, onError or onCancel to the activity given at construction. payWithCard charges the
 * stored card through CardGateway, turning an approval into onPaid and a decline into onError with
 * the reason.
 */
package com.solteno.payment;

import android.app.Activity;
import android.util.Log;

import com.cardgateway.CardGateway;
import com.solteno.model.CreditCardModel;

public abstract class PaymentClass implements PaymentInterface {

    private static final String TAG = "PaymentClass";

    public enum PaymentType {
        Cash,
        AllSecure,
        BrainTree
    }

    protected Activity activity;
    private PaymentInterface callback;

    public PaymentClass(Activity activity) {
        this.activity = activity;
        // The activity must implement PaymentInterface, or this cast throws ClassCastException at
        // construction.
        this.callback = (PaymentInterface) activity;
    }

    @Override
    public void onPaid(PaymentType paymentType) {
        callback.onPaid(paymentType);
    }

    @Override
    public void onError(String message) {
        callback.onError(message);
    }

    @Override
    public void onCancel() {
        callback.onCancel();
    }

    protected void payWithCard(double amount, PaymentType type) {
        // Number and CVV are read from memory and are empty strings unless they were set earlier
        // in this process; expiry month and year come from preferences.
        CreditCardModel card = CreditCardModel.getInstance(activity);

        CardGateway.charge(card.getCardNumber(), card.getExpirationMonth(), card.getExpirationYear(), card.getCVV(), amount,
                new CardGateway.Result() {
                    @Override
                    public void onApproved(String transactionId) {
                        Log.d(TAG, type + " payment of " + amount + " approved, transaction " + transactionId);
                        onPaid(type);
                    }

                    @Override
                    public void onDeclined(String reason) {
                        Log.w(TAG, type + " payment of " + amount + " declined: " + reason);
                        onError(reason);
                    }
                });
    }
}
