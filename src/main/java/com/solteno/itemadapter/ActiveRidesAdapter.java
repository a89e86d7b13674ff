/*
 * Lists active rides in a ListView from a list the caller owns, and updateItems swaps in a new
 * list and asks the view to redraw. Each row is inflated once, its three TextViews are cached in a
 * ViewHolder kept as the view's tag, and the row is then reused as the list scrolls.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.responses.GetActiveTargetsByVehicleResponse;
import com.galdavex.netcab.R;

import java.util.ArrayList;

public class ActiveRidesAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<GetActiveTargetsByVehicleResponse.ActiveRide> mDataSource;

    public ActiveRidesAdapter(Context context, ArrayList<GetActiveTargetsByVehicleResponse.ActiveRide> items) {
        mContext = context;
        // The list is kept by reference, so changes the caller makes to it show only after
        // notifyDataSetChanged.
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateItems(ArrayList<GetActiveTargetsByVehicleResponse.ActiveRide> items) {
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
        // Row ids are just positions, so an id does not follow a ride when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_active_ride, parent, false);

            holder = new ViewHolder();
            holder.tvStreet = convertView.findViewById(R.id.tvActiveRideStreet);
            holder.tvDestination = convertView.findViewById(R.id.tvActiveRideDestination);
            holder.tvStatus = convertView.findViewById(R.id.tvActiveRideStatus);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the ViewHolder that was attached when it was first
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        GetActiveTargetsByVehicleResponse.ActiveRide item = (GetActiveTargetsByVehicleResponse.ActiveRide) getItem(position);
        holder.tvStreet.setText(item.Street);
        holder.tvDestination.setText(item.DestinationAddress);
        // The status text is chosen by resource name, so Status 2 looks up status_2_str.
        // getIdentifier returns 0 when no such resource exists, so each status value needs a
        // matching string entry.
        holder.tvStatus.setText(mContext.getResources().getIdentifier("status_" + item.Status + "_str", "string", mContext.getPackageName()));

        return convertView;
    }

    private static class ViewHolder {
        TextView tvStreet;
        TextView tvDestination;
        TextView tvStatus;
    }
}
