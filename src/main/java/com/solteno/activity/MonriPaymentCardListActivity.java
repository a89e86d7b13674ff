/*
 * Lists the Monri cards saved as a Gson JSON list under MonriPaymentCardsList in the
 * MonriPaymentCards preferences file. The adapter receives the list, the preferences and a
 * deletion callback, and the screen closes itself once that callback reports no cards left.
 */
package com.solteno.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solteno.itemadapter.MonriPaymentCardAdapter;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.ui.CustomActionBar;
import com.galdavex.netcab.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved Monri payment cards: choose the default card or delete one.
 */
public class MonriPaymentCardListActivity extends ActivityConnected {

    /**
     * Called after each deletion with the number of cards still saved.
     */
    public interface MonriPaymentCardListInterface {
        void onMonriPaymentCardDeleted(int remainingCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monri_payment_cards);
        Toolbar toolbar = findViewById(R.id.toolbar);
        new CustomActionBar(this, toolbar).build(true);

        SharedPreferences preferences = getSharedPreferences("MonriPaymentCards", MODE_PRIVATE);
        String data = preferences.getString("MonriPaymentCardsList", "");
        // An absent or empty value produces an empty list without calling Gson at all.
        List<MonriPaymentCardModel> paymentCards = data.equals("") ? new ArrayList<>()
                : new Gson().fromJson(data, new TypeToken<List<MonriPaymentCardModel>>() {}.getType());

        RecyclerView recyclerView = findViewById(R.id.rvMonriPaymentCards);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // At zero remaining cards the screen finishes with RESULT_OK, and any other count keeps it
        // open.
        recyclerView.setAdapter(new MonriPaymentCardAdapter(this, paymentCards, preferences, remainingCount -> {
            if (remainingCount == 0) {
                setResult(RESULT_OK);
                finish();
            }
        }));
        // RESULT_OK is set up front, so the caller receives it however the screen is left, system
        // back included.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
