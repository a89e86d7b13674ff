/*
 * Card payment subclass that charges through payWithCard and reports results with the BrainTree
 * payment type.
 */
package com.solteno.payment;

import android.app.Activity;

public class BrainTreePayment extends PaymentClass {

    public BrainTreePayment(Activity activity) {
        super(activity);
    }

    @Override
    public void payAmount(double amount) {
        payWithCard(amount, PaymentType.BrainTree);
    }
}
