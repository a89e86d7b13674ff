/*
 * Shows active vehicles in a ListView, using the same inflate-once ViewHolder scheme as the ride
 * list. A tap on a row opens ActivityVehicleDetails and passes the vehicle's ids, number and
 * driver name as extras. A long press reports the row to the listener given to the constructor,
 * and updateItems replaces the backing list and redraws.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.activity.ActivityVehicleDetails;
import com.solteno.responses.GetActiveVehiclesResponse;
import com.galdavex.netcab.R;

import java.util.ArrayList;

public class ActiveVehicleAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<GetActiveVehiclesResponse.ActiveVehicle> mDataSource;
    /**
     * Must not be null, since a long press calls it without a check.
     */
    private OnActiveVehicleLongClickListener mListener;

    /**
     * Implemented by the host screen to act on a long-pressed vehicle. It receives the row
     * position together with the vehicle's number, driver name and id.
     */
    public interface OnActiveVehicleLongClickListener {
        void onActiveVehicleLongClick(int position, int vehicleNumber, String driverName, int idVehicle);
    }

    public ActiveVehicleAdapter(Context context, ArrayList<GetActiveVehiclesResponse.ActiveVehicle> items, OnActiveVehicleLongClickListener listener) {
        mContext = context;
        mDataSource = items;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateItems(ArrayList<GetActiveVehiclesResponse.ActiveVehicle> items) {
        mDataSource = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_active_vehicle, parent, false);

            holder = new ViewHolder();
            holder.tvVehicleNumber = convertView.findViewById(R.id.tvActiveVehicleNumber);
            holder.tvDriver = convertView.findViewById(R.id.tvActiveVehicleDriver);
            holder.tvStatus = convertView.findViewById(R.id.tvActiveVehicleStatus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GetActiveVehiclesResponse.ActiveVehicle item = (GetActiveVehiclesResponse.ActiveVehicle) getItem(position);
        // VehicleNumber is turned into a string first, because setText with a bare int would be
        // read as a resource id.
        holder.tvVehicleNumber.setText(String.valueOf(item.VehicleNumber));
        holder.tvDriver.setText(item.DriverName);
        holder.tvStatus.setText(item.Status);

        // Both listeners are set again on every bind, so a recycled row always acts on the item it
        // shows now, not the one it held before.
        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, ActivityVehicleDetails.class);
            // NEW_TASK lets startActivity work when the stored context is not an Activity, for
            // example an application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("idVehicle", item.IdVehicle);
            intent.putExtra("vehicleNumber", item.VehicleNumber);
            intent.putExtra("driverName", item.DriverName);
            intent.putExtra("idDriver", item.IdDriver);
            mContext.startActivity(intent);
        });

        convertView.setOnLongClickListener(v -> {
            mListener.onActiveVehicleLongClick(position, item.VehicleNumber, item.DriverName, item.IdVehicle);
            // Returning true consumes the long press, so the tap listener does not also fire and
            // open the details screen.
            return true;
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView tvVehicleNumber;
        TextView tvDriver;
        TextView tvStatus;
    }
}
