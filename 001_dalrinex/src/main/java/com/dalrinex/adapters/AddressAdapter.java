/*
 * Shows a list of saved addresses where the user can pick one as the selected address. Each row
 * joins the non-null address parts into one line and picks an icon from the address tag. The
 * selected state lives on the Address objects, not in the adapter. Tapping a row's radio button
 * marks that address selected, clears every other one, and redraws the list. getSelectedAddress
 * then reads the choice back. When the adapter is built with selectable false, the radio buttons
 * are hidden and nothing can be picked from the list.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dalrinex.R;
import com.dalrinex.models.Address;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {

    private Context context;
    private final LayoutInflater inflater;
    private List<Address> addresses;
    /**
     * Set once in the constructor. It only controls whether each row's radio button is VISIBLE or
     * GONE.
     */
    private boolean selectable = true;

    public AddressAdapter(Context context, boolean selectable) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.addresses = new ArrayList<>();
        this.selectable = selectable;
    }

    /**
     * Appends to the current contents rather than replacing them, so passing the same list twice
     * shows each address twice.
     */
    public void addAddresses(List<Address> list) {
        this.addresses.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the first address whose selected flag is set, or null when none is. selectAddress
     * keeps at most one flag set.
     */
    public Address getSelectedAddress() {
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).isSelected()) {
                return addresses.get(i);
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A new row is inflated and its child views are cached in a ViewHolder tag. A recycled row
        // reuses the cached views, so every field must be set again below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.niki_item_address, parent, false);

            holder.container = (LinearLayout) convertView.findViewById(R.id.addressContainer);
            holder.addressText = (NikiCustomTextView) convertView.findViewById(R.id.txtAddress);
            holder.iconView = (ImageView) convertView.findViewById(R.id.addressIcon);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.addressSeectedChk);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Address address = addresses.get(position);

        if (address != null) {

            if (selectable) {
                holder.radioButton.setVisibility(View.VISIBLE);
            } else {
                holder.radioButton.setVisibility(View.GONE);
            }

            // Each present part is followed by a comma and two spaces, except the state, which
            // ends the line. For example, line1 "A", line2 null, location null, city "B" and state
            // "C" give "A,  B,  C".
            String add = "";

            if (address.getAddressLine1() != null) {
                add += address.getAddressLine1() + ",  ";
            }
            if (address.getAddressLine2() != null) {
                add += address.getAddressLine2() + ",  ";
            }
            if (address.getLocation() != null) {
                add += address.getLocation() + ",  ";
            }
            if (address.getCity() != null) {
                add += address.getCity() + ",  ";
            }
            if (address.getState() != null) {
                add += address.getState();
            }

            if (address.isSelected()) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            holder.addressText.setText(add);
            // The tag is compared case-insensitively, so "home" and "HOME" both get the home icon.
            // A null tag leaves whatever icon the row already shows.
            if (address.getTag()!=null) {
                if (address.getTag().equalsIgnoreCase("Home")) {
                    holder.iconView.setImageResource(R.drawable.ic_home_default);
                } else if (address.getTag().equalsIgnoreCase("Office")) {
                    holder.iconView.setImageResource(R.drawable.ic_work_default);
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_others_default);
                }
            }

            // The position is captured when the row is bound. The click makes that address the
            // only selected one, and notifyDataSetChanged redraws every radio button from the
            // model.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (holder.radioButton.isChecked()) {
                        selectAddress(position);
                    } else {
                        selectAddress(position);
                    }
                    notifyDataSetChanged();
                }
            });

            // Only the last row gets 10 px of bottom padding.
            if (position == (addresses.size() - 1)) {
                holder.container.setPadding(0, 0, 0, 10);
            }
        }

        return convertView;
    }

    /**
     * Enforces single selection by writing every flag: true at the given position and false
     * everywhere else.
     */
    private void selectAddress(int position) {
        for (int l = 0; l < addresses.size(); l++) {
            if (l == position) {
                addresses.get(l).setIsSelected(true);
            } else {
                addresses.get(l).setIsSelected(false);
            }
        }
    }

    /**
     * Resets every flag but does not call notifyDataSetChanged. The rows keep their old checks
     * until the caller redraws the list.
     */
    public void clearSelection() {
        for (int l = 0; l < addresses.size(); l++) {
            addresses.get(l).setIsSelected(false);
        }
    }

    /**
     * Caches the four child views looked up once per inflated row.
     */
    private static class ViewHolder {
        protected NikiCustomTextView addressText;
        protected ImageView iconView;
        private LinearLayout container;
        private RadioButton radioButton;
    }


}
