/*
 * Cash needs no charge, so payAmount only logs the amount and at once reports success to the
 * activity as a Cash payment.
 */
package com.solteno.payment;

import android.app.Activity;
import android.util.Log;

public class CashPayment extends PaymentClass {

    private static final String TAG = "CashPayment";

    public CashPayment(Activity activity) {
        super(activity);
    }

    @Override
    public void payAmount(double amount) {
        Log.d(TAG, "cash payment of " + amount);
        onPaid(PaymentType.Cash);
    }
}
