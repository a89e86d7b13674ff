/*
 * Lets the user enter or edit a payment card and keeps it in the CreditCardModel singleton.
 * onCreate configures the card form and pre-fills it from the model when a number is already
 * stored. It also records the detected card type on every change. A valid submit writes the
 * number, its display form, the expiry and the CVV to the model and closes the screen. The options
 * menu adds a card-scanning button when the form reports scanning as available.
 */
package com.solteno.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.cardform.utils.CardNumberTransformation;
import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardForm;
import com.braintreepayments.cardform.view.SupportedCardTypesView;
import com.solteno.model.CreditCardModel;
import com.galdavex.netcab.R;

public class ActivityChangeCreditCard extends AppCompatActivity
{
    /**
     * Card brands shown as accepted; the full set is shown again whenever the detected type
     * becomes EMPTY.
     */
    private static final CardType[] SUPPORTED_CARD_TYPES = { CardType.VISA, CardType.MASTERCARD, CardType.AMEX, CardType.DINERS_CLUB, CardType.DISCOVER };

    private CardForm mCardForm;
    private SupportedCardTypesView mSupportedCardTypesView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);

        mSupportedCardTypesView = findViewById(R.id.supported_card_types);
        mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);

        mCardForm = findViewById(R.id.card_form);
        // Number, expiry and CVV are required, while postal code and mobile number are not; the
        // submit action's label comes from str_default_price.
        mCardForm.cardRequired(true)
                .maskCardNumber(true)
                .maskCvv(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .mobileNumberExplanation("Make sure SMS is enabled for this mobile number")
                .actionLabel(getString(R.string.str_default_price))
                .setup(this);

        mCardForm.setOnCardTypeChangedListener(cardType ->
        {
            // The type name is saved on every change, including the EMPTY type.
            CreditCardModel.getInstance(this).setCardModel(cardType.name());
            if (cardType == CardType.EMPTY)
            {
                mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);
            }
            else
            {
                mSupportedCardTypesView.setSelected(new CardType[] { cardType });
            }
        });

        mCardForm.setOnCardFormSubmitListener(() ->
        {
            // An invalid form is not saved; validate() marks the failing fields so the user can
            // correct them.
            if (mCardForm.isValid())
            {
                CreditCardModel creditCardModel = CreditCardModel.getInstance(this);
                creditCardModel.setCardNumber(mCardForm.getCardNumber());

                CardNumberTransformation cardNumberTransformation = new CardNumberTransformation();
                // The form's display transformation of the number is stored beside the raw number.
                String transformedCardNumber = cardNumberTransformation.getTransformation(mCardForm.getCardNumber(), null).toString();
                creditCardModel.setTransformedCardNumber(transformedCardNumber);
                creditCardModel.setExpirationMonth(mCardForm.getExpirationMonth());
                creditCardModel.setExpirationYear(mCardForm.getExpirationYear());
                creditCardModel.setCVV(mCardForm.getCvv());

                // Closing returns to the caller with no activity result; the card data is handed
                // over only through the model.
                finish();
            }
            else
            {
                mCardForm.validate();
            }
        });

        CreditCardModel creditCardModel = CreditCardModel.getInstance(this);
        // Pre-fill runs only when a number is stored. The expiry text is month and year joined, so
        // month "07" and year "27" give "0727".
        if(creditCardModel.getCardNumber().length() > 0)
        {
            mCardForm.getCardEditText().setText(creditCardModel.getCardNumber());
            mCardForm.getExpirationDateEditText().setText(String.format("%s%s", creditCardModel.getExpirationMonth(), creditCardModel.getExpirationYear()));
            mCardForm.getCvvEditText().setText(creditCardModel.getCVV());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The scan entry is added only when the form reports scanning available; true is returned
        // either way, so the menu is displayed.
        if(mCardForm.isCardScanningAvailable())
        {
            getMenuInflater().inflate(R.menu.bt_card_io, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        // Only the scan button is consumed here; any other item returns false, whatever the
        // superclass returned.
        if(item.getItemId() == R.id.bt_card_io_button)
        {
            mCardForm.scanCard(this);
            return true;
        }

        return false;
    }
}
