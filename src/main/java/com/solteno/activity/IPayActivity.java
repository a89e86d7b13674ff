/*
 * Loads the iPay page, whose address IPayURLGenerator builds for the IPayActivity service type,
 * into a JavaScript-enabled WebView under a back-arrow toolbar.
 */
package com.solteno.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.solteno.payment.IPayURLGenerator;
import com.solteno.ui.CustomActionBar;
import com.galdavex.netcab.R;

/**
 * Shows the iPay page where the user selects or registers a payment card.
 */
public class IPayActivity extends ActivityConnected {
    private static final String TAG = "IPayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        new CustomActionBar(this, toolbar).build(true);

        WebView webView = findViewById(R.id.wvIPay);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(new IPayURLGenerator().getServiceUrl(this, IPayURLGenerator.ServiceURLType.IPayActivity));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation always reports RESULT_OK, whatever happened on the page. System back
        // leaves the default RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
        return super.onSupportNavigateUp();
    }
}
