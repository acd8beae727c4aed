/*
 * Backs a list of voucher rows from an adapter-owned list that setDeals refills. getView reuses a
 * recycled row or inflates a new one, writes the voucher code, and shows the redeem link only when
 * the URL is non-empty, wiring its tap to the web activity. Each bind of position 0 rereads the
 * stored tooltip flag, so the listener may be called again whenever that row is rebound.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrinex.R;
import com.dalrinex.activities.NikiWebActivity;
import com.dalrinex.models.Voucher;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The deals of one order, one row per voucher: its code, and a link that opens the voucher's page
 * in the web view. The first row is offered to the listener as the anchor of the voucher tooltip,
 * unless the order screen has marked that tooltip as taken.
 */
public class DealsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Voucher> deals;
    private DealsAdapterListener listener;

    public interface DealsAdapterListener {
        void onUpdateTip(View view);
    }

    public DealsAdapter(Context context, DealsAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        // Created once and afterwards only refilled, never replaced, so the adapter never holds
        // the caller's list object.
        this.deals = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void setDeals(List<Voucher> list) {
        // Clearing and then copying means later changes to the caller's list don't reach the
        // adapter until the next setDeals; the list argument must not be null.
        this.deals.clear();
        this.deals.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return deals.size();
    }

    @Override
    public Object getItem(int position) {
        return deals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so across refills ids follow rows, not vouchers.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.niki_item_deal, parent, false);
        }
        final Voucher voucher = deals.get(position);
        NikiCustomTextView codeText = (NikiCustomTextView) convertView.findViewById(R.id.voucherCode);
        NikiCustomTextView redeemText = (NikiCustomTextView) convertView.findViewById(R.id.voucherRedeem);
        codeText.setText(voucher.getVoucherCode());
        // Both branches set the visibility, so a recycled row never keeps showing the previous
        // voucher's link.
        if (voucher.getUrl() != null && !voucher.getUrl().isEmpty()) {
            redeemText.setVisibility(View.VISIBLE);
            redeemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(NikiWebActivity.newIntent(context, voucher.getUrl()));
                }
            });
        } else {
            redeemText.setVisibility(View.GONE);
        }
        // The listener null check comes before the preference read, so a missing listener skips
        // the stored-flag lookup entirely.
        if (position == 0 && listener != null && !PreferenceStore.getInstance(context).getBoolean("tooltip_order_deals_VOUCHER")) {
            listener.onUpdateTip(convertView);
        }
        return convertView;
    }
}
