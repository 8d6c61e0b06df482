/*
 * Fills one row layout per SpinnerItem with the item's icon resource and name, and uses that same
 * row for the closed spinner and for its drop-down list.
 */
package com.pellavio.sohowrapper.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavio.sohowrapper.R;

import java.util.ArrayList;

/**
 * Shows each SpinnerItem as its icon and name, both in the spinner and in its list.
 */
public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {
    private int resource;

    public SpinnerAdapter(Context context, int resource, ArrayList<SpinnerItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, else inflates the layout without attaching it,
        // since the parent adds it itself; the layout must hold R.id.icon and R.id.text views.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        SpinnerItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.getImage());
        ((TextView) row.findViewById(R.id.text)).setText(item.getName());
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
