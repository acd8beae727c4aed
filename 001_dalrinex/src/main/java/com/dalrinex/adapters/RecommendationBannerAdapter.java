/*
 * Supplies banner pages to a ViewPager: instantiateItem inflates a page, fills it from the
 * recommendation at that position, adds it to the container and returns the view itself as the
 * page key, which isViewFromObject and destroyItem rely on. A tap on a page forwards the first
 * button's action, value and meta to the listener and logs the tap. The listener field is static,
 * so setListener on any instance replaces it for every banner adapter.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.models.Recommendation;
import com.dalrinex.util.Analytics;
import com.dalrinex.widgets.CustomImageView;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;

/**
 * Recommendation banners: an image with its title; a tap on the banner acts as its first button.
 */
public class RecommendationBannerAdapter extends PagerAdapter {

    private Context context;
    private List<Recommendation> recommendations;
    private static RecommendationPagerAdapter.ActionListener listener;
    LayoutInflater inflater;

    public void setListener(RecommendationPagerAdapter.ActionListener listener) {
        RecommendationBannerAdapter.listener = listener;
    }

    public RecommendationBannerAdapter(Context context, List<Recommendation> recommendations) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recommendations = recommendations;
    }

    @Override
    public float getPageWidth(int position) {
        // With two or more banners each page takes 85% of the pager width so the next one peeks
        // in; three banners give 0.85 each, while a single banner fills the width.
        return recommendations != null && recommendations.size() > 1 ? 0.85f : 1;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages rather than an exception.
        return recommendations != null ? recommendations.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.niki_item_recommendation_banner, container, false);
        CustomImageView bannerImage = (CustomImageView) itemView.findViewById(R.id.bannerImage);
        NikiCustomTextView bannerTitle = (NikiCustomTextView) itemView.findViewById(R.id.bannerTitle);
        final Recommendation recommendation = recommendations.get(position);
        // A null entry still gets an added page, but an empty one with no click handler.
        if (recommendation != null) {
            // The default image is set first, so it stays in place when the recommendation has no
            // image URL.
            bannerImage.setDefaultImageResId(R.drawable.default_niki_image);
            if (recommendation.getImageUrl() != null) {
                bannerImage.setImageUrl(recommendation.getImageUrl(), SdkInstance.getInstance(context).getImageLoader(context));
            }
            if (recommendation.getTitle() != null) {
                bannerTitle.setText(Html.fromHtml(recommendation.getTitle()));
                bannerTitle.setVisibility(View.VISIBLE);
            } else {
                bannerTitle.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Boolean.TRUE.equals counts a null isExpired as not expired; with no buttons,
                    // or with an expired first button, the tap does nothing.
                    if (recommendation.getButtonList() != null && recommendation.getButtonList().size() > 0
                            && !Boolean.TRUE.equals(recommendation.getButtonList().get(0).getIsExpired())) {
                        com.dalrinex.models.Button button = recommendation.getButtonList().get(0);
                        if (button.getAction().equalsIgnoreCase("weblink")) {
                            NikiChatBaseActivity.reconnectOnStart = false;
                        }
                        // The listener must be set before any tap, since it is called without a
                        // check; unlike TimeSlotPagerAdapter, this passes the value even for
                        // weblink actions.
                        listener.onAction(button.getAction(), button.getValue(), button.getMeta());
                        Analytics.trackButtonTap(context, button.getValue());
                    }
                }
            });
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The layout root must be a RelativeLayout for this cast to succeed.
        container.removeView((RelativeLayout) object);
    }
}
