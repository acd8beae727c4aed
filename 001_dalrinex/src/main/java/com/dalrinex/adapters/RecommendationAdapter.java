/*
 * Builds horizontally paged recommendation cards. Each card gets a header, a title, a list of
 * detail lines, an optional colored "Fulfilled by" credit, and up to three action buttons. Each
 * card is inflated fresh in instantiateItem and removed in destroyItem; views are not recycled
 * between pages. A button's action string decides what a tap does. It can open a web page in
 * NikiWebActivity, pass text to the ActionListener, open the dialer, compose an email, or share
 * text. Every handled tap is then reported to Analytics. Most failures while building or tapping
 * are caught and printed, so one bad card or button does not crash the pager.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiWebActivity;
import com.dalrinex.models.Recommendation;
import com.dalrinex.util.Analytics;
import com.dalrinex.widgets.FontSpan;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;

public class RecommendationAdapter extends PagerAdapter {

    private Context context;
    private List<Recommendation> recommendations;
    /**
     * Declared static, so setListener on any instance replaces the listener used by every
     * RecommendationAdapter. The "tap" action calls it, so it must be set before such a button is
     * pressed.
     */
    private static ActionListener listener;
    LayoutInflater inflater;

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onAction(String value);
    }

    public RecommendationAdapter(Context context, List<Recommendation> recommendations) {
        this.context = context;
        // The inflater comes from the system service of the given context. That context is also
        // used to start the web, dial, email and share activities.
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recommendations = recommendations;
    }

    // Pages take less than the full width so the next card peeks in
    @Override
    public float getPageWidth(int position) {
        return 0.8f;
    }


    @Override
    public int getCount() {
        // A null list is treated as zero pages rather than failing.
        return recommendations != null ? recommendations.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated with attachToRoot false; the view is attached to the container explicitly at
        // the end of this method.
        View itemView = inflater.inflate(R.layout.niki_item_recommendation, container, false);

        final LinearLayout details = (LinearLayout) itemView.findViewById(R.id.recommendationDetails);
        final NikiCustomTextView actionButton = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton1);
        final NikiCustomTextView actionButton2 = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton2);
        final NikiCustomTextView actionButton3 = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton3);
        final NikiCustomTextView headerText = (NikiCustomTextView) itemView.findViewById(R.id.recommendationHeader);
        final NikiCustomTextView titleText = (NikiCustomTextView) itemView.findViewById(R.id.recommendationTitle);
        final LinearLayout actionLayout = (LinearLayout) itemView.findViewById(R.id.recommendationActionLayout);
        final View divider1 = (View) itemView.findViewById(R.id.recommendationButtonDivider);
        final View divider2 = (View) itemView.findViewById(R.id.recommendationButtonDivider1);
        final NikiCustomTextView poweredByText = (NikiCustomTextView) itemView.findViewById(R.id.poweredBy);

        final Recommendation recommendation = recommendations.get(position);


        if (recommendation != null) {
            // The credit is built only when getPoweredBy is non-null. Its text comes from
            // getPoweredByMerchant and its color from getPoweredByColor.
            if (recommendation.getPoweredBy() != null) {
                try {
                    Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedMedium.ttf");

                    // Only the merchant part is styled. With merchant "Shop" the text is
                    // "Fulfilled by Shop", and both spans cover characters 13 to 17, after the
                    // 13-character prefix.
                    String start = "Fulfilled by ";
                    String end = start + recommendation.getPoweredByMerchant();
                    SpannableString poweredBySpan = new SpannableString(end);
                    poweredBySpan.setSpan(
                            new ForegroundColorSpan(Color.parseColor(recommendation.getPoweredByColor())),
                            start.length(), end.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    poweredBySpan.setSpan(
                            new FontSpan("", customFont, 11),
                            start.length(), end.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    poweredByText.setText(poweredBySpan);
                    poweredByText.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                poweredByText.setVisibility(View.GONE);
            }
            // Header and title are parsed as HTML, so tags in them become styled text. A null
            // value leaves the layout's default text.
            if (recommendation.getHeader() != null) {
                headerText.setText(Html.fromHtml(recommendation.getHeader()));
            }
            if (recommendation.getTitle() != null) {
                titleText.setText(Html.fromHtml(recommendation.getTitle()));
            }
            // Adds one grey TextView per detail to the details layout, each limited to two lines
            // with 5 px top padding. The card is inflated fresh, so these lines do not pile up
            // across binds.
            if (recommendation.getRecDetailList() != null && recommendation.getRecDetailList().size() > 0) {
                for (int i = 0; i < recommendation.getRecDetailList().size(); i++) {
                    TextView tv = new TextView(context);
                    // The font asset is loaded again for each detail line.
                    Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedBook.ttf");
                    tv.setMaxLines(2);
                    tv.setTypeface(customFont);
                    tv.setPadding(0, 5, 0, 0);
                    tv.setTextColor(Color.parseColor("#8b8b8b"));
                    if (recommendation.getRecDetailList().get(i).getDetail() != null) {
                        tv.setText(Html.fromHtml(recommendation.getRecDetailList().get(i).getDetail()));
                    }
                    details.addView(tv);

                }
            }
            // The number of buttons decides how many buttons and dividers are shown. One button
            // hides both dividers, and two buttons show only the first divider. With no buttons,
            // the whole action row is hidden.
            if (recommendation.getButtonList() != null && recommendation.getButtonList().size() > 0) {
                if (recommendation.getButtonList().size() == 1) {
                    actionButton.setText(recommendation.getButtonList().get(0).getValue());
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton2.setVisibility(View.GONE);
                    actionButton3.setVisibility(View.GONE);
                    divider1.setVisibility(View.GONE);
                    divider2.setVisibility(View.GONE);
                } else if (recommendation.getButtonList().size() == 2) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton2.setVisibility(View.VISIBLE);
                    actionButton.setText(recommendation.getButtonList().get(0).getValue());
                    actionButton2.setText(recommendation.getButtonList().get(1).getValue());
                    divider1.setVisibility(View.VISIBLE);
                    actionButton3.setVisibility(View.GONE);
                    divider2.setVisibility(View.GONE);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton2.setVisibility(View.VISIBLE);
                    actionButton3.setVisibility(View.VISIBLE);
                    actionButton.setText(recommendation.getButtonList().get(0).getValue());
                    actionButton2.setText(recommendation.getButtonList().get(1).getValue());
                    actionButton3.setText(recommendation.getButtonList().get(2).getValue());
                    divider2.setVisibility(View.VISIBLE);
                    divider1.setVisibility(View.VISIBLE);
                }

                actionLayout.setVisibility(View.VISIBLE);
            } else {
                actionLayout.setVisibility(View.GONE);
            }

            // Dispatches on the first button's action, compared case-insensitively. An unknown
            // action does nothing but is still tracked. A null action, a missing listener or an
            // invalid index throws an exception, which is caught and printed, and the tap is then
            // not tracked.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (recommendation.getButtonList().get(0).getAction().equalsIgnoreCase("weblink")) {
                            // Clears the chat activity's reconnectOnStart flag before opening the
                            // page.
                            NikiChatBaseActivity.reconnectOnStart = false;
                            context.startActivity(NikiWebActivity.newIntent(context, recommendation.getButtonList().get(0).getMeta()));
                        } else if (recommendation.getButtonList().get(0).getAction().equalsIgnoreCase("tap")) {
                            // Sends the button's meta text to the listener when it is non-empty,
                            // and otherwise falls back to the button's visible value.
                            if (recommendation.getButtonList().get(0).getMeta() != null && !recommendation.getButtonList().get(0).getMeta().isEmpty()) {
                                listener.onAction(recommendation.getButtonList().get(0).getMeta());
                            } else {
                                listener.onAction(recommendation.getButtonList().get(0).getValue());
                            }
                        } else if (recommendation.getButtonList().get(0).getAction().equalsIgnoreCase("call")) {
                            callNumber(recommendation.getButtonList().get(0).getMeta());
                        } else if (recommendation.getButtonList().get(0).getAction().equalsIgnoreCase("email")) {
                            sendEmail(recommendation.getButtonList().get(0).getMeta());
                        } else if (recommendation.getButtonList().get(0).getAction().equalsIgnoreCase("share")) {
                            shareText(recommendation.getButtonList().get(0).getMeta());
                        }

                        // Records the tap using the button's visible value, not its meta.
                        Analytics.trackButtonTap(context, recommendation.getButtonList().get(0).getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Same dispatch as the first button, reading button index 1. It only fires when two or
            // more buttons made this view visible.
            actionButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (recommendation.getButtonList().get(1).getAction().equalsIgnoreCase("weblink")) {
                            NikiChatBaseActivity.reconnectOnStart = false;
                            context.startActivity(NikiWebActivity.newIntent(context, recommendation.getButtonList().get(1).getMeta()));

                        } else if (recommendation.getButtonList().get(1).getAction().equalsIgnoreCase("tap")) {
                            if (recommendation.getButtonList().get(1).getMeta() != null && !recommendation.getButtonList().get(1).getMeta().isEmpty()) {
                                listener.onAction(recommendation.getButtonList().get(1).getMeta());
                            } else {
                                listener.onAction(recommendation.getButtonList().get(1).getValue());
                            }
                        } else if (recommendation.getButtonList().get(1).getAction().equalsIgnoreCase("call")) {
                            callNumber(recommendation.getButtonList().get(1).getMeta());
                        } else if (recommendation.getButtonList().get(1).getAction().equalsIgnoreCase("email")) {
                            sendEmail(recommendation.getButtonList().get(1).getMeta());
                        } else if (recommendation.getButtonList().get(1).getAction().equalsIgnoreCase("share")) {
                            shareText(recommendation.getButtonList().get(1).getMeta());
                        }

                        Analytics.trackButtonTap(context, recommendation.getButtonList().get(1).getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Same dispatch for button index 2, which is shown only when the list has three or
            // more entries.
            actionButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (recommendation.getButtonList().get(2).getAction().equalsIgnoreCase("weblink")) {
                            NikiChatBaseActivity.reconnectOnStart = false;
                            context.startActivity(NikiWebActivity.newIntent(context, recommendation.getButtonList().get(2).getMeta()));

                        } else if (recommendation.getButtonList().get(2).getAction().equalsIgnoreCase("tap")) {
                            if (recommendation.getButtonList().get(2).getMeta() != null && !recommendation.getButtonList().get(2).getMeta().isEmpty()) {
                                listener.onAction(recommendation.getButtonList().get(2).getMeta());
                            } else {
                                listener.onAction(recommendation.getButtonList().get(2).getValue());
                            }
                        } else if (recommendation.getButtonList().get(2).getAction().equalsIgnoreCase("call")) {
                            callNumber(recommendation.getButtonList().get(2).getMeta());
                        } else if (recommendation.getButtonList().get(2).getAction().equalsIgnoreCase("email")) {
                            sendEmail(recommendation.getButtonList().get(2).getMeta());
                        } else if (recommendation.getButtonList().get(2).getAction().equalsIgnoreCase("share")) {
                            shareText(recommendation.getButtonList().get(2).getMeta());
                        }

                        Analytics.trackButtonTap(context, recommendation.getButtonList().get(2).getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }


        // The pager needs the view added to the container before it is returned. isViewFromObject
        // then matches the page by identity.
        container.addView(itemView);

        return itemView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the root view of niki_item_recommendation is a RelativeLayout; any
        // other root type would throw a ClassCastException here.
        container.removeView((RelativeLayout) object);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
     * call.
     */
    private void callNumber(String number) {
        try {
            Uri numberUri = Uri.parse("tel:" + number);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, numberUri);
            context.startActivity(callIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for an ACTION_SEND intent that carries the address in EXTRA_EMAIL and the
     * subject "Enquiry". Any exception is swallowed without logging.
     */
    private void sendEmail(String email) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
            this.context.startActivity(Intent.createChooser(emailIntent, "Contact merchant"));
        } catch (Exception e) {

        }
    }

    /**
     * Shares the given text through a system chooser titled "Share".
     */
    private void shareText(String link) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, "Share"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
