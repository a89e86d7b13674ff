/*
 * Shows a titled message alert with one of three button sets. The choice comes back through
 * HapticDialogInterface, together with the caller's HapticDialogType tag. The last dialog built is
 * kept so hideHapticDialog can dismiss it.
 */
package com.solteno.dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.galdavex.netcab.R;

public class HapticDialog {

    private Activity activity;
    /**
     * Holds only the latest dialog. A second show replaces this reference without dismissing the
     * first.
     */
    private AlertDialog dialog;

    public interface HapticDialogInterface {
        void onHapticDialogResponse(HapticDialogResponse response, HapticDialogType type, Object data);
    }

    public enum HapticDialogButtonType {
        Close,
        Confirm,
        YesNo
    }

    public enum HapticDialogType {
        DoNothing,
        ConfirmPrice
    }

    public enum HapticDialogResponse {
        Yes,
        No
    }

    public HapticDialog(Activity activity) {
        this.activity = activity;
    }

    public void showHapticDialog(String title, String message, HapticDialogButtonType buttons, HapticDialogInterface callback, HapticDialogType type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(title)
                .setMessage(message);

        // Close and Confirm differ only in the button label, and both answer Yes. Only YesNo can
        // answer No, and data is null in every case.
        switch (buttons) {
            case Close:
                builder.setPositiveButton(R.string.close, (dialogInterface, i) ->
                        callback.onHapticDialogResponse(HapticDialogResponse.Yes, type, null));
                break;
            case Confirm:
                builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                        callback.onHapticDialogResponse(HapticDialogResponse.Yes, type, null));
                break;
            case YesNo:
                builder.setPositiveButton(android.R.string.yes, (dialogInterface, i) ->
                        callback.onHapticDialogResponse(HapticDialogResponse.Yes, type, null));
                builder.setNegativeButton(android.R.string.no, (dialogInterface, i) ->
                        callback.onHapticDialogResponse(HapticDialogResponse.No, type, null));
                break;
        }

        // The reference is stored before show so hideHapticDialog can reach this dialog.
        dialog = builder.create();
        dialog.show();
    }

    public void hideHapticDialog() {
        // When no dialog exists or it is already closed, only the field is cleared.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
