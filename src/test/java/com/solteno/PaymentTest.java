/*
 * Covers paying for a ride on ActivityPayment, entering a card through the card form, and the card
 * options of the payment-type sheet on BookingOverview. Orders are booked with a destination and
 * moved to status 4 before the payment screen opens with their id. CardGateway is a static switch
 * shared by all tests: it declines until a test approves, and the @After hook sets it back. Saved
 * card lists are seeded straight into SharedPreferences as Gson JSON and read back the same way to
 * check which card is the default.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cardgateway.CardGateway;
import com.galdavex.netcab.R;
import com.google.gson.Gson;
import com.braintreepayments.cardform.view.CardForm;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityIPayTermsAndConditions;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.IPayActivity;
import com.solteno.activity.MonriPaymentCardListActivity;
import com.solteno.model.CreditCardModel;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.requests.AddTarget;
import com.solteno.util.AppSettings;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Paying for the ride, entering a card, and the card parts of the payment type at booking (iPay card and pages, Monri cards). */
public class PaymentTest extends AppHost {
    /**
     * Restores declining so that an approval in one test cannot make a later test's decline check
     * pass.
     */
    @After
    public void declineAgain() {
        CardGateway.setApproving(false);
    }

    /**
     * With no card entered, pressing Pay finishes at once with RESULT_OK. The shown prices are the
     * tariff parts, and the total is checked in paymentScreen.
     */
    @Test
    public void cashPaysTheFareOfTheOrder() {
        ActivityPayment payment = paymentScreen();
        assertEquals("EUR2.50", text(payment, R.id.tvStartRidePrice));
        assertEquals("EUR1.20", text(payment, R.id.tvKilometerPrice));
        assertEquals("EUR20.00", text(payment, R.id.tvWaitTimePrice));
        payment.findViewById(R.id.btnPay).performClick();
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
    }

    @Test
    public void enteredCardIsShownAndPaysOnceTheGatewayApprovesWithoutStoringItsNumberOrCvv() {
        ActivityPayment payment = paymentScreen();
        Button cardButton = payment.findViewById(R.id.btnSelectPaymentOption);
        assertEquals("Add a payment card", cardButton.getText().toString());
        cardButton.performClick();
        Intent intent = nextStarted(payment);
        assertEquals(ActivityChangeCreditCard.class.getName(), intent.getComponent().getClassName());

        ActivityChangeCreditCard cardScreen = Robolectric.buildActivity(ActivityChangeCreditCard.class, intent).setup().get();
        CardForm form = cardScreen.findViewById(R.id.card_form);
        // "1230" is typed as MMYY, so the model splits it into month "12" and year "30".
        submit(form, "4111111111111111", "1230", "123");
        assertTrue(cardScreen.isFinishing());
        CreditCardModel card = CreditCardModel.getInstance(application);
        assertEquals(Arrays.asList("4111111111111111", "12", "30", "123", "VISA"), Arrays.asList(card.getCardNumber(),
                card.getExpirationMonth(), card.getExpirationYear(), card.getCVV(), card.getCardModel()));
        // The card's fields are read from the model instance, but the CreditCard preferences must
        // hold neither the full number nor the CVV. The whole map goes into the failure message.
        Map<String, ?> stored = application.getSharedPreferences("CreditCard", Context.MODE_PRIVATE).getAll();
        assertFalse(stored.toString(), stored.containsValue("4111111111111111") || stored.containsValue("123"));

        // Even a cancelled result makes the payment screen re-read the card, so the button
        // switches from the add label to the type plus a masked number ending in 1111.
        shadowOf(payment).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("VISA " + card.getTransformedCardNumber(), cardButton.getText().toString());
        assertTrue(card.getTransformedCardNumber().endsWith("1111"));

        // While the gateway declines, Pay shows a toast and keeps the screen open; only after
        // approval does it finish with RESULT_OK.
        payment.findViewById(R.id.btnPay).performClick();
        assertEquals("Payment declined", ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isFinishing());
        CardGateway.setApproving(true);
        payment.findViewById(R.id.btnPay).performClick();
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
    }

    @Test
    public void invalidCardIsRefused() {
        ActivityChangeCreditCard cardScreen = Robolectric.buildActivity(ActivityChangeCreditCard.class).setup().get();
        CardForm form = cardScreen.findViewById(R.id.card_form);
        // The number is one digit off the accepted one. The form marks the number field as an
        // error, the screen stays open and the model keeps an empty number.
        submit(form, "4111111111111112", "1230", "123");
        assertFalse(cardScreen.isFinishing());
        assertTrue(form.getCardEditText().isError());
        assertEquals("", CreditCardModel.getInstance(application).getCardNumber());
    }

    @Test
    public void iPayCardIsFetchedAndTermsLeadToTheSignedCardPage() throws Exception {
        // With the static flag on, the booking screen fetches the stored card into
        // IPayPaymentDetails. The login helper supplies the user id and names that are later
        // signed into the token.
        ReflectionHelpers.setStaticField(AppSettings.class, "enablePaymentTypeIPay", true);
        logInAsAna();
        BookingOverview booking = bookingScreen().get();
        SharedPreferences details = application.getSharedPreferences("IPayPaymentDetails", Context.MODE_PRIVATE);
        runUntil(() -> details.getBoolean("iPayCardSelected", false));
        // The stored number keeps the first six and last four digits and masks the rest.
        assertEquals("411111******1111", details.getString("iPaySelectedCardNumber", ""));
        assertEquals("VISA", details.getString("iPaySelectedCardType", ""));

        View sheet = paymentSheet(booking);
        assertEquals("VISA 411111******1111", ((TextView) sheet.findViewById(R.id.tvPaymentTypeCard)).getText().toString());
        // The first tap on card details opens the terms screen. After they are accepted, the same
        // tap opens the card-select page instead.
        sheet.findViewById(R.id.tvPaymentCardDetails).performClick();
        Intent termsIntent = nextStarted(booking);
        assertEquals(ActivityIPayTermsAndConditions.class.getName(), termsIntent.getComponent().getClassName());
        ActivityIPayTermsAndConditions terms = Robolectric.buildActivity(ActivityIPayTermsAndConditions.class, termsIntent).setup().get();
        terms.onAcceptTermsClick(null);
        assertTrue(terms.isFinishing());

        paymentSheet(booking).findViewById(R.id.tvPaymentCardDetails).performClick();
        Intent iPayIntent = nextStarted(booking);
        assertEquals(IPayActivity.class.getName(), iPayIntent.getComponent().getClassName());
        IPayActivity iPay = Robolectric.buildActivity(IPayActivity.class, iPayIntent).setup().get();
        // The WebView loads a page whose token query parameter is a signed JWT.
        String url = shadowOf((WebView) iPay.findViewById(R.id.wvIPay)).getLastLoadedUrl();
        String prefix = "https://naxi.omnipay.rs/card-select.php?token=";
        assertTrue(url, url.startsWith(prefix));
        // The token must verify with the HMAC key and carry the user id and names set at login.
        Map<String, Object> claims = Jwts.parserBuilder()
                .setSigningKey(Keys.hmacShaKeyFor("IPAY_SIGNING_KEY_PLACEHOLDER_32_BYTES_MINIMUM".getBytes()))
                .build().parseClaimsJws(url.substring(prefix.length())).getBody();
        assertEquals(Arrays.asList("1", "Ana", "Horvat"), Arrays.asList(claims.get("u_user_id"),
                claims.get("user_first_name"), claims.get("user_last_name")));
        // exp is in epoch seconds, so the difference from now must be positive and at most 900:
        // the token lapses within fifteen minutes of being built.
        long expiresInSeconds = ((Number) claims.get("exp")).longValue() - System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(expiresInSeconds), expiresInSeconds > 0 && expiresInSeconds <= 900);
    }

    @Test
    public void monriCardsListChangeTheDefaultAndDeleteTheDefaultCard() {
        // Three cards are stored with the first marked as default, which is why the sheet shows
        // "Visa 1111".
        MonriPaymentCardModel visa = new MonriPaymentCardModel("4111111111111111", 12, 2030, "123");
        visa.setDefaultPaymentCard(true);
        MonriPaymentCardModel master = new MonriPaymentCardModel("5555555555554444", 6, 2029, "456");
        MonriPaymentCardModel other = new MonriPaymentCardModel("4000056655665556", 1, 2028, "789");
        SharedPreferences cards = application.getSharedPreferences("MonriPaymentCards", Context.MODE_PRIVATE);
        // commit writes synchronously, so the booking screen finds these cards when it is set up.
        cards.edit().putString("MonriPaymentCardsList", new Gson().toJson(Arrays.asList(visa, master, other))).commit();
        logInAsAna();
        ActivityController<BookingOverview> screen = bookingScreen();
        BookingOverview booking = screen.get();
        View sheet = paymentSheet(booking);
        assertEquals("Visa 1111", ((TextView) sheet.findViewById(R.id.tvPaymentTypeCard)).getText().toString());
        sheet.findViewById(R.id.tvPaymentCardDetails).performClick();
        Intent intent = nextStarted(booking);
        assertEquals(MonriPaymentCardListActivity.class.getName(), intent.getComponent().getClassName());
        MonriPaymentCardListActivity list = Robolectric.buildActivity(MonriPaymentCardListActivity.class, intent).setup().get();
        RecyclerView rv = list.findViewById(R.id.rvMonriPaymentCards);
        // Card numbers show only their last four digits, and the expiry shows month/year without
        // zero padding.
        assertEquals("**** **** **** 4444", rowText(rv, 1, R.id.monriCardNumber));
        assertEquals("EXP: 6/2029", rowText(rv, 1, R.id.monriCardExpDate));
        // Tapping a row makes it the only default, and defaults lists the flags in stored order.
        row(rv, 1).performClick();
        assertEquals("[false, true, false]", defaults(cards));

        // Deleting the default card at index 1 passes the default to the first remaining card,
        // leaving the first card and then the 5556 card.
        row(rv, 1).findViewById(R.id.deleteMonriPaymentCard).performClick();
        assertEquals("[true, false]", defaults(cards));
        assertEquals("**** **** **** 5556", rowText(rv, 1, R.id.monriCardNumber));
        // Deleting one of two cards keeps the screen open; deleting the last one finishes it with
        // RESULT_OK and stores an empty array.
        row(rv, 0).findViewById(R.id.deleteMonriPaymentCard).performClick();
        assertFalse(list.isFinishing());
        row(rv, 0).findViewById(R.id.deleteMonriPaymentCard).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("[]", defaults(cards));

        // Back on the booking screen with no cards left, the sheet reopens with its card line
        // GONE.
        shadowOf(booking).receiveResult(intent, Activity.RESULT_OK, null);
        runUntil(() -> sheetView(booking) != null);
        assertEquals(View.GONE, sheetView(booking).findViewById(R.id.tvPaymentTypeCard).getVisibility());

        screen.recreate(); // rotated with the sheet open: the restored sheet, without its card and choice, closes
        // After recreate, screen.get() returns the new activity, so the fragment lookup and the
        // next paymentSheet call act on it.
        runUntil(() -> screen.get().getSupportFragmentManager().findFragmentByTag("PAYMENT_SHEET_DIALOG") == null);
        assertEquals(View.GONE, paymentSheet(screen.get()).findViewById(R.id.tvPaymentTypeCard).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** ActivityPayment as MainActivity opens it when a new order of ana's (with a destination) completes. */
    private ActivityPayment paymentScreen() {
        int idTarget = newOrder();
        Intent intent = new Intent(application, ActivityPayment.class).putExtra("IdTarget", idTarget);
        ActivityPayment payment = Robolectric.buildActivity(ActivityPayment.class, intent).setup().get();
        // The total is filled in from the server after setup, so the helper waits for it and then
        // pins it for this fixed route.
        runUntil(() -> text(payment, R.id.tvTotalRidePrice).length() > 0);
        assertEquals("EUR3.11", text(payment, R.id.tvTotalRidePrice));
        return payment;
    }

    private int newOrder() {
        int idTarget = book(new AddTarget(application).setAddress("Trg bana Josipa Jelačića 1, Zagreb").setLat(45.8131).setLon(15.9772)
                .setDestinationAddress("Kaptol 31, Zagreb").setDestinationLat(45.8172).setDestinationLon(15.9801));
        server.setOrderStatus(idTarget, 4);
        return idTarget;
    }

    /** What ActivityLogin stores after ana logs in. */
    private void logInAsAna() {
        logIn("ana@netcab.hr", "secret1");
        // These settings supply the user id 1 and the names checked among the signed token's
        // claims.
        Settings settings = Settings.getInstance(application);
        settings.setIdAppUser(1);
        settings.setName("Ana");
        settings.setSurname("Horvat");
    }

    /** BookingOverview as MainActivity's Book button opens it. */
    private ActivityController<BookingOverview> bookingScreen() {
        Intent intent = new Intent(application, BookingOverview.class).putExtra(Globals.EXTRA_LOCATION, "Kaptol 31, Zagreb")
                .putExtra("latitude", 45.8172).putExtra("longitude", 15.9801).putExtra("maintosearch", true)
                .putExtra("idAlternateHost", 0);
        return Robolectric.buildActivity(BookingOverview.class, intent).setup();
    }

    /** Book: the payment type sheet opens. */
    private static View paymentSheet(BookingOverview booking) {
        // Each call presses Book again, so it also reopens a sheet that was closed, as after the
        // card list returns or the screen is recreated.
        booking.findViewById(R.id.btnBookNow).performClick();
        runUntil(() -> sheetView(booking) != null);
        return sheetView(booking);
    }

    private static View sheetView(BookingOverview booking) {
        DialogFragment sheet = (DialogFragment) booking.getSupportFragmentManager().findFragmentByTag("PAYMENT_SHEET_DIALOG");
        // Null while the fragment is missing or not yet shown, which is what the runUntil polls
        // wait on.
        return sheet == null || !sheet.isVisible() ? null : sheet.getView();
    }

    private static void submit(CardForm form, String number, String expiration, String cvv) {
        form.getCardEditText().setText(number);
        form.getExpirationDateEditText().setText(expiration);
        form.getCvvEditText().setText(cvv);
        // The GO action on the CVV field submits the form, as the keyboard's action key would.
        form.getCvvEditText().onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static View row(RecyclerView rv, int position) {
        // Also waits out pending adapter updates, so after a delete the holder at a position
        // belongs to the new list and not to the removed card.
        runUntil(() -> rv.findViewHolderForAdapterPosition(position) != null && !rv.hasPendingAdapterUpdates());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }

    private static String defaults(SharedPreferences cards) {
        // The key must hold a JSON array. Only each card's default flag is kept, giving text such
        // as "[false, true, false]".
        MonriPaymentCardModel[] list = new Gson().fromJson(cards.getString("MonriPaymentCardsList", ""), MonriPaymentCardModel[].class);
        boolean[] flags = new boolean[list.length];
        for (int i = 0; i < list.length; i++) {
            flags[i] = list[i].isDefaultPaymentCard();
        }
        return Arrays.toString(flags);
    }
}
