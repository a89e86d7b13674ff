/*
 * Bottom sheet that offers cash, the saved card when its number is non-empty, and a link to card
 * details. Each choice calls into PaymentTypeInterface and then closes the sheet. Cash reports
 * "CASH" with empty card fields, and the card reports "CREDIT_CARD" with its type and number.
 */
package com.solteno.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galdavex.netcab.R;

public class PaymentTypeBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Shown on the card row, and an empty number hides that row.
     */
    private String paymentCardNumber;
    private String paymentCardType;
    private PaymentTypeInterface callback;

    public interface PaymentTypeInterface {
        void setPaymentDetails(String paymentType, String iPaySelectedCardType, String iPaySelectedCardNumber);
        void openCardDetails();
    }

    /** The one the system uses when it restores the sheet (rotation, process restore); such a sheet closes at once. */
    public PaymentTypeBottomSheetDialog() {
        // The empty strings keep the length() check in onCreateView from throwing, and the null
        // callback is what onCreate tests for.
        this("", "", null);
    }

    public PaymentTypeBottomSheetDialog(String paymentCardNumber, String paymentCardType, PaymentTypeInterface callback) {
        this.paymentCardNumber = paymentCardNumber;
        this.paymentCardType = paymentCardType;
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) { // its card and callback were the old screen's: BookingOverview shows a new sheet on Book
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payment_type_bottom_sheet, container, false);

        TextView tvPaymentTypeCash = v.findViewById(R.id.tvPaymentTypeCash);
        TextView tvPaymentTypeCard = v.findViewById(R.id.tvPaymentTypeCard);
        TextView tvPaymentCardDetails = v.findViewById(R.id.tvPaymentCardDetails);

        tvPaymentTypeCash.setOnClickListener(view -> {
            callback.setPaymentDetails("CASH", "", "");
            dismiss();
        });

        // With an empty number only cash and card details are offered. Type X and number 4242 show
        // the row as "X 4242".
        if (paymentCardNumber.length() > 0) {
            tvPaymentTypeCard.setText(paymentCardType + " " + paymentCardNumber);
            tvPaymentTypeCard.setVisibility(View.VISIBLE);
            tvPaymentTypeCard.setOnClickListener(view -> {
                // Arguments follow setPaymentDetails' parameter order: payment type, card type,
                // then card number.
                callback.setPaymentDetails("CREDIT_CARD", paymentCardType, paymentCardNumber);
                dismiss();
            });
        } else {
            tvPaymentTypeCard.setVisibility(View.GONE);
        }

        // The sheet closes after handing off to openCardDetails, whether or not a card is saved.
        tvPaymentCardDetails.setOnClickListener(view -> {
            callback.openCardDetails();
            dismiss();
        });

        return v;
    }
}
