package com.solteno.payment;

/**
 * Contract shared by the payment objects and by the activity that receives their outcomes.
 */
public interface PaymentInterface {
    void onPaid(PaymentClass.PaymentType paymentType);
    void payAmount(double amount);
    void onError(String message);
    void onCancel();
}
