/*
 * Lists promo codes in a RecyclerView, one row per PromoCode; each row's bind method fills the
 * merchant logo, the merchant and applicable-for texts, an applied-codes link and a blinking hint
 * icon. Taps go to a single static PromoCodeListener, which setListener sets and every adapter
 * instance shares. It must be set before the first row binds, because binding row 0 calls it
 * straight away. The promo-blink flag in PreferenceStore decides whether the hint icon shows;
 * either tap sets the flag, which hides the icon on later binds.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.activities.NikiAppliedCoupons;
import com.dalrinex.models.PromoCode;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.widgets.NikiCustomTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PromoCodesAdapter extends RecyclerView.Adapter<PromoCodesAdapter.PromoCodeViewHolder> {

    private List<PromoCode> promoCodes = new ArrayList<>();
    private static PromoCodeListener listener;
    private Context context;

    public static void setListener(PromoCodeListener listener) {
        PromoCodesAdapter.listener = listener;
    }
    public PromoCodesAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list itself rather than a copy, so the caller's later changes appear on the
     * next bind or refresh.
     */
    public void setPromoCodes(List<PromoCode> promoCodeList) {
        this.promoCodes = promoCodeList;
        notifyDataSetChanged();
    }

    @Override
    public PromoCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PromoCodeViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_promocode, parent, false));
    }

    @Override
    public void onBindViewHolder(PromoCodeViewHolder holder, final int position) {
        holder.bind(promoCodes.get(position), position);
    }

    @Override
    public int getItemCount() {
        return promoCodes.size();
    }

    public class PromoCodeViewHolder extends RecyclerView.ViewHolder{

        public NetworkImageView logo;
        public NikiCustomTextView applicableFor;
        public NikiCustomTextView merchant;
        public NikiCustomTextView applyButton;
        public NikiCustomTextView appliedCoupons;
        private ImageView blinkIcon;
        private View itemView;


        public PromoCodeViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            logo = (NetworkImageView) itemView.findViewById(R.id.ivPromoMerchantLogo);
            merchant = (NikiCustomTextView) itemView.findViewById(R.id.tvPromoMerchant);
            applicableFor = (NikiCustomTextView) itemView.findViewById(R.id.tvPromoApplicableFor);
            applyButton = (NikiCustomTextView) itemView.findViewById(R.id.tvApplyPromoCode);
            appliedCoupons = (NikiCustomTextView) itemView.findViewById(R.id.tvAppliedCoupons);
            blinkIcon = (ImageView) itemView.findViewById(R.id.promoCodeBlink);
        }

        public void bind(final PromoCode promoCode, int position) {
            logo.setImageUrl(promoCode.getLogo(), SdkInstance.getInstance(context).getImageLoader(context));
            applicableFor.setText(promoCode.getMerchant());
            applicableFor.setText(promoCode.getApplicableFor());
            merchant.setText(promoCode.getMerchant());

            // Asks for a tooltip on the Apply button each time the first row is bound, including
            // after it scrolls back into view.
            if(position == 0) {
                listener.onShowTooltip(applyButton);
            }

            if (promoCode.getAppliedPromoCode() != null && promoCode.getAppliedPromoCode().size() > 0) {
                appliedCoupons.setVisibility(View.VISIBLE);

                // Chooses a singular or plural label: one applied code gives 1 code applied, and
                // three give 3 codes applied.
                if(promoCode.getAppliedPromoCode().size() == 1) {
                    appliedCoupons.setText(promoCode.getAppliedPromoCode().size() + " code applied");
                } else {
                    appliedCoupons.setText(promoCode.getAppliedPromoCode().size() + " codes applied");
                }
                // OR-ing in the underline flag keeps the view's other paint flags.
                appliedCoupons.setPaintFlags(appliedCoupons.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            } else {
                appliedCoupons.setVisibility(View.GONE);
            }

            appliedCoupons.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent appliedCouponsIntent = new Intent(context, NikiAppliedCoupons.class);
                    Bundle appliedCoupons = new Bundle();
                    // The cast requires the applied-code list to be Serializable at runtime, or a
                    // ClassCastException is thrown. The list is stored under key data inside a
                    // Bundle, which travels as the extra named bundle.
                    appliedCoupons.putSerializable("data", (Serializable)promoCode.getAppliedPromoCode());
                    appliedCouponsIntent.putExtra("bundle", appliedCoupons);
                    context.startActivity(appliedCouponsIntent);
                    listener.onAppliedCouponsClicked();
                }
            });

            blinkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Domain and subdomain fill the listener's category and order parameters, and
                    // the code is null.
                    listener.onPromoSelected(promoCode.getMerchant(), promoCode.getDomain(), promoCode.getSubdomain(), null);
                    blinkIcon.setVisibility(View.GONE);
                    // Setting the flag hides the icon in this row at once; other rows already on
                    // screen keep showing it until they are bound again.
                    PreferenceStore.getInstance(context).putBoolean("promo-blink", true);
                }
            });

            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same effect as tapping the blink icon, except that the flag is written
                    // before the listener is called.
                    PreferenceStore.getInstance(context).putBoolean("promo-blink", true);
                    blinkIcon.setVisibility(View.GONE);
                    listener.onPromoSelected(promoCode.getMerchant(), promoCode.getDomain(), promoCode.getSubdomain(), null);
                }
            });

            // Recomputed on every bind, so a recycled row picks up the current flag; the icon
            // shows until the flag reads true.
            if (!PreferenceStore.getInstance(context).getBoolean("promo-blink")) {
                blinkIcon.setVisibility(View.VISIBLE);
            } else {
                blinkIcon.setVisibility(View.GONE);
            }
        }
    }



    public interface PromoCodeListener {
        public void onPromoSelected(String merchant, String category, String order, String code);
        public void onAppliedCouponsClicked();
        public void onShowTooltip(View view);
    }
}
