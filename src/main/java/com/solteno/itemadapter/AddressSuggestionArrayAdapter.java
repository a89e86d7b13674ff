/*
 * Backs a RecyclerView of address suggestions, held in three parallel lists of address, latitude
 * and longitude that share an index. One constructor fills them from place maps and the other from
 * a street and coordinate response. A tap on a row hands the three values at that index to the
 * listener.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solteno.responses.GetNearestAddressByNameResponseArray;
import com.galdavex.netcab.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressSuggestionArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The three lists are always the same length, since both constructors add to all of them in
     * the same loop, and getItemCount reads only addresses.
     */
    private List<String> addresses = new ArrayList<>();
    private List<String> latitudes = new ArrayList<>();
    private List<String> longitudes = new ArrayList<>();
    private OnAddressSelectedListener listener;

    public interface OnAddressSelectedListener {
        void onAddressSelected(int index, String address, String latitude, String longitude);
    }

    public AddressSuggestionArrayAdapter(Context context, List<HashMap<String, String>> places, OnAddressSelectedListener listener) {
        this.context = context;
        this.listener = listener;

        // A null list leaves the adapter empty. Rows built from place maps carry only the
        // "description" text and null for both coordinates, so the listener receives nulls for
        // them.
        if (places != null) {
            for (HashMap<String, String> place : places) {
                addresses.add(place.get("description"));
                latitudes.add(null);
                longitudes.add(null);
            }
        }
    }

    public AddressSuggestionArrayAdapter(Context context, GetNearestAddressByNameResponseArray response, OnAddressSelectedListener listener) {
        this.context = context;
        this.listener = listener;

        String[] streets = response.getStreet();
        double[] lats = response.getLat();
        double[] lons = response.getLon();
        // The loop runs over streets, so the latitude and longitude arrays must be at least as
        // long, or indexing past their end throws. Coordinates are stored as decimal strings, so
        // 45.5 becomes "45.5".
        for (int i = 0; i < streets.length; i++) {
            addresses.add(streets[i]);
            latitudes.add(String.valueOf(lats[i]));
            longitudes.add(String.valueOf(lons[i]));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_address_suggestion, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).tvAddressSuggestion.setText(addresses.get(position));

        // The position is captured at bind time, and the lists are only filled in the
        // constructors, so it keeps pointing at this row's values.
        holder.itemView.setOnClickListener(v ->
                listener.onAddressSelected(position, addresses.get(position), latitudes.get(position), longitudes.get(position)));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAddressSuggestion;

        ViewHolder(View v) {
            super(v);

            tvAddressSuggestion = v.findViewById(R.id.tvAddressSuggestion);
        }
    }
}
