package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.models.Recommendation;
import com.dalrinex.util.Analytics;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;

/**
 * Recommendation cards (such as hotels): header, title, detail lines and up to three buttons,
 * whose taps go to the listener as (action, value, meta).
 */
public class RecommendationCardAdapter extends PagerAdapter {

    private Context context;
    private List<Recommendation> recommendations;
    private static RecommendationPagerAdapter.ActionListener listener;
    LayoutInflater inflater;

    public void setListener(RecommendationPagerAdapter.ActionListener listener) {
        RecommendationCardAdapter.listener = listener;
    }

    public RecommendationCardAdapter(Context context, List<Recommendation> recommendations) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recommendations = recommendations;
    }

    @Override
    public float getPageWidth(int position) {
        return 0.8f;
    }

    @Override
    public int getCount() {
        return recommendations != null ? recommendations.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.niki_item_recommendation, container, false);
        LinearLayout details = (LinearLayout) itemView.findViewById(R.id.recommendationDetails);
        NikiCustomTextView headerText = (NikiCustomTextView) itemView.findViewById(R.id.recommendationHeader);
        NikiCustomTextView titleText = (NikiCustomTextView) itemView.findViewById(R.id.recommendationTitle);
        LinearLayout actionLayout = (LinearLayout) itemView.findViewById(R.id.recommendationActionLayout);
        NikiCustomTextView[] actionButtons = {
                (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton1),
                (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton2),
                (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton3)};
        View[] dividers = {itemView.findViewById(R.id.recommendationButtonDivider),
                itemView.findViewById(R.id.recommendationButtonDivider1)};
        itemView.findViewById(R.id.poweredBy).setVisibility(View.GONE);

        Recommendation recommendation = recommendations.get(position);
        if (recommendation != null) {
            if (recommendation.getHeader() != null) {
                headerText.setText(Html.fromHtml(recommendation.getHeader()));
            }
            if (recommendation.getTitle() != null) {
                titleText.setText(Html.fromHtml(recommendation.getTitle()));
            }
            if (recommendation.getRecDetailList() != null) {
                Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedBook.ttf");
                for (int i = 0; i < recommendation.getRecDetailList().size(); i++) {
                    if (recommendation.getRecDetailList().get(i).getDetail() != null) {
                        TextView tv = new TextView(context);
                        tv.setMaxLines(2);
                        tv.setTypeface(customFont);
                        tv.setPadding(0, 5, 0, 0);
                        tv.setTextColor(Color.parseColor("#8b8b8b"));
                        tv.setText(Html.fromHtml(recommendation.getRecDetailList().get(i).getDetail()));
                        details.addView(tv);
                    }
                }
            }
            final List<com.dalrinex.models.Button> buttons = recommendation.getButtonList();
            int count = buttons != null ? Math.min(buttons.size(), actionButtons.length) : 0;
            actionLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            for (int i = 0; i < actionButtons.length; i++) {
                actionButtons[i].setVisibility(i < count ? View.VISIBLE : View.GONE);
                if (i > 0) {
                    dividers[i - 1].setVisibility(i < count ? View.VISIBLE : View.GONE);
                }
                if (i < count) {
                    final com.dalrinex.models.Button button = buttons.get(i);
                    actionButtons[i].setText(button.getValue());
                    actionButtons[i].setEnabled(!Boolean.TRUE.equals(button.getIsExpired()));
                    actionButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (button.getAction().equalsIgnoreCase("weblink")) {
                                NikiChatBaseActivity.reconnectOnStart = false;
                            }
                            listener.onAction(button.getAction(), button.getValue(), button.getMeta());
                            Analytics.trackButtonTap(context, button.getValue());
                        }
                    });
                }
            }
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }
}
