/*
 * Card payment subclass that charges the amount through payWithCard and tags the result as
 * AllSecure.
 */
package com.solteno.payment;

import android.app.Activity;

public class AllSecurePayment extends PaymentClass {

    public AllSecurePayment(Activity activity) {
        super(activity);
    }

    @Override
    public void payAmount(double amount) {
        payWithCard(amount, PaymentType.AllSecure);
    }
}
