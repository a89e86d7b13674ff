/*
 * Terms screen with a back-arrow toolbar. The accept button stores a boolean flag in the
 * IPayTermsAndConditions preferences file and closes the screen.
 */
package com.solteno.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.solteno.ui.CustomActionBar;
import com.galdavex.netcab.R;

/**
 * Shows the iPay terms and conditions; accepting them lets the user open the iPay card page.
 */
public class ActivityIPayTermsAndConditions extends ActivityConnected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipay_terms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        new CustomActionBar(this, toolbar).build(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only finishes, returning to whichever screen opened this one.
        finish();
        return super.onSupportNavigateUp();
    }

    public void onAcceptTermsClick(View view) {
        // No result is set, so the caller gets RESULT_CANCELED even after acceptance, and the
        // acceptance is visible only through this flag. Nothing in this class clears it.
        getSharedPreferences("IPayTermsAndConditions", MODE_PRIVATE).edit()
                .putBoolean("IPayTermsAndConditionsAccepted", true)
                .apply();
        finish();
    }
}
