package com.solteno.payment;

/**
 * Start and result callbacks for a card-details fetch; the result passes no data.
 */
public interface IPayPaymentCardDetailsInterface {
    void onIPayGetPaymentCardDetailsStart();
    void onIPayGetPaymentCardDetailsResult();
}
