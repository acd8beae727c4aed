package com.dalrinex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrinex.R;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per promo code the user applied (PromoCode.getAppliedPromoCode), for NikiAppliedCoupons.
 */
public class AppliedCouponsAdapter extends RecyclerView.Adapter<AppliedCouponsAdapter.CouponViewHolder> {

    private Context context;
    private List coupons = new ArrayList<>();

    public AppliedCouponsAdapter(Context context, List coupons) {
        this.context = context;
        if (coupons != null) {
            this.coupons = coupons;
        }
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CouponViewHolder(LayoutInflater.from(context).inflate(R.layout.niki_item_applied_coupon, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(CouponViewHolder viewHolder, int i) {
        viewHolder.codeText.setText(String.valueOf(coupons.get(i)));
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    public static class CouponViewHolder extends RecyclerView.ViewHolder {
        NikiCustomTextView codeText;

        public CouponViewHolder(View itemView) {
            super(itemView);
            codeText = (NikiCustomTextView) itemView.findViewById(R.id.appliedCode);
        }
    }
}
