/*
 * Builds a titled Yes/No alert in the AlertDialog style and reports the tapped button through
 * ActionDialogInterface. Each show call builds a new dialog.
 */
package com.solteno.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.galdavex.netcab.R;

public class ActionDialog {

    private Context context;
    private String title;

    public interface ActionDialogInterface {
        void onActionDialogButtonClicked(ActionDialogButtonType button);
    }

    public enum ActionDialogButtonType {
        Yes,
        No
    }

    public ActionDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    /**
     * callback is dereferenced only when a button is pressed.
     */
    public void show(ActionDialogInterface callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(title);

        // Dismissing without a button, for example with back or a tap outside, runs neither
        // listener, so the callback may never fire.
        builder.setPositiveButton(android.R.string.yes, (dialogInterface, i) ->
                callback.onActionDialogButtonClicked(ActionDialogButtonType.Yes));
        builder.setNegativeButton(android.R.string.no, (dialogInterface, i) ->
                callback.onActionDialogButtonClicked(ActionDialogButtonType.No));

        builder.create().show();
    }
}
