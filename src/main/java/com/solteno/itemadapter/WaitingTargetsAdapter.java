/*
 * Lists waiting targets (street, remark, phone) in a RecyclerView where tapping a row toggles an
 * actions panel that can dial the customer, mark the target handled with a unit and arrival
 * minutes, or mark it unhandled. Both handle actions show a loading dialog, store the row in
 * clickedIndex and send a HandleWaitingTarget request through SendMessageTask with the stored
 * credentials. The adapter is itself the response listener: onResponse hides the loading dialog
 * and, on success, removes the row at clickedIndex, otherwise shows an error toast. clickedIndex
 * and loadingDialog are shared between click and response, so they always describe the latest
 * request.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.activity.WaitingTargetsActivity;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.WaitingTargetItem;
import com.solteno.requests.HandleWaitingTarget;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.galdavex.netcab.R;

import java.util.ArrayList;

public class WaitingTargetsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SendMessageTask.OnTaxiServiceResponseListener {

    private static final String TAG = "WaitingTargetsAdapter";

    private Context context;
    private ArrayList<WaitingTargetItem> mWaitingTargets;
    private Settings settings;
    /**
     * Replaced on each handle action; onResponse hides whichever one is current.
     */
    LoadingDialog loadingDialog;
    RecyclerView parentRecyclerView;
    /**
     * Set when a handle action is tapped and read in onResponse to pick the row to remove.
     */
    private int clickedIndex;

    public WaitingTargetsAdapter(Context context, ArrayList<WaitingTargetItem> mWaitingTargets, RecyclerView parentRecyclerView) {
        this.context = context;
        this.mWaitingTargets = mWaitingTargets;
        this.parentRecyclerView = parentRecyclerView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.waiting_targets_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView target_address = holder.itemView.findViewById(R.id.waiting_target_address);
        target_address.setText(mWaitingTargets.get(position).getStreet());

        TextView target_remark = holder.itemView.findViewById(R.id.waiting_target_remark);
        target_remark.setText(mWaitingTargets.get(position).getRemark());

        TextView target_phone = holder.itemView.findViewById(R.id.waiting_target_phone);
        target_phone.setText(mWaitingTargets.get(position).getPhone());

        // The expanded flag lives on the item, so the panel state survives rebinding and
        // recycling.
        holder.itemView.findViewById(R.id.waiting_target_actions)
                .setVisibility(mWaitingTargets.get(position).isExpanded() ? View.VISIBLE : View.GONE);


        // notifyItemChanged rebinds only this row to apply the new visibility, then the list
        // scrolls so the panel comes into view.
        holder.itemView.setOnClickListener(v -> {
            boolean expanded = mWaitingTargets.get(position).isExpanded();
            mWaitingTargets.get(position).setExpanded(!expanded);
            notifyItemChanged(position);
            parentRecyclerView.smoothScrollToPosition(position);
        });

        holder.itemView.findViewById(R.id.waiting_target_call_layout).setOnClickListener(v -> {
            // ACTION_DIAL opens the dialer with the number filled in without placing the call; an
            // empty phone gives a toast instead.
            if (mWaitingTargets.get(position).getPhone().length() > 0) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + mWaitingTargets.get(position).getPhone()));
                context.startActivity(i);
            } else {
                Toast.makeText(context, R.string.customer_has_no_phone_number, Toast.LENGTH_SHORT).show();
            }
        });

        holder.itemView.findViewById(R.id.waiting_target_handled).setOnClickListener(v -> {
            // Stored before the dialog opens, so the response later removes this row.
            clickedIndex = position;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View alertView = inflater.inflate(R.layout.waiting_target_handle_dialog, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialog);
            // Created before the buttons and view are set; these are applied to the dialog itself,
            // not the builder.
            AlertDialog alert = alertDialogBuilder.create();
            alert.setTitle(R.string.waiting_target_handle_dialog_title);

            EditText unitIdEditText = alertView.findViewById(R.id.waiting_target_unit);
            EditText arrivingMinutesEditText = alertView.findViewById(R.id.waiting_target_arriving_minutes);

            alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.done), (dialogInterface, i) -> {
                // Empty or non-numeric minutes show a toast and the request is not sent; the unit
                // id is sent as typed, empty included.
                int arrivingMinutes;
                try {
                    arrivingMinutes = Integer.parseInt(arrivingMinutesEditText.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(context, R.string.arriving_minutes_missing, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cast requires the adapter's context to be a WaitingTargetsActivity.
                loadingDialog = new LoadingDialog((WaitingTargetsActivity) context);
                loadingDialog.showLoading("", holder.itemView);

                handleWaitingTarget(mWaitingTargets.get(position).getIdTarget(), unitIdEditText.getText().toString(), arrivingMinutes, true);
            });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), (dialogInterface, i) -> {
                alert.dismiss();
            });

            alert.setView(alertView);
            alert.show();
        });

        holder.itemView.findViewById(R.id.waiting_target_unhandled).setOnClickListener(v -> {
            loadingDialog = new LoadingDialog((WaitingTargetsActivity) context);
            loadingDialog.showLoading("", holder.itemView);
            clickedIndex = position;
            // Unhandled requests carry an empty unit and 0 minutes with the handled flag false.
            handleWaitingTarget(mWaitingTargets.get(position).getIdTarget(), "", 0, false); // pass unhandled waiting target
        });
    }

    @Override
    public int getItemCount() {
        return mWaitingTargets.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout waitingTargetItemParentLayout;
        TextView address, phoneNumber, remark;
        ViewHolder(View v) {
            super(v);

            address = v.findViewById(R.id.waiting_target_address);
            phoneNumber = v.findViewById(R.id.waiting_target_phone);
            remark = v.findViewById(R.id.waiting_target_remark);
            waitingTargetItemParentLayout = v.findViewById(R.id.waiting_target_item_parent_layout);
        }
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        // Only HandleWaitingTarget responses are acted on; any other response leaves the loading
        // dialog as it is.
        if (response instanceof HandleWaitingTarget) {
            if (((HandleWaitingTarget) response).isHandledSuccessfully()) {
                loadingDialog.hideLoading();

                // Size is taken before removal. Rows from clickedIndex on are reported removed and
                // then inserted so they rebind with new positions in their listeners: with 5
                // targets and clickedIndex 1, removal reports 5 from index 1 and insertion 4 from
                // index 1.
                int size = getItemCount();
                mWaitingTargets.remove(clickedIndex); // remove waiting target from UI
                notifyItemRangeRemoved(clickedIndex, size);
                notifyItemRangeInserted(clickedIndex, getItemCount()); // inserting refreshed waiting targets list to UI
            } else {
                loadingDialog.hideLoading();
                Toast.makeText(context, R.string.dialog_error_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Credentials come from the Settings singleton; the task runs on the shared thread pool and
     * reports back through onResponse, since this adapter is passed as the listener.
     */
    private void handleWaitingTarget(int idTarget, String unitId, int arrivingMinutes, boolean handled) {
        this.settings = Settings.getInstance(context);
        SendMessageTask task = new SendMessageTask(this, context);
        HandleWaitingTarget handleWaitingTargetReq = new HandleWaitingTarget();
        handleWaitingTargetReq.setEmail(settings.getEmail());
        handleWaitingTargetReq.setPassword(settings.getPassword());
        handleWaitingTargetReq.setIdTarget(idTarget);
        handleWaitingTargetReq.setUnitId(unitId);
        handleWaitingTargetReq.setArrivalMinutes(arrivingMinutes);
        handleWaitingTargetReq.setHandled(handled);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, handleWaitingTargetReq);
    }
}
