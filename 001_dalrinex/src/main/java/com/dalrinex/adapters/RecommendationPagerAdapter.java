/*
 * Builds the pages of a horizontal card carousel, one page per Recommendation, each inflated fresh
 * from template_media. Optional fields such as the fulfiller line, price, title, favourite and
 * decisive-info rows, offer saving and video button are hidden when the model lacks them. Up to
 * three action buttons are shown according to the size of the button list. Every button tap,
 * including the video button, goes through dispatchAction to the ActionListener as an action, a
 * label and a meta string. That listener must be set before any tap.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.dalrinex.SdkInstance;
import com.dalrinex.R;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.models.Recommendation;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.HtmlTagHandler;
import com.dalrinex.widgets.CustomImageView;
import com.dalrinex.widgets.FontSpan;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecommendationPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Held by reference; a null list yields zero pages, and PagerAdapter needs
     * notifyDataSetChanged after the list changes for the pager to notice.
     */
    private List<Recommendation> recommendations;
    private ActionListener listener;
    LayoutInflater inflater;

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public RecommendationPagerAdapter(Context context, List<Recommendation> recommendations) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recommendations = recommendations;
    }

    /**
     * With two or more cards each page takes 85% of the pager width, so part of the next card
     * shows beside the current one; a single card fills the full width.
     */
    @Override
    public float getPageWidth(int position) {
        if (recommendations != null && recommendations.size() > 1)
            return (0.85f);
        else return 1;
    }

    @Override
    public int getCount() {
        return recommendations != null ? recommendations.size() : 0;
    }

    /**
     * instantiateItem returns the page view itself as the key object, so an identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    /**
     * PagerAdapter does not recycle pages, so each call inflates a new page; it must also add the
     * page to the container itself before returning it.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.template_media, container, false);

        NikiCustomTextView tvPrice = (NikiCustomTextView) itemView.findViewById(R.id.tvRecPrice);
        NikiCustomTextView tvRecTitle = (NikiCustomTextView) itemView.findViewById(R.id.tvRecTitle);
        final NikiCustomTextView recSubTitle = (NikiCustomTextView) itemView.findViewById(R.id.tvRecSubTitle);
        LinearLayout mediaDecisiveInfoLayout = (LinearLayout) itemView.findViewById(R.id.mediaDecisiveInfoLayout);
        NikiCustomTextView decisiveInfo = (NikiCustomTextView) itemView.findViewById(R.id.decisiveInfo);
        com.android.volley.toolbox.NetworkImageView decisiveIcon = (com.android.volley.toolbox.NetworkImageView) itemView.findViewById(R.id.decisiveIcon);
        final NikiCustomTextView actionButton1 = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton1);
        final NikiCustomTextView actionButton2 = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton2);
        final NikiCustomTextView actionButton3 = (NikiCustomTextView) itemView.findViewById(R.id.recommendationActionButton3);
        final LinearLayout recButtonsLayout = (LinearLayout) itemView.findViewById(R.id.recButtonsLayout);
        final View recommendationButtonDivider = (View) itemView.findViewById(R.id.recommendationButtonDivider);
        final View recommendationButtonDivider1 = (View) itemView.findViewById(R.id.recommendationButtonDivider1);
        CustomImageView mediaCardsBackgroundImage = (CustomImageView) itemView.findViewById(R.id.mediaCardsBackgroundImage);
        NikiCustomTextView tvOfferSaving = (NikiCustomTextView) itemView.findViewById(R.id.tvOfferSaving);
        ImageView playVideoCardsBtn = (ImageView) itemView.findViewById(R.id.playVideoCardsBtn);
        LinearLayout favLayout = (LinearLayout) itemView.findViewById(R.id.favLayout);
        NikiCustomTextView favouriteInfo = (NikiCustomTextView) itemView.findViewById(R.id.favouriteInfo);
        com.android.volley.toolbox.NetworkImageView favoriteIcon = (com.android.volley.toolbox.NetworkImageView) itemView.findViewById(R.id.favoriteIcon);
        final NikiCustomTextView poweredBy = (NikiCustomTextView) itemView.findViewById(R.id.poweredBy);
        // A null recommendation still gets the inflated template added, with whatever content the
        // layout defines.
        final Recommendation recommendation = recommendations.get(position);
        if (recommendation != null) {
            // getPoweredBy is only the presence check; the text is built from getPoweredByMerchant
            // and getPoweredByColor. For merchant "Shop" the text is "Fulfilled by Shop" (17
            // chars), and both spans cover indices 13 to 17, so only the merchant name is coloured
            // and restyled.
            if (recommendation.getPoweredBy() != null) {
                try {
                    final Typeface tfNik = Typeface.createFromAsset(context.getAssets(),
                            "fonts/GothamRoundedMedium.ttf");
                    String merchantTxt = "Fulfilled by ";
                    String fulTxt = merchantTxt + recommendation.getPoweredByMerchant();
                    Spannable serviceSpan = new SpannableString(fulTxt);
                    int spanStart = merchantTxt.length();
                    int spanEnd = fulTxt.length();
                    // Color.parseColor throws on a null or malformed colour string; the catch then
                    // skips setText and setVisibility, so the line keeps what the layout gives it.
                    serviceSpan.setSpan(new ForegroundColorSpan(Color.parseColor(recommendation.getPoweredByColor())), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    serviceSpan.setSpan(new FontSpan("", tfNik, 11), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    poweredBy.setText(serviceSpan);
                    poweredBy.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                poweredBy.setVisibility(View.GONE);
            }
            // Price is made INVISIBLE rather than GONE, so its space in the layout is kept when
            // there is no tariff; HtmlTagHandler receives any tags Html.fromHtml cannot handle by
            // itself.
            if (recommendation.getTariff() != null) {
                tvPrice.setText(Html.fromHtml(recommendation.getTariff(), null, new HtmlTagHandler()));
                tvPrice.setVisibility(View.VISIBLE);
            } else {
                tvPrice.setVisibility(View.INVISIBLE);
            }
            if (recommendation.getHeader() != null) {
                tvRecTitle.setVisibility(View.VISIBLE);
                // On API 24 and above, FROM_HTML_OPTION_USE_CSS_COLORS makes colour names in the
                // markup use CSS colour values; older versions fall back to the single-argument
                // fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvRecTitle.setText(Html.fromHtml(recommendation.getHeader(), Html.FROM_HTML_OPTION_USE_CSS_COLORS));
                } else {
                    tvRecTitle.setText(Html.fromHtml(recommendation.getHeader()));
                }
            } else {
                tvRecTitle.setVisibility(View.GONE);
            }

            // Only the first entry of the favourite list is shown: its text as HTML, and its icon
            // loaded through the image loader from SdkInstance.
            if (recommendation.getFavouriteList() != null && recommendation.getFavouriteList().size() > 0) {
                favLayout.setVisibility(View.VISIBLE);
                favouriteInfo.setText(Html.fromHtml(recommendation.getFavouriteList().get(0).getText()));
                favoriteIcon.setImageUrl(recommendation.getFavouriteList().get(0).getIcon(), SdkInstance.getInstance(context).getImageLoader(context));
            } else {
                favLayout.setVisibility(View.GONE);
            }


            // The play button appears only when the card has a video and the YouTube Android
            // Player API service reports SUCCESS on this device.
            if (recommendation.getVideo() != null) {
                if (isPlayerAvailable()) {
                    playVideoCardsBtn.setVisibility(View.VISIBLE);
                } else {
                    playVideoCardsBtn.setVisibility(View.GONE);
                }

            } else {
                playVideoCardsBtn.setVisibility(View.GONE);
            }

            // The handler is bound whatever the button's visibility; a tap sends action videoPlay
            // with a null label and the extracted video id as meta.
            playVideoCardsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String videoId = extractVideoId(recommendation.getVideo());
                    dispatchAction("videoPlay", null, videoId);
                }
            });
            // The model's title fills the subtitle view, while its header fills the title view
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recSubTitle.setText(Html.fromHtml(recommendation.getTitle(), Html.FROM_HTML_OPTION_USE_CSS_COLORS));
            } else {
                recSubTitle.setText(Html.fromHtml(recommendation.getTitle()));
            }
            mediaCardsBackgroundImage.setDefaultImageResId(R.drawable.default_niki_image);

            if (recommendation.getImageUrl() != null) {
                mediaCardsBackgroundImage.setImageUrl(recommendation.getImageUrl(), SdkInstance.getInstance(context).getImageLoader(context));
            }

            if (recommendation.getOfferSaving() != null) {
                tvOfferSaving.setText(Html.fromHtml(recommendation.getOfferSaving()));
                tvOfferSaving.setVisibility(View.VISIBLE);
            } else {
                tvOfferSaving.setVisibility(View.GONE);

            }

            // Same pattern as the favourites: only the first decisive-info entry is shown, and the
            // whole row is GONE when the list is null or empty.
            if (recommendation.getDecisiveInfoList() != null && recommendation.getDecisiveInfoList().size() > 0) {
                mediaDecisiveInfoLayout.setVisibility(View.VISIBLE);
                decisiveInfo.setText(Html.fromHtml(recommendation.getDecisiveInfoList().get(0).getText()));
                decisiveIcon.setImageUrl(recommendation.getDecisiveInfoList().get(0).getIcon(), SdkInstance.getInstance(context).getImageLoader(context));
            } else {
                mediaDecisiveInfoLayout.setVisibility(View.GONE);
            }

            ///buttons

            if (recommendation.getButtonList() != null && recommendation.getButtonList().size() > 0) {
                // Layout follows the list size: one entry shows only button 1, two show buttons 1
                // and 2 with the first divider, and three or more show all three buttons with both
                // dividers, ignoring extra entries. An entry marked expired disables its button.
                recButtonsLayout.setVisibility(View.VISIBLE);
                if (recommendation.getButtonList().size() == 1) {

                    if (recommendation.getButtonList().get(0).getIsExpired()) {
                        actionButton1.setEnabled(false);
                    } else {
                        actionButton1.setEnabled(true);
                    }

                    actionButton1.setVisibility(View.VISIBLE);
                    actionButton2.setVisibility(View.GONE);
                    actionButton3.setVisibility(View.GONE);
                    recommendationButtonDivider.setVisibility(View.GONE);
                    recommendationButtonDivider1.setVisibility(View.GONE);
                    actionButton1.setText(recommendation.getButtonList().get(0).getValue());
                } else if (recommendation.getButtonList().size() == 2) {
                    actionButton1.setVisibility(View.VISIBLE);
                    actionButton2.setVisibility(View.VISIBLE);
                    actionButton3.setVisibility(View.GONE);
                    recommendationButtonDivider.setVisibility(View.VISIBLE);
                    recommendationButtonDivider1.setVisibility(View.GONE);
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
                    recommendationButtonDivider.setVisibility(View.VISIBLE);
                    recommendationButtonDivider1.setVisibility(View.VISIBLE);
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
            } else {
                recButtonsLayout.setVisibility(View.GONE);
            }

            // Each handler reads its entry from getButtonList by a fixed index at tap time; any
            // exception is caught and printed, and the tap is then not tracked either.
            actionButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // weblink is matched ignoring case. Example: action "WebLink" dispatches
                        // onAction("WebLink", null, meta) after clearing reconnectOnStart, while
                        // action "reply" with value "Yes" dispatches onAction("reply", "Yes",
                        // meta).
                        if (recommendation.getButtonList().get(0).getAction().equalsIgnoreCase("weblink")) {
                            NikiChatBaseActivity.reconnectOnStart = false;
                            dispatchAction(recommendation.getButtonList().get(0).getAction(), null, recommendation.getButtonList().get(0).getMeta());
                        } else {
                            dispatchAction(recommendation.getButtonList().get(0).getAction(), recommendation.getButtonList().get(0).getValue(), recommendation.getButtonList().get(0).getMeta());
                        }
                        // Analytics records the button's displayed text, which binding set to the
                        // entry's value.
                        Analytics.trackButtonTap(context, actionButton1.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            // Same handling as button 1, applied to the second entry of the button list.
            actionButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (recommendation.getButtonList().get(1).getAction().equalsIgnoreCase("weblink")) {
                            NikiChatBaseActivity.reconnectOnStart = false;
                            dispatchAction(recommendation.getButtonList().get(1).getAction(), null, recommendation.getButtonList().get(1).getMeta());
                        } else {
                            dispatchAction(recommendation.getButtonList().get(1).getAction(), recommendation.getButtonList().get(1).getValue(), recommendation.getButtonList().get(1).getMeta());
                        }
                        Analytics.trackButtonTap(context, actionButton2.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Same handling as button 1, applied to the third entry; entries beyond the third are
            // never reachable.
            actionButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (recommendation.getButtonList().get(2).getAction().equalsIgnoreCase("weblink")) {
                            NikiChatBaseActivity.reconnectOnStart = false;
                            dispatchAction(recommendation.getButtonList().get(2).getAction(), null, recommendation.getButtonList().get(2).getMeta());
                        } else {
                            dispatchAction(recommendation.getButtonList().get(2).getAction(), recommendation.getButtonList().get(2).getValue(), recommendation.getButtonList().get(2).getMeta());

                        }
                        Analytics.trackButtonTap(context, actionButton3.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Casts the page to RelativeLayout, so the root of template_media must be a RelativeLayout
        // or removal throws ClassCastException.
        container.removeView((RelativeLayout) object);
    }

    /**
     * The single route from every tap to the listener; the listener is called without a null
     * check, so setListener must run before any button is tapped.
     */
    private void dispatchAction(String action, String label, String meta) {
        listener.onAction(action, label, meta);
    }

    // Returns the id part of a video link, or the link itself when no id is found
    public String extractVideoId(String videoUrl) {
        // The lookbehind requires the id to follow watch?v=, /videos/ or embed/, and the match
        // stops at the first #, & or ?. Example: a link ending in watch?v=abc123&t=5 gives abc123.
        // A null videoUrl makes matcher throw.
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(videoUrl);
        if (matcher.find()) {
            return matcher.group();
        }
        return videoUrl;
    }

    /**
     * Any result from the YouTube service check other than SUCCESS counts as unavailable, which
     * hides the play button.
     */
    private boolean isPlayerAvailable() {
        if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context).equals(YouTubeInitializationResult.SUCCESS)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives every card tap as action, label and meta; the label is null for weblink and
     * videoPlay actions.
     */
    public interface ActionListener {
        void onAction(String action, String label, String meta);
    }
}
