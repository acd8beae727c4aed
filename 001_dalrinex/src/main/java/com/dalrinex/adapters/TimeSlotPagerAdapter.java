/*
 * Builds the pages of a ViewPager showing time-slot recommendations: price, header, title, up to
 * two rows of slot labels, the first decisive info line, a "Fulfilled by" merchant line and up to
 * three action buttons. Each page is inflated fresh in instantiateItem, added to the container and
 * returned as its own key. A button tap goes through dispatchAction to the ActionListener and is
 * then logged, but only while NikiChatBaseActivity.connectionTextHidden is true; otherwise a toast
 * reports no connection. setActionListener must be called before the first tap.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrinex.SdkInstance;
import com.dalrinex.R;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.models.Button;
import com.dalrinex.models.DecisiveInfo;
import com.dalrinex.models.Recommendation;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.Logger;
import com.dalrinex.widgets.FontSpan;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;

public class TimeSlotPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Held by reference, so changes the caller makes to this list show up when pages are next
     * instantiated; pages already built keep their content.
     */
    private List<Recommendation> recommendations;
    /**
     * Null until setActionListener runs; dispatchAction calls it directly, so it must be set
     * before any button can be tapped.
     */
    private ActionListener listener;
    LayoutInflater inflater;


    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * The context serves inflation, asset fonts, colour resources, the image loader, analytics and
     * toasts.
     */
    public TimeSlotPagerAdapter(Context context, List<Recommendation> recommendations) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.recommendations = recommendations;
    }

    @Override
    public float getPageWidth(int position) {
        // Same rule as the banner pager: with more than one recommendation, for example four,
        // every page is 0.85 of the width so the neighbour shows; a single page fills it.
        if (recommendations!=null && recommendations.size()>1)
            return  0.85f;
        return 1f;
    }

    @Override
    public int getCount() {
        if (recommendations != null) {
            return recommendations.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView;
        itemView= inflater.inflate(R.layout.template_time_slot,
                container, false);
        // Every view is looked up once per page; the three action buttons are final because the
        // click handlers read their text.
        NikiCustomTextView rec_price = (NikiCustomTextView) itemView.findViewById(R.id.tvRecPrice);
        NikiCustomTextView rec_title = (NikiCustomTextView) itemView.findViewById(R.id.tvRecTitle);
        NikiCustomTextView rec_sub_title = (NikiCustomTextView) itemView.findViewById(R.id.tvRecSubTitle);
        LinearLayout time_slots_line_1 = (LinearLayout) itemView.findViewById(R.id.timeSlotsLine1);
        LinearLayout time_slots_line_2 = (LinearLayout) itemView.findViewById(R.id.timeSlotsLine2);
        LinearLayout decive_info=(LinearLayout) itemView.findViewById(R.id.timeSlotdecisiveInfoLayout);
        NikiCustomTextView decisive_info=(NikiCustomTextView)itemView.findViewById(R.id.timeSlotdecisiveInfo);
        NetworkImageView decisive_icon=(NetworkImageView)itemView.findViewById(R.id.timeSlotdecisiveIcon);
        final NikiCustomTextView actionButton1 = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton1);
        final NikiCustomTextView actionButton2 = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton2);
        final NikiCustomTextView actionButton3 = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton3);
        LinearLayout buttonsLayout=(LinearLayout)itemView.findViewById(R.id.recButtonsLayout);
        View buttonDivider1=(View)itemView.findViewById(R.id.recommendationButtonDivider);
        View buttonDivider2=(View)itemView.findViewById(R.id.recommendationButtonDivider1);
        NikiCustomTextView poweredby = (NikiCustomTextView) itemView.findViewById(R.id.poweredBy);
        // Loaded from assets on every page build and shared by all slot labels on that page.
        final Typeface gothamRoundedBook = Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedBook.ttf");
        // A null entry is still added to the container, as an unfilled page.
        final Recommendation recommendation = recommendations.get(position);
        if (recommendation!=null) {
            // Only the presence of poweredBy is checked; the text itself comes from the merchant
            // name and colour fields.
            if (recommendation.getPoweredBy()!=null) {
                try {
                    Typeface gothamRoundedMedium = Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedMedium.ttf");
                    String poweredByText = "Fulfilled by ";
                    String fullText = poweredByText + recommendation.getPoweredByMerchant();
                    SpannableString sb = new SpannableString(fullText);
                    // The span starts after the 13 characters of the prefix, so only the merchant
                    // name is coloured: a three-letter merchant gives a 16-character string and a
                    // span from 13 to 16. Color.parseColor throws on a colour it cannot parse, and
                    // the catch then skips the setVisibility below, leaving the view as it was.
                    sb.setSpan(new ForegroundColorSpan(Color.parseColor(recommendation.getPoweredByColor())), poweredByText.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The medium font covers the same merchant-only range.
                    sb.setSpan(new FontSpan("", gothamRoundedMedium, 11), poweredByText.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    poweredby.setText(sb);
                    Logger.debug("PoweredBy",recommendation.getPoweredByMerchant());
                    poweredby.setVisibility(View.VISIBLE);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else {
                poweredby.setVisibility(View.GONE);
            }
            if (recommendation.getTariff()!=null){
                // From API 24 the two-argument fromHtml is used with
                // FROM_HTML_OPTION_USE_CSS_COLORS, so CSS colour styles in the markup apply; older
                // devices fall back to the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    rec_price.setText(Html.fromHtml(recommendation.getTariff(),Html.FROM_HTML_OPTION_USE_CSS_COLORS));
                } else {
                    rec_price.setText(Html.fromHtml(recommendation.getTariff()));
                }
                rec_price.setVisibility(View.VISIBLE);
            }else {
                // INVISIBLE, unlike GONE, keeps the price's space so the rest of the page does not
                // shift.
                rec_price.setVisibility(View.INVISIBLE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rec_title.setText(Html.fromHtml(recommendation.getHeader(),Html.FROM_HTML_OPTION_USE_CSS_COLORS));
            } else {
                rec_title.setText(Html.fromHtml(recommendation.getHeader()));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rec_sub_title.setText(Html.fromHtml(recommendation.getTitle(),Html.FROM_HTML_OPTION_USE_CSS_COLORS));
            } else {
                rec_sub_title.setText(Html.fromHtml(recommendation.getTitle()));
            }
            // The page is freshly inflated, so labels go into an empty row and never pile up
            // across rebinds.
            if (recommendation.getTimeSlotsLine1()!=null) {
                time_slots_line_1.setVisibility(View.VISIBLE);
                for (int i = 0; i < recommendation.getTimeSlotsLine1().size(); i++) {
                    NikiCustomTextView timeSlot = new NikiCustomTextView(context);
                    timeSlot.setText(Html.fromHtml(recommendation.getTimeSlotsLine1().get(i)));
                    timeSlot.setTypeface(gothamRoundedBook);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The first label sits flush and each later one gets a 30-pixel left margin;
                    // three slots get margins of 0, 30 and 30.
                    if (i!=0)
                        params.setMargins(30, 0, 0, 0);
                    timeSlot.setLayoutParams(params);
                    // The one-argument setTextSize is in scaled pixels, so it follows the user's
                    // font size setting.
                    timeSlot.setTextSize(10);
                    timeSlot.setTextColor(context.getResources().getColor(R.color.colorHeaderText));
                    time_slots_line_1.addView(timeSlot);
                }
            }else {
                // A missing row is hidden but keeps its height, as the price does.
                time_slots_line_1.setVisibility(View.INVISIBLE);
            }
            if (recommendation.getTimeSlotsLine2()!=null) {
                time_slots_line_2.setVisibility(View.VISIBLE);
                for (int i = 0; i < recommendation.getTimeSlotsLine2().size(); i++) {
                    NikiCustomTextView timeSlot = new NikiCustomTextView(context);
                    timeSlot.setText(Html.fromHtml(recommendation.getTimeSlotsLine2().get(i)));
                    timeSlot.setTypeface(gothamRoundedBook);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i!=0)
                        params.setMargins(30, 0, 0, 0);
                    timeSlot.setLayoutParams(params);
                    timeSlot.setTextSize(10);
                    timeSlot.setTextColor(context.getResources().getColor(R.color.colorHeaderText));
                    time_slots_line_2.addView(timeSlot);
                }
            } else {
                time_slots_line_2.setVisibility(View.INVISIBLE);
            }
            // Only the first entry's text and icon are shown; any further entries are ignored.
            if (recommendation.getDecisiveInfoList()!=null && recommendation.getDecisiveInfoList().size()>0){
                decive_info.setVisibility(View.VISIBLE);
                decisive_info.setText(Html.fromHtml(recommendation.getDecisiveInfoList().
                        get(0).getText()));
                // The icon loads through the image loader shared by the SDK instance.
                decisive_icon.setImageUrl(recommendation.getDecisiveInfoList().get(0).getIcon(),
                        SdkInstance.getInstance(context).getImageLoader(context));
            }else {
                decive_info.setVisibility(View.GONE);
            }
            if (recommendation.getButtonList()!=null && recommendation.getButtonList().size()>0) {
                buttonsLayout.setVisibility(View.VISIBLE);
                // The button count picks the layout: one shows only the first button, two show two
                // buttons with one divider, and three or more show three buttons with both
                // dividers, ignoring any extras. Each isExpired is read as a primitive boolean, so
                // it must be non-null; Button starts it as false.
                if (recommendation.getButtonList().size() == 1) {
                    // An expired button stays visible but is disabled.
                    if (recommendation.getButtonList().get(0).getIsExpired()) {
                        actionButton1.setEnabled(false);
                    } else {
                        actionButton1.setEnabled(true);
                    }
                    actionButton1.setVisibility(View.VISIBLE);
                    actionButton2.setVisibility(View.GONE);
                    actionButton3.setVisibility(View.GONE);
                    buttonDivider1.setVisibility(View.GONE);
                    buttonDivider2.setVisibility(View.GONE);
                    actionButton1.setText(recommendation.getButtonList().get(0).getValue());

                } else if (recommendation.getButtonList().size() == 2) {
                    actionButton1.setVisibility(View.VISIBLE);
                    actionButton2.setVisibility(View.VISIBLE);
                    actionButton3.setVisibility(View.GONE);
                    buttonDivider1.setVisibility(View.VISIBLE);
                    buttonDivider2.setVisibility(View.GONE);
                    actionButton1.setText(recommendation.getButtonList().get(0).getValue());
                    actionButton2.setText(recommendation.getButtonList().get(1).getValue());
                    if (recommendation.getButtonList().get(0).getIsExpired()) {
                        actionButton1.setEnabled(false);
                    } else {
                        actionButton1.setEnabled(true);
                    }
                    if (recommendation.getButtonList().get(1).getIsExpired()) {
                        actionButton2.setEnabled(false);
                    } else {
                        actionButton2.setEnabled(true);
                    }

                } else {
                    actionButton1.setVisibility(View.VISIBLE);
                    actionButton2.setVisibility(View.VISIBLE);
                    actionButton3.setVisibility(View.VISIBLE);
                    buttonDivider1.setVisibility(View.VISIBLE);
                    buttonDivider2.setVisibility(View.VISIBLE);
                    actionButton1.setText(recommendation.getButtonList().get(0).getValue());
                    actionButton2.setText(recommendation.getButtonList().get(1).getValue());
                    actionButton3.setText(recommendation.getButtonList().get(2).getValue());
                    if (recommendation.getButtonList().get(0).getIsExpired()) {
                        actionButton1.setEnabled(false);
                    } else {
                        actionButton1.setEnabled(true);
                    }
                    if (recommendation.getButtonList().get(1).getIsExpired()) {
                        actionButton2.setEnabled(false);
                    } else {
                        actionButton2.setEnabled(true);
                    }
                    if (recommendation.getButtonList().get(2).getIsExpired()) {
                        actionButton3.setEnabled(false);
                    } else {
                        actionButton3.setEnabled(true);
                    }
                }
            }else {
                // The click handlers below are still attached, but the hidden buttons cannot be
                // tapped.
                buttonsLayout.setVisibility(View.GONE);
            }
            // Each handler is bound to a fixed index (0, 1 or 2); any exception while handling the
            // tap is caught and printed, so a failing tap leaves the page unchanged.
            actionButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (NikiChatBaseActivity.connectionTextHidden) {
                            // For a weblink the value is passed as null and the chat activity's
                            // static reconnectOnStart flag is cleared first; other actions pass
                            // the button's value.
                            if (recommendation.getButtonList().get(0).getAction().equalsIgnoreCase("weblink")) {
                                NikiChatBaseActivity.reconnectOnStart = false;
                                dispatchAction(recommendation.getButtonList().get(0).getAction(), null, recommendation.getButtonList().get(0).getMeta());
                            } else {
                                dispatchAction(recommendation.getButtonList().get(0).getAction(), recommendation.getButtonList().get(0).getValue(), recommendation.getButtonList().get(0).getMeta());
                            }
                            // The logged text is the button's label, which was set from that same
                            // button's value above.
                            Analytics.trackButtonTap(context, actionButton1.getText().toString());
                            onMessageSeen(recommendation.getMessageId());
                        } else {
                            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            // Same flow as the first button, for index 1.
            actionButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                    if (NikiChatBaseActivity.connectionTextHidden) {
                        if (recommendation.getButtonList().get(1).getAction().equalsIgnoreCase("weblink")) {
                            NikiChatBaseActivity.reconnectOnStart = false;
                            dispatchAction(recommendation.getButtonList().get(1).getAction(), null, recommendation.getButtonList().get(1).getMeta());
                        } else {
                            dispatchAction(recommendation.getButtonList().get(1).getAction(), recommendation.getButtonList().get(1).getValue(), recommendation.getButtonList().get(1).getMeta());
                        }
                        Analytics.trackButtonTap(context, actionButton2.getText().toString());
                        onMessageSeen(recommendation.getMessageId());
                    }else {
                        Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                }
            });
            // Same flow again, for index 2, which only a list of three or more buttons fills.
            actionButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (NikiChatBaseActivity.connectionTextHidden) {
                            if (recommendation.getButtonList().get(2).getAction().equalsIgnoreCase("weblink")) {
                                NikiChatBaseActivity.reconnectOnStart = false;
                                dispatchAction(recommendation.getButtonList().get(2).getAction(), null, recommendation.getButtonList().get(2).getMeta());
                            } else {
                                dispatchAction(recommendation.getButtonList().get(2).getAction(), recommendation.getButtonList().get(2).getValue(), recommendation.getButtonList().get(2).getMeta());
                            }
                            Analytics.trackButtonTap(context, actionButton3.getText().toString());
                            onMessageSeen(recommendation.getMessageId());
                        } else {
                            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
        // Returning the view itself as the key is what lets isViewFromObject compare by identity.
        container.addView(itemView);
        return itemView;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the template's root to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }
    /**
     * The one route from all three buttons to the listener; it logs the value, which is null for
     * weblink taps, before forwarding it.
     */
    private void dispatchAction(String action, String value, String meta) {
        Logger.debug("Hiiii calling API",value);
        listener.onAction(action,value,meta);
    }
    private void onMessageSeen(String messageId) {

    }
    // Receives the action of a tapped recommendation button
    public interface ActionListener {
        /**
         * meta is passed unchanged; value is null for weblink taps from this adapter and is the
         * button's value otherwise.
         */
        void onAction(String action, String value, String meta);
    }

}
