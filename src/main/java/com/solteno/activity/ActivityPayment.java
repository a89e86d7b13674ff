/*
 * Shows a ride's fare breakdown and takes payment for it. When the Intent carries extras, onCreate
 * fetches the target by IdTarget and, only after that succeeds, fetches the default tariff. It
 * then fills the start-fee, per-kilometre, wait-time and total views and keeps the target's
 * DriverFare as the amount to pay. The Pay button picks a payment handler from the default payment
 * type in Settings and passes it the amount together with this activity. The activity's onPaid,
 * onError and onCancel callbacks close the screen with a result or show a toast. The card button
 * label is rebuilt on create and after the card settings screen returns.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solteno.Globals;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.CreditCardModel;
import com.solteno.payment.AllSecurePayment;
import com.solteno.payment.BrainTreePayment;
import com.solteno.payment.CashPayment;
import com.solteno.payment.PaymentClass;
import com.solteno.payment.PaymentInterface;
import com.solteno.requests.GetDefaultTariff;
import com.solteno.requests.GetTarget;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ActivityPayment extends ActivityConnected implements PaymentInterface {
    private TextView tvStartRidePrice, tvKilometerPrice, tvWaitTimePrice, tvTotalRidePrice;
    private Button btnPay, btnSelectPaymentOption;
    private LoadingDialog loadingDialog;
    /**
     * Stays 0 until the tariff callback sets it from DriverFare; Pay sends whatever value it holds
     * at click time.
     */
    private double mPaymentAmount;
    /**
     * Replaced in onCreate by AppSettings.getDefaultCurrency().
     */
    private String currency = "\u20AC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        currency = AppSettings.getDefaultCurrency();
        Bundle extras = getIntent().getExtras();

        tvStartRidePrice = findViewById(R.id.tvStartRidePrice);
        tvKilometerPrice = findViewById(R.id.tvKilometerPrice);
        tvWaitTimePrice = findViewById(R.id.tvWaitTimePrice);
        tvTotalRidePrice = findViewById(R.id.tvTotalRidePrice);
        btnPay = findViewById(R.id.btnPay);
        btnSelectPaymentOption = findViewById(R.id.btnSelectPaymentOption);

        setUpCreditCardButton(CreditCardModel.getInstance(this));
        btnSelectPaymentOption.setOnClickListener(v -> {
            Intent intent = new Intent(ActivityPayment.this, ActivityChangeCreditCard.class);
            startActivityForResult(intent, Globals.REQUEST_CREDIT_CARD_SETTINGS);
        });

        btnPay.setOnClickListener(v -> {
            Settings settings = Settings.getInstance(this);
            PaymentInterface paymentInterface;
            // Any payment type other than the two named card types, including Cash itself, gets
            // the cash handler.
            switch (settings.getDefaultPaymentType()) {
                case Cash:
                    paymentInterface = new CashPayment(this);
                    break;
                case AllSecure:
                    paymentInterface = new AllSecurePayment(this);
                    break;
                case BrainTree:
                    paymentInterface = new BrainTreePayment(this);
                    break;
                default:
                    paymentInterface = new CashPayment(this);
                    break;
            }
            paymentInterface.payAmount(mPaymentAmount);
        });

        // Without extras no request is sent, the price views keep their layout text and no loading
        // dialog is created.
        if (extras != null) {
            int id = extras.getInt("IdTarget");

            GetTarget request = new GetTarget();
            request.IdTarget = id;

            SendMessageTask sendMessageTask = new SendMessageTask((targetRequest, response) -> {
                // The reply is matched against the request class GetTarget, which also serves as
                // the response type; any other reply just hides the overlay.
                if (response instanceof GetTarget) {
                    GetDefaultTariff tariffRequest = new GetDefaultTariff();
                    // Chained inside the first callback because the total comes from the target
                    // while the fees come from the tariff.
                    SendMessageTask tariffTask = new SendMessageTask((sentTariffRequest, tariffResponse) -> {
                        GetDefaultTariff defaultTariffResponse;
                        if (tariffResponse instanceof GetDefaultTariff) {
                            defaultTariffResponse = (GetDefaultTariff) tariffResponse;
                            double fixPrice = defaultTariffResponse.Tariff.startFee;
                            double fixPriceKm = defaultTariffResponse.Tariff.priceKm;

                            double fixWaitPrice = defaultTariffResponse.Tariff.waitTimeHour;
                            GetTarget getTargetResponse = (GetTarget) response;
                            double totalAmount = getTargetResponse.DriverFare;

                            // The currency symbol is prefixed into the format string and Locale.UK
                            // fixes the dot separator, e.g. symbol "€" and 3.5 give "€3.50".
                            tvStartRidePrice.setText(String.format(Locale.UK, currency + "%.2f", fixPrice));
                            tvKilometerPrice.setText(String.format(Locale.UK, currency + "%.2f", fixPriceKm));
                            tvWaitTimePrice.setText(String.format(Locale.UK, currency + "%.2f", fixWaitPrice));
                            tvTotalRidePrice.setText(String.format(Locale.UK, currency + "%.2f", totalAmount));

                            mPaymentAmount = totalAmount;
                        }
                        // Runs whether or not the tariff reply parsed, so the overlay always
                        // closes after the second step.
                        loadingDialog.hideLoading();
                    }, ActivityPayment.this);
                    tariffTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tariffRequest);
                } else {
                    loadingDialog.hideLoading();
                }
            }, this);

            // Created and shown just before the first request starts, so both callbacks find it
            // set; both tasks use the thread pool executor rather than AsyncTask's serial default.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.showLoading("", findViewById(R.id.clPaymentActivity));
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever result code the card screen returns, the label is rebuilt from the current
        // CreditCardModel.
        if (requestCode == Globals.REQUEST_CREDIT_CARD_SETTINGS) {
            setUpCreditCardButton(CreditCardModel.getInstance(this));
        }
    }

    private void setUpCreditCardButton(CreditCardModel creditCardModel) {
        // An empty card number means no card is set; otherwise the label shows the card model and
        // transformed number.
        if (creditCardModel.getCardNumber().length() > 0) {
            btnSelectPaymentOption.setText(String.format(Locale.UK, getString(R.string.payment_edit_card), creditCardModel.getCardModel(), creditCardModel.getTransformedCardNumber()));
        } else {
            btnSelectPaymentOption.setText(getString(R.string.payment_set_card));
        }
    }

    @Override
    public void onPaid(PaymentClass.PaymentType paymentType) {
        // Hands the starting Intent back as the result data.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void payAmount(double amount) {
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }
}
