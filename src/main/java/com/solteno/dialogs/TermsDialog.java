/*
 * Shows one terms-of-use alert at a time over an activity and reports the user's choice through a
 * callback. showTermsDialog stores the callback and builds and shows a dialog only while alertOn
 * is false. Either button tells the callback first and then hides the dialog, and dismissal clears
 * alertOn so a later call can show a new one.
 */
package com.solteno.dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.galdavex.netcab.R;

/**
 * Custom alert dialog for terms of use
 */

public class TermsDialog {

    /**
     * Guards against stacking a second dialog: set before building, cleared by the dismiss
     * listener or by hideTermsDialog.
     */
    private boolean alertOn = false;
    private AlertDialog dialog;
    private Activity activity;

    private TermsInterface callback;

    public interface TermsInterface {
        void onTermsAccepted();
        void onTermsCanceled();
    }

    public TermsDialog(Activity activity) {
        this.activity = activity;
    }

    public void showTermsDialog(TermsInterface callback) {
        // Replaced even when a dialog is already up, so button presses report to the latest
        // caller.
        this.callback = callback;

        if (!alertOn) {
            alertOn = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);

            builder.setTitle(activity.getResources().getString(R.string.terms))
                    .setMessage(activity.getResources().getString(R.string.general_terms));

            builder.setPositiveButton(activity.getResources().getString(R.string.accept), (dialogInterface, i) -> {
                if (this.callback != null) {
                    this.callback.onTermsAccepted();
                }
                hideTermsDialog();
            });

            builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialogInterface, i) -> {
                if (this.callback != null) {
                    this.callback.onTermsCanceled();
                }
                hideTermsDialog();
            });

            builder.setOnDismissListener(dialogInterface -> alertOn = false);

            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Does nothing unless a dialog was built and is marked showing; clearing alertOn here lets the
     * next call build a fresh dialog.
     */
    private void hideTermsDialog() {
        if (alertOn) {
            if (dialog != null) {
                dialog.hide();
                alertOn = false;
            }
        }
    }
}
