/*
 * Lists redeem locations, each row showing a name, an address and a distance. A single blue
 * divider marks the selected row. Tapping a row first reports its latitude and longitude to the
 * OnLocationSelectedListener given at construction. It then flags that location as the only
 * selected one and redraws. setLocations replaces the contents with a copy of the given list.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dalrinex.R;
import com.dalrinex.models.RedeemLocations;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

public class RedeemLocationAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<RedeemLocations> locations;
    private OnLocationSelectedListener listener;

    public RedeemLocationAdapter(Context context, OnLocationSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        this.locations = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    /**
     * Returns the position itself, boxed, rather than the location object.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.redem_location_item, parent, false);
            holder.nameText = (NikiCustomTextView) convertView.findViewById(R.id.rlocation);
            holder.addressText = (NikiCustomTextView) convertView.findViewById(R.id.fulladd);
            holder.distanceText = (NikiCustomTextView) convertView.findViewById(R.id.distance);
            holder.container = (LinearLayout) convertView.findViewById(R.id.redemlayout);
            holder.divider = (View) convertView.findViewById(R.id.divblue);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameText.setText(locations.get(position).getLocation());
        holder.addressText.setText(locations.get(position).getAddress());
        holder.distanceText.setText(locations.get(position).getDisplayDistance());
        // INVISIBLE, not GONE, keeps the divider's space, so rows do not change height when the
        // selection moves.
        if (locations.get(position).isSelected()) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.INVISIBLE);
        }

        // The listener is told before the selection flags change. Clearing every other flag then
        // setting this one keeps exactly one location selected.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLocationSelected(locations.get(position).getLatitude(), locations.get(position).getLongitude());
                for (int i = 0; i < locations.size(); i++) {
                    if (i != position) {
                        locations.get(i).setSelected(false);
                    }
                }
                locations.get(position).setSelected(true);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public class ViewHolder {
        private NikiCustomTextView nameText;
        private NikiCustomTextView addressText;
        private NikiCustomTextView distanceText;
        private LinearLayout container;
        private View divider;
    }

    /**
     * Clears the adapter's own list and copies the new items into it. Later changes to the
     * caller's list do not affect the rows.
     */
    public void setLocations(List<RedeemLocations> list) {
        this.locations.clear();
        this.locations.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Receives the coordinates of the tapped location.
     */
    public interface OnLocationSelectedListener {
        void onLocationSelected(double latitude, double longitude);
    }
}
