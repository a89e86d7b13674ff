/*
 * Feeds a spinner with country and phone-prefix pairs from CountryToPhonePrefix, each stored as a
 * two-element array of key then value and sorted by key. The closed view and the dropdown rows
 * show the same "key value" text, and getItemPosition maps a key back to a row so a caller can
 * preselect it.
 */
package com.solteno.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solteno.util.CountryToPhonePrefix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PhoneNumberArrayAdapter extends ArrayAdapter<String[]> {

    public PhoneNumberArrayAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, getPrefixes());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private static List<String[]> getPrefixes() {
        List<String[]> prefixes = new ArrayList<>();
        // Copying into a TreeMap orders the rows by key, so row positions stay the same whatever
        // order getAllCodes returns.
        for (Map.Entry<String, String> entry : new TreeMap<>(new CountryToPhonePrefix().getAllCodes()).entrySet()) {
            prefixes.add(new String[]{entry.getKey(), entry.getValue()});
        }
        return prefixes;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The text has to be replaced here, because ArrayAdapter would otherwise print the array's
        // default toString.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getDisplayText(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getDisplayText(position));
        return view;
    }

    private String getDisplayText(int position) {
        String[] item = getItem(position);
        return item[0] + " " + item[1];
    }

    public int getItemPosition(String isoRegion) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i)[0].equals(isoRegion)) {
                return i;
            }
        }
        // An unknown key falls back to row 0, which is the first key in sorted order, and never to
        // -1.
        return 0;
    }
}
