/*
 * Lists promo-code offers in a RecyclerView, one card per PromoCode showing a merchant logo, the
 * merchant name, what the code applies to and a count of codes already applied. Tapping the count
 * opens NikiAppliedCoupons with those applied codes. Tapping the apply text or the blink image
 * reports the merchant, domain and subdomain to a single static listener. A "promo-blink" flag in
 * Preferences is shared by every card: once any card is tapped the flag is set, and from then on
 * each bind hides the blink image.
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
import com.dalrinex.SdkInstance;
import com.dalrinex.R;
import com.dalrinex.activities.NikiAppliedCoupons;
import com.dalrinex.models.PromoCode;
import com.dalrinex.util.Preferences;
import com.dalrinex.widgets.NikiCustomTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PromoCodeAdapter extends RecyclerView.Adapter<PromoCodeAdapter.PromoCodeViewHolder> {

    private Context context;
    private List<PromoCode> promoCodes = new ArrayList<>();
    /**
     * Static, so it is shared by every PromoCodeAdapter and outlives any one of them. setListener
     * must be called before the first tap, since the click handlers call it without a check.
     */
    private static PromoActionListener listener;
    public PromoCodeAdapter(Context context){
        this.context = context;
    }

    public static void setListener(PromoActionListener listener){
        PromoCodeAdapter.listener = listener;
    }

    /**
     * Stores the caller's list reference, so later edits by the caller show on the next rebind.
     * The list must be non-null, because getItemCount reads its size.
     */
    public void setPromoCodes(List<PromoCode> promoCodes){
        this.promoCodes = promoCodes;
        notifyDataSetChanged();
    }

    public PromoCodeViewHolder createPromoCodeViewHolder(ViewGroup viewGroup, int i) {
        return new PromoCodeViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_promocode, viewGroup, false));
    }

    public void bindPromoCode(PromoCodeViewHolder promoCodeViewHolder, int i) {
        promoCodeViewHolder.bind(promoCodes.get(i),i);
    }

    @Override
    public int getItemCount() {
        return promoCodes.size();
    }

    @Override
    public void onBindViewHolder(PromoCodeViewHolder viewHolder, int i) {
        bindPromoCode(viewHolder, i);
    }

    @Override
    public PromoCodeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createPromoCodeViewHolder(viewGroup, i);
    }


    public class PromoCodeViewHolder extends RecyclerView.ViewHolder{

        public NetworkImageView logoImage;
        public NikiCustomTextView merchantText;
        public NikiCustomTextView applicableText;
        public NikiCustomTextView applyText;
        public NikiCustomTextView appliedCouponsText;
        private ImageView blinkImage;
        private View rootView;

        public PromoCodeViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            logoImage = (NetworkImageView) itemView.findViewById(R.id.ivPromoMerchantLogo);
            merchantText = (NikiCustomTextView) itemView.findViewById(R.id.tvPromoMerchant);
            applicableText = (NikiCustomTextView) itemView.findViewById(R.id.tvPromoApplicableFor);
            applyText = (NikiCustomTextView) itemView.findViewById(R.id.tvApplyPromoCode);
            appliedCouponsText = (NikiCustomTextView) itemView.findViewById(R.id.tvAppliedCoupons);
            blinkImage = (ImageView) itemView.findViewById(R.id.promoCodeBlink);
        }

        public void bind(final PromoCode promoCode, int i){
            this.logoImage.setImageUrl(promoCode.getLogo(), SdkInstance.getInstance(context).getImageLoader(context));
            applicableText.setText(promoCode.getMerchant());
            // Both lines set applicableText, so the applicableFor value is what stays on screen.
            applicableText.setText(promoCode.getApplicableFor());
            merchantText.setText(promoCode.getMerchant());
            // A null or empty applied list hides the count. A size of 1 reads "1 code applied",
            // and 3 reads "3 codes applied".
            if(promoCode.getAppliedPromoCode() != null && promoCode.getAppliedPromoCode().size() > 0){
                appliedCouponsText.setVisibility(View.VISIBLE);
                if(promoCode.getAppliedPromoCode().size() == 1){
                    appliedCouponsText.setText(promoCode.getAppliedPromoCode().size() + " code applied");
                }else{
                    appliedCouponsText.setText(promoCode.getAppliedPromoCode().size() + " codes applied");
                }

                // ORs the underline flag into the existing paint flags, so other flags already set
                // on the view are kept.
                appliedCouponsText.setPaintFlags(appliedCouponsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }else{
                appliedCouponsText.setVisibility(View.GONE);
            }
            appliedCouponsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, NikiAppliedCoupons.class);
                    Bundle bundle = new Bundle();
                    // The cast needs the applied-code list to be Serializable, such as an
                    // ArrayList, or it fails at tap time. The list travels under "data" inside a
                    // bundle stored as the "bundle" extra. The context should be an Activity,
                    // since starting an activity from another context without
                    // FLAG_ACTIVITY_NEW_TASK fails.
                    bundle.putSerializable("data", (Serializable)promoCode.getAppliedPromoCode());
                    intent.putExtra("bundle",bundle);
                    context.startActivity(intent);
                }
            });
            // Both tap targets call the listener and set the flag, but in a different order: here
            // the listener runs first, while the apply handler saves the flag first. Only this
            // card hides its blink image at once; other visible cards keep theirs until they are
            // bound again.
            blinkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPromoSelected(promoCode.getMerchant(), promoCode.getDomain(), promoCode.getSubdomain());
                    blinkImage.setVisibility(View.GONE);
                    Preferences.getInstance(context).putBoolean("promo-blink",true);
                }
            });
            applyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Preferences.getInstance(context).putBoolean("promo-blink", true);
                    blinkImage.setVisibility(View.GONE);
                    listener.onPromoSelected(promoCode.getMerchant(), promoCode.getDomain(), promoCode.getSubdomain());
                }
            });

            // Reads the shared flag on every bind, so the blink image shows only until the first
            // tap on any card.
            if(!Preferences.getInstance(context).getBoolean("promo-blink")){
                blinkImage.setVisibility(View.VISIBLE);
            }else{
                blinkImage.setVisibility(View.GONE);
            }
        }
    }

    public interface PromoActionListener{
        void onPromoSelected(String merchant, String domain, String subdomain);
    }
}
