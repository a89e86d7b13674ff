/*
 * Shows a modal spinner, with optional text, in a plain Dialog and dims a given background view
 * while it is up. showLoading first undoes any earlier call, then saves the view's alpha and sets
 * 0.5. hideLoading dismisses the dialog and restores that saved alpha.
 */
package com.solteno.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog {

    private static final float DIMMED_ALPHA = 0.5f;

    private Activity activity;
    private Dialog dialog;
    private View background;
    private float backgroundAlpha;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void showLoading(String text, View background) {
        // Clearing first keeps the saved alpha undimmed. Without it, a second show would save 0.5
        // and later restore to 0.5.
        hideLoading();

        // 16 dp in pixels: a density of 2.0 gives 32 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        layout.addView(new ProgressBar(activity));

        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(activity);
            textView.setText(text);
            textView.setPadding(padding, 0, 0, 0);
            layout.addView(textView);
        }

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back cannot close it and only hideLoading does.
        dialog.setCancelable(false);
        dialog.setContentView(layout);

        // With a null background no alpha is touched, and the field stays null from the
        // hideLoading call above.
        if (background != null) {
            this.background = background;
            backgroundAlpha = background.getAlpha();
            background.setAlpha(DIMMED_ALPHA);
        }

        dialog.show();
    }

    public void hideLoading() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        if (background != null) {
            background.setAlpha(backgroundAlpha);
            background = null;
        }
    }
}
