/*
 * Shows saved payment cards in a RecyclerView with a masked number, expiry, brand icon, a radio
 * button for the default card and a delete control. Tapping a row makes that card the only
 * default; tapping delete removes it and may make the first card default. Both paths write the
 * whole list as JSON under "MonriPaymentCardsList" in the given SharedPreferences and then rebind
 * all rows, and deletion also reports the remaining count through the callback. The list is shared
 * by reference with the caller, so these changes are visible to it.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solteno.activity.MonriPaymentCardListActivity;
import com.solteno.model.MonriPaymentCardModel;
import com.galdavex.netcab.R;

import java.lang.reflect.Type;
import java.util.List;

public class MonriPaymentCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<MonriPaymentCardModel> monriPaymentCards;
    private SharedPreferences preferences;
    private MonriPaymentCardListActivity.MonriPaymentCardListInterface callback;
    private Gson gson = new Gson();
    /**
     * Captures the generic List type so Gson writes and reads elements as MonriPaymentCardModel.
     */
    private Type type = new TypeToken<List<MonriPaymentCardModel>>() {}.getType();

    public MonriPaymentCardAdapter(Context context, List<MonriPaymentCardModel> monriPaymentCards, SharedPreferences preferences, MonriPaymentCardListActivity.MonriPaymentCardListInterface callback) {
        this.context = context;
        this.monriPaymentCards = monriPaymentCards;
        this.preferences = preferences;
        this.callback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.monri_payment_card, parent, false);
        return new MonriPaymentCardAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RadioButton isDefaultPayment = holder.itemView.findViewById(R.id.monriCardSelectedRadioButton);
        // Views are looked up on itemView at every bind rather than through the holder's fields.
        isDefaultPayment.setChecked(monriPaymentCards.get(position).isDefaultPaymentCard());

        // Only the last four digits follow a fixed mask, e.g. last4 "1234" shows "**** **** ****
        // 1234".
        String cardNumber = "**** **** **** " + monriPaymentCards.get(position).getLast4();
        TextView monriCardNumber = holder.itemView.findViewById(R.id.monriCardNumber);
        monriCardNumber.setText(cardNumber);

        // Needs both month and year, e.g. 7 and 27 give "EXP: 7/27"; otherwise the text is cleared
        // so a recycled row shows no stale expiry.
        if (monriPaymentCards.get(position).getExpMonth() != null && monriPaymentCards.get(position).getExpYear() != null) {
            String cardExpDate = "EXP: " + monriPaymentCards.get(position).getExpMonth() + "/" + monriPaymentCards.get(position).getExpYear();
            TextView monriCardDate = holder.itemView.findViewById(R.id.monriCardExpDate);
            monriCardDate.setText(cardExpDate);
        } else {
            ((TextView) holder.itemView.findViewById(R.id.monriCardExpDate)).setText("");
        }

        ImageView monriCardTypeImage = holder.itemView.findViewById(R.id.moriCardTypeImage);
        monriCardTypeImage.setImageResource(getCardTypeImageResource(monriPaymentCards.get(position).getBrand()));

        // Position is captured at bind time; notifyDataSetChanged rebinds every row so the radio
        // buttons and captured positions follow the changed list.
        holder.itemView.setOnClickListener(v -> {
            defaultMonriCardChanged(position);
            notifyDataSetChanged();
        });

        holder.itemView.findViewById(R.id.deleteMonriPaymentCard).setOnClickListener(v -> {
            deleteMonriCard(position);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return monriPaymentCards.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton monriCardSelectedRadioButton;
        TextView monriCardNumber, monriCardExpDate;
        ImageView moriCardTypeImage, deleteMonriPaymentCard;

        public ViewHolder(View v) {
            super(v);

            monriCardSelectedRadioButton = v.findViewById(R.id.monriCardSelectedRadioButton);
            monriCardNumber = v.findViewById(R.id.monriCardNumber);
            monriCardExpDate = v.findViewById(R.id.monriCardExpDate);
            moriCardTypeImage = v.findViewById(R.id.moriCardTypeImage);
            deleteMonriPaymentCard = v.findViewById(R.id.deleteMonriPaymentCard);
        }
    }

    /**
     * Matches brand names exactly and case-sensitively; any other brand gets the generic card
     * icon.
     */
    private int getCardTypeImageResource(String cardNetwork) {
        switch (cardNetwork) {
            case "MasterCard":
                return R.drawable.ic_mc_vrt_pos;
            case "Visa":
                return R.drawable.ic_visa_logo;
            default:
                return R.drawable.ic_credit_card_black_24dp;
        }
    }

    /**
     * Marks the chosen card, then clears every other card by reference comparison, so exactly one
     * card in the list is default before the list is saved.
     */
    private void defaultMonriCardChanged(int position) {
        this.monriPaymentCards.get(position).setDefaultPaymentCard(true);

        for (MonriPaymentCardModel card : monriPaymentCards) {
            if (card != monriPaymentCards.get(position)) {
                card.setDefaultPaymentCard(false);
            }
        }

        preferences.edit().putString("MonriPaymentCardsList", gson.toJson(monriPaymentCards, type)).apply();
    }

    /**
     * The default flag is read before removal because the card is gone afterwards.
     */
    private void deleteMonriCard(int position) {
        boolean isDefaultCardSelected = monriPaymentCards.get(position).isDefaultPaymentCard();
        monriPaymentCards.remove(position);

        // With one card left, it becomes default if it isn't already; with more left, the first
        // becomes default only if the deleted card was default. For A (default), B, C, deleting A
        // makes B default; an emptied list changes nothing.
        if ((monriPaymentCards.size() == 1 && !monriPaymentCards.get(0).isDefaultPaymentCard()) ||
            (monriPaymentCards.size() > 1 && isDefaultCardSelected)) {
            monriPaymentCards.get(0).setDefaultPaymentCard(true);
        }
        preferences.edit().putString("MonriPaymentCardsList", gson.toJson(monriPaymentCards, type)).apply();

        // Receives the count after removal, 0 when the last card was deleted.
        callback.onMonriPaymentCardDeleted(getItemCount());
    }
}
