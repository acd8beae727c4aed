/*
 * Binds a list of chat messages to list rows and picks one of several row layouts from each
 * message's integer type. Type 0 is a text bubble with an optional cart, map preview and button
 * grid, and -1 is a typing row. Type 2 is a listicle grid with a show-more toggle, 4 is a
 * multi-select grid, and 8 is a row of quick-reply chips. Types 1, 3, 5, 6 and 7 are pager
 * carousels. Taps from child adapters, grids and chips all reach handleAction, which opens an
 * intent itself, posts to a URL in the background, builds cart JSON, or hands off to the host's
 * ActionListener. The listener, inflater and image loader are static fields shared by all
 * instances, and two adapter-wide cart counts are refreshed when a cart row binds or a plus/minus
 * button is tapped, then read when an updatecart action arrives.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiPromoCodesActivity;
import com.dalrinex.activities.NikiWebActivity;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.models.Message;
import com.dalrinex.models.QuickReply;
import com.dalrinex.models.Recommendation;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Logger;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the nested grid and pager adapters so their taps come back
 * here; each callback ends in handleAction or goes straight to the host listener's onTap.
 */
public class MessageAdapter extends BaseAdapter implements ButtonListAdapter.ButtonListener,
        ListicleAdapter.ListicleListener, RecommendationPagerAdapter.ActionListener,
        RecommendationAdapter.ActionListener, TimeSlotPagerAdapter.ActionListener {

    /**
     * Used to inflate layouts, load fonts, convert dp to pixels and start activities for the whole
     * lifetime of the adapter.
     */
    private Context context;
    /**
     * Created once in the constructor and then changed in place; list position equals row
     * position, and the last element is the bottom of the chat, which addMessage and
     * removeTypingIndicator inspect.
     */
    private List<com.dalrinex.models.Message> messages;

    /**
     * Static, so every adapter instance calls whichever listener was set last; calls on it carry
     * no null check, so it must be set before any row action, cart update or multi-select submit
     * runs.
     */
    private static ActionListener actionListener;
    /**
     * Reassigned by every constructor call, so all instances share the inflater from the most
     * recent construction.
     */
    private static LayoutInflater inflater = null;
    /**
     * Like the inflater, overwritten per construction and shared; the map preview in text rows
     * loads through it.
     */
    private static ImageLoader imageLoader;
    /**
     * Static map request prefix: the configured endpoint or the default host, then a fixed zoom of
     * 15 and a 600x150 image, ending in center= so getView can append "lat,lng"; latitude 12.9 and
     * longitude 77.6 give a request ending center=12.9,77.6.
     */
    private final String MAPS_STATIC_URL = (NikiConfig.MAPS_BASE_URL_ENDPOINT != null ? NikiConfig.MAPS_BASE_URL_ENDPOINT : "http://maps.google.com/") + "maps/api/staticmap?zoom=15&size=600x150&sensor=false&center=";

    /**
     * Writes the static field, so the listener takes effect for every instance of this adapter,
     * not only the receiver.
     */
    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Starts with an empty list; messages arrive through addMessage, appendMessage or setMessages,
     * each of which refreshes the list.
     */
    public MessageAdapter(Context context) {
        this.messages = new ArrayList<>();
        this.context = context;
        imageLoader = SdkInstance.getInstance(context).getImageLoader(context);
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public Object getItem(int i) {
        // Same lookup as getMessageAt, so an out-of-range index throws IndexOutOfBoundsException
        // from the backing list.
        return getMessageAt(i);
    }

    @Override
    public int getItemViewType(int position) {
        // The row type is the message's own type value, unboxed from an Integer; getView switches
        // on the same value and renders -1 through 8.
        return messages.get(position).getMessageType();
    }

    @Override
    public int getViewTypeCount() {
        // Tells the list how many recycling pools to keep, so a convertView handed to getView
        // always comes from a row of the same type.
        return 9;
    }

    @Override
    public int getCount() {
        // The list is never set to null by the shown code, so this returns the list size in
        // practice.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; rows are told apart by position only.
        return 0;
    }

    /**
     * Appends one message after stripping transient rows from the bottom; with [text, typing(-1),
     * chips(8)] the chips go first and then the typing row, leaving [text, new message].
     */
    public void addMessage(com.dalrinex.models.Message message) {

        // The cleanup only runs with two or more messages, so a list of a single typing or
        // quick-reply row keeps it when the next message arrives.
        if (messages != null && messages.size() > 1) {
            // drop a trailing quick reply row, then a trailing typing indicator
            if (messages.get(getCount() - 1).getMessageType().intValue() == 8) {
                messages.remove(getCount() - 1);

            }
            // Checked against the new last element, so this catches a typing row that sat just
            // above the removed quick-reply row as well as one that was already last.
            if (messages.get(getCount() - 1).getMessageType().intValue() == -1) {
                messages.remove(getCount() - 1);
            }

        }

        messages.add(message);
        // Triggers getView for visible rows, which also plays the pop-in animation on the new last
        // row if its flag is set.
        notifyDataSetChanged();
    }

    /**
     * Copies the given messages into the existing list instead of keeping the caller's list, so
     * later edits to the caller's list do not reach the adapter; no typing or quick-reply rows are
     * stripped here.
     */
    public void setMessages(List<com.dalrinex.models.Message> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }


    /**
     * Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
     */
    public com.dalrinex.models.Message getMessageAt(int position) {
        return messages.get(position);
    }


    /**
     * Only type 0 reuses convertView through a holder; every other type inflates a fresh layout on
     * each call, then the last row gets a one-time pop animation.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Keeps the incoming convertView so the type-0 branch can decide between building and
        // reusing a holder, since view itself is reassigned by the inflations below.
        final View vi = view;
        final com.dalrinex.models.Message message = messages.get(position);
        int messageType = getItemViewType(position);

        switch (messageType) {
            case -1:
                // The typing row binds no data; its layout alone is the indicator.
                view = inflater.inflate(R.layout.chat_typing_view, viewGroup, false);
                break;
            case 0:

                // The holder caches child lookups on the row's tag so recycled text rows skip
                // findViewById; this relies on the type pools, which only pass type-0 views back
                // into this branch.
                final ViewHolder holder;
                if (vi == null) {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.niki_item_chat, viewGroup, false);
                    holder.incomingText = (NikiCustomTextView) view.findViewById(R.id.incomingMessage);
                    holder.outgoingText = (NikiCustomTextView) view.findViewById(R.id.outGoingMessage);
                    holder.incomingLayout = (RelativeLayout) view.findViewById(R.id.incominMessageLayout);
                    holder.outgoingLayout = (RelativeLayout) view.findViewById(R.id.outGoingMsgLayout);
                    holder.buttonsLayout = (LinearLayout) view.findViewById(R.id.buttonsLayout);
                    holder.chatPreviewImage = (NetworkImageView) view.findViewById(R.id.chatPreviewImage);
                    holder.imagePreviewLayout = (RelativeLayout) view.findViewById(R.id.imagePreviewLayout);
                    holder.cartLayout = (LinearLayout) view.findViewById(R.id.cartTempleteLayout);
                    holder.minusVegButton = (ImageView) view.findViewById(R.id.minusVegItems);
                    holder.minusNonVegButton = (ImageView) view.findViewById(R.id.minusNonVegItems);
                    holder.plusVegButton = (ImageView) view.findViewById(R.id.plusVEgItems);
                    holder.plusNonVegButton = (ImageView) view.findViewById(R.id.plusNonVegItems);
                    holder.vegCount = (NikiCustomTextView) view.findViewById(R.id.vegItemCount);
                    holder.nonVegCount = (NikiCustomTextView) view.findViewById(R.id.nonVEgItemCount);
                    holder.listiclesGrid = (GridView) view.findViewById(R.id.listiclesButtonGridView);
                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) view.getTag();
                }

                if (message != null) {

                    // Reused below for the number of grid rows rather than the raw button count.
                    int buttonSize = 0;

                    // The cart holds a veg and a non-veg item; the one whose name contains "Veggie" is the veg one
                    if (message.getItemList() != null && message.getItemList().size() > 0) {
                        holder.cartLayout.setVisibility(View.VISIBLE);

                        // With one item, its quantity goes to whichever label its name selects and
                        // the other label reads 0; an item named with the marker and quantity "3"
                        // shows veg 3, non-veg 0.
                        if (message.getItemList().size() == 1) {
                            if (message.getItemList().get(0).getName().contains("Veggie")) {
                                holder.vegCount.setText(message.getItemList().get(0).getQuantity());
                                holder.nonVegCount.setText("0");
                            } else {
                                holder.nonVegCount.setText(message.getItemList().get(0).getQuantity());
                                holder.vegCount.setText("0");
                            }
                        } else if (message.getItemList().size() == 2) {
                            // With two items, the marker on item 0 decides the order: [chicken
                            // "2", veggie "1"] does not match at index 0, so veg shows 1 from item
                            // 1 and non-veg shows 2 from item 0.
                            if (message.getItemList().get(0).getName().contains("Veggie")) {
                                holder.vegCount.setText(message.getItemList().get(0).getQuantity());
                                holder.nonVegCount.setText(message.getItemList().get(1).getQuantity());
                            } else {
                                holder.vegCount.setText(message.getItemList().get(1).getQuantity());
                                holder.nonVegCount.setText(message.getItemList().get(0).getQuantity());
                            }
                        }
                        // The adapter-wide counts are read back from the labels just set, so the
                        // most recently bound cart row decides what an updatecart action sends; a
                        // quantity that is not a numeric string makes parseInt throw
                        // NumberFormatException here.
                        selectedVegCount = Integer.parseInt(holder.vegCount.getText().toString().trim());
                        selectedNonVegCount = Integer.parseInt(holder.nonVegCount.getText().toString().trim());
                    } else {
                        holder.cartLayout.setVisibility(View.GONE);
                    }

                    // The preview needs both coordinates; with either one null the whole preview
                    // block is hidden.
                    if (message.getLatitude() != null && message.getLongitude() != null) {
                        holder.chatPreviewImage.setImageUrl(MAPS_STATIC_URL + message.getLatitude() + "," + message.getLongitude(), imageLoader);
                        holder.imagePreviewLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.imagePreviewLayout.setVisibility(View.GONE);
                    }


                    // Type 0 fills the incoming bubble and type 1 the outgoing one; empty or null
                    // text hides both bubbles, leaving only the cart, map or buttons visible for
                    // that row.
                    if (message.getType() == 0) {
                        if (message.getMessage() == null || message.getMessage().isEmpty()) {
                            holder.incomingLayout.setVisibility(View.GONE);
                            holder.outgoingLayout.setVisibility(View.GONE);
                        } else {
                            holder.incomingText.setText(Html.fromHtml(message.getMessage()));
                            holder.incomingLayout.setVisibility(View.VISIBLE);
                            holder.outgoingLayout.setVisibility(View.GONE);
                        }
                    } else if (message.getType() == 1) {
                        if (message.getMessage() == null || message.getMessage().isEmpty()) {
                            holder.incomingLayout.setVisibility(View.GONE);
                            holder.outgoingLayout.setVisibility(View.GONE);
                        } else {
                            holder.outgoingText.setText(Html.fromHtml(message.getMessage()));
                            holder.incomingLayout.setVisibility(View.GONE);
                            holder.outgoingLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // Long press copies the displayed text; returning true consumes the event so
                    // no click handling follows.
                    holder.outgoingText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            AppUtils.copyToClipboard(context, holder.outgoingText.getText().toString());
                            return true;
                        }
                    });

                    holder.incomingText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            AppUtils.copyToClipboard(context, holder.incomingText.getText().toString());
                            return true;
                        }
                    });

                    // Finds the veg entry the same way the bind step does: item 0 if its name
                    // contains the marker, otherwise item 1 when present. Its quantity string is
                    // parsed, incremented and stored back as a string, so item 0 at "2" becomes
                    // "3".
                    holder.plusVegButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (message.getItemList().get(0).getName().contains("Veggie")) {
                                message.getItemList().get(0).setQuantity((Integer.parseInt(message.getItemList().get(0).getQuantity()) + 1) + "");
                            } else if (message.getItemList().size() > 1) {
                                message.getItemList().get(1).setQuantity((Integer.parseInt(message.getItemList().get(1).getQuantity()) + 1) + "");
                            }
                            // The label is incremented from its own text, separately from the
                            // model, and then both adapter-wide counts are refreshed from the two
                            // labels.
                            holder.vegCount.setText((Integer.parseInt(holder.vegCount.getText().toString().trim()) + 1) + "");
                            selectedVegCount = Integer.parseInt(holder.vegCount.getText().toString().trim());
                            selectedNonVegCount = Integer.parseInt(holder.nonVegCount.getText().toString().trim());
                        }
                    });

                    // Mirror of the veg handler: when item 0 holds the marker, the non-veg entry
                    // is item 1 if it exists, otherwise item 0 itself is the non-veg entry.
                    holder.plusNonVegButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (message.getItemList().get(0).getName().contains("Veggie")) {
                                if (message.getItemList().size() > 1) {
                                    message.getItemList().get(1).setQuantity((Integer.parseInt(message.getItemList().get(1).getQuantity()) + 1) + "");
                                }
                            } else {
                                message.getItemList().get(0).setQuantity((Integer.parseInt(message.getItemList().get(0).getQuantity()) + 1) + "");
                            }
                            holder.nonVegCount.setText((Integer.parseInt(holder.nonVegCount.getText().toString().trim()) + 1) + "");
                            selectedVegCount = Integer.parseInt(holder.vegCount.getText().toString().trim());
                            selectedNonVegCount = Integer.parseInt(holder.nonVegCount.getText().toString().trim());
                        }
                    });

                    // The label value gates the change, so the count shown never drops below zero;
                    // both the model and the label decrement only inside this guard.
                    holder.minusVegButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int vegCount = Integer.parseInt(holder.vegCount.getText().toString().trim());

                            if (vegCount > 0) {
                                if (message.getItemList().get(0).getName().contains("Veggie")) {
                                    message.getItemList().get(0).setQuantity((Integer.parseInt(message.getItemList().get(0).getQuantity()) - 1) + "");
                                } else if (message.getItemList().size() > 1) {
                                    message.getItemList().get(1).setQuantity((Integer.parseInt(message.getItemList().get(1).getQuantity()) - 1) + "");
                                }
                                holder.vegCount.setText((vegCount - 1) + "");
                                selectedVegCount = Integer.parseInt(holder.vegCount.getText().toString().trim());
                                selectedNonVegCount = Integer.parseInt(holder.nonVegCount.getText().toString().trim());
                            }
                        }
                    });

                    // Same guard and item lookup as the veg minus handler, applied to the non-veg
                    // label and entry.
                    holder.minusNonVegButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int nonVegCount = Integer.parseInt(holder.nonVegCount.getText().toString().trim());

                            if (nonVegCount > 0) {
                                if (message.getItemList().get(0).getName().contains("Veggie")) {
                                    if (message.getItemList().size() > 1) {
                                        message.getItemList().get(1).setQuantity((Integer.parseInt(message.getItemList().get(1).getQuantity()) - 1) + "");
                                    }
                                } else {
                                    message.getItemList().get(0).setQuantity((Integer.parseInt(message.getItemList().get(0).getQuantity()) - 1) + "");
                                }
                                holder.nonVegCount.setText((nonVegCount - 1) + "");
                                selectedVegCount = Integer.parseInt(holder.vegCount.getText().toString().trim());
                                selectedNonVegCount = Integer.parseInt(holder.nonVegCount.getText().toString().trim());
                            }
                        }
                    });


                    // Grid height is set explicitly from the row count so the whole grid shows at
                    // full height inside the chat row.
                    if (message.getButtonList() != null && message.getButtonList().size() > 0) {
                        int gridHeight;

                        holder.buttonsLayout.setVisibility(View.VISIBLE);
                        buttonSize = message.getButtonList().size();

                        // Grid height in dp: 38 per row plus a 1 dp gap between rows
                        if (message.getButtonList().size() == 1) {
                            // A single button always takes one full-width column, so the height is
                            // 1*38 + 1 - 1 = 38 dp.
                            holder.listiclesGrid.setNumColumns(1);
                            buttonSize = 1;
                            gridHeight = buttonSize * 38 + buttonSize - 1;
                            ViewGroup.LayoutParams params = holder.listiclesGrid.getLayoutParams();
                            params.height = dpToPx(gridHeight, context);
                            holder.listiclesGrid.setLayoutParams(params);
                        } else if (message.getListicleSingleLine()) {
                            // Single-line mode puts one button per row: four buttons give 4*38 + 4
                            // - 1 = 155 dp.
                            holder.listiclesGrid.setNumColumns(1);

                            buttonSize = message.getButtonList().size();
                            gridHeight = buttonSize * 38 + buttonSize - 1;
                            ViewGroup.LayoutParams params = holder.listiclesGrid.getLayoutParams();
                            params.height = dpToPx(gridHeight, context);
                            holder.listiclesGrid.setLayoutParams(params);
                        } else {
                            holder.listiclesGrid.setNumColumns(2);
                            buttonSize = message.getButtonList().size();
                            // Integer halving plus the remainder rounds the row count up for two
                            // columns: five buttons give 2 + 1 = 3 rows, so 3*38 + 3 - 1 = 116 dp.
                            buttonSize = buttonSize / 2;
                            buttonSize += message.getButtonList().size() % 2;

                            gridHeight = buttonSize * 38 + buttonSize - 1;
                            ViewGroup.LayoutParams params = holder.listiclesGrid.getLayoutParams();
                            params.height = dpToPx(gridHeight, context);
                            holder.listiclesGrid.setLayoutParams(params);
                        }

                        // A new child adapter is built on every bind, with this adapter as its
                        // listener, so grid taps return through onButtonAction or onAction into
                        // handleAction.
                        ButtonListAdapter adapter = new ButtonListAdapter(context, message.getButtonList());
                        adapter.setListener(this);
                        holder.listiclesGrid.setAdapter(adapter);

                        holder.listiclesGrid.setVisibility(View.VISIBLE);
                    } else {
                        holder.listiclesGrid.setVisibility(View.GONE);
                        holder.buttonsLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case 1: {
                // Recommendation carousel; setPageMargin takes pixels, so pages sit 10 px apart
                // whatever the screen density.
                view = inflater.inflate(R.layout.niki_recommendations_viewpager, viewGroup, false);

                ViewPager recommendationPager = (ViewPager) view.findViewById(R.id.recommendationPager);
                recommendationPager.setPageMargin(10);
                RecommendationAdapter adapter = new RecommendationAdapter(context, message.getRecommendationList());
                adapter.setListener(this);
                recommendationPager.setAdapter(adapter);
                break;
            }
            case 2:
                // Listicle rows are freshly inflated each time, so the show-more state comes only
                // from the message's expanded flag, not from the view.
                view = inflater.inflate(R.layout.niki_listicle_template, viewGroup, false);
                final GridView listicleGridView = (GridView) view.findViewById(R.id.listiclesGridView);
                NikiCustomTextView titleTextView = (NikiCustomTextView) view.findViewById(R.id.listicleTitle);
                final Button showMoreButton = (Button) view.findViewById(R.id.listOptionShowMore);
                final View dividorView = (View) view.findViewById(R.id.dividerListicleMore);
                // The font is loaded from assets on every bind of this row.
                showMoreButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedMedium.ttf"));
                showMoreButton.setOnClickListener(new View.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(View view) {
                                // The host hears about the show-more tap first, with null text and
                                // URL, and the call goes straight to the listener rather than
                                // through handleAction.
                                actionListener.onAction("showMore", null, null);
                                // The flag lives on the message model, so every later bind of this
                                // row renders it expanded with the button hidden.
                                message.setListicleExpanded(true);
                                if (message.getListicles().size() > 0) {
                                    // The flag was set just above, so the expanded branches are
                                    // the ones reached from this click.
                                    if (message.isListicleExpanded()) {
                                        if (message.getListicleSingleLine()) {
                                            listicleGridView.setNumColumns(1);
                                            int rowCount = message.getListicles().size();
                                            int rowHeight = 38;
                                            // Rows of 38 dp each plus one 1 dp gap per row, minus
                                            // one: three listicles give 3 + 114 - 1 = 116 dp, the
                                            // same as 3*38 + 2.
                                            int gridHeight = rowCount + rowHeight * rowCount - 1;
                                            ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                                            params.height = dpToPx(gridHeight, context);
                                            listicleGridView.setLayoutParams(params);
                                            if (message.getTooltip() != null) {
                                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                                adapter.setListener(MessageAdapter.this);
                                                listicleGridView.setAdapter(adapter);
                                            } else {
                                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                                adapter.setListener(MessageAdapter.this);
                                                listicleGridView.setAdapter(adapter);
                                            }
                                        } else {
                                            int rowHeight = 38;
                                            int columnCount = 2;
                                            // Full two-column rows first, then 39 dp more for an
                                            // odd leftover: five listicles give 2 + 76 - 1 = 77
                                            // dp, then 77 + 39 = 116 dp, matching three rows.
                                            int gridHeight = message.getListicles().size() / columnCount + rowHeight * (message.getListicles().size() / columnCount) - 1;
                                            gridHeight += (rowHeight + 1) * (message.getListicles().size() % columnCount);
                                            ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                                            params.height = dpToPx(gridHeight, context);
                                            listicleGridView.setLayoutParams(params);
                                            if (message.getTooltip() != null) {
                                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                                adapter.setListener(MessageAdapter.this);
                                                listicleGridView.setAdapter(adapter);
                                            } else {
                                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                                adapter.setListener(MessageAdapter.this);
                                                listicleGridView.setAdapter(adapter);
                                            }
                                        }
                                    } else {
                                        if (message.getListicleSingleLine()) {
                                            listicleGridView.setNumColumns(1);
                                            int rowCount = message.getListicleCount();
                                            int rowHeight = 38;
                                            int gridHeight = rowCount + rowHeight * rowCount - 1;
                                            ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                                            params.height = dpToPx(gridHeight, context);
                                            listicleGridView.setLayoutParams(params);
                                            if (message.getTooltip() != null) {
                                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                                adapter.setListener(MessageAdapter.this);
                                                listicleGridView.setAdapter(adapter);
                                            } else {
                                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                                adapter.setListener(MessageAdapter.this);
                                                listicleGridView.setAdapter(adapter);
                                            }
                                        } else {
                                            int rowHeight = 38;
                                            int columnCount = 2;
                                            int gridHeight = message.getListicleCount() / columnCount + rowHeight * (message.getListicleCount() / columnCount) - 1;
                                            ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                                            params.height = dpToPx(gridHeight, context);
                                            listicleGridView.setLayoutParams(params);
                                            if (message.getTooltip() != null) {
                                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                                adapter.setListener(MessageAdapter.this);
                                                listicleGridView.setAdapter(adapter);
                                            } else {
                                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                                adapter.setListener(MessageAdapter.this);
                                                listicleGridView.setAdapter(adapter);
                                            }
                                        }
                                    }
                                }
                                // After expanding, the button and its divider are hidden; this row
                                // offers no path back to the collapsed state.
                                showMoreButton.setVisibility(View.GONE);
                                dividorView.setVisibility(View.GONE);
                            }
                                                                                    }
                );
                // The initial button visibility follows the same expanded flag the click handler
                // sets.
                if (message.isListicleExpanded()) {
                    showMoreButton.setVisibility(View.GONE);
                    dividorView.setVisibility(View.GONE);
                } else {
                    // Logs the total listicle count for debugging under a fixed tag.
                    Log.d("ListicleSize", message.getListicles().size()+"");
                    // Show-more appears only when more than two listicles lie beyond the collapsed
                    // count: listicleCount 4 with 7 listicles gives 4 < 5, so the button shows;
                    // with 6 listicles it is 4 < 4, false, so it stays hidden.
                    if (message.getListicleCount() < message.getListicles().size() - 2) {
                        Log.d("ListicleSize", message.getListicles().size()+"");
                        showMoreButton.setVisibility(View.VISIBLE);
                        dividorView.setVisibility(View.VISIBLE);
                    } else {
                        showMoreButton.setVisibility(View.GONE);
                        dividorView.setVisibility(View.GONE);
                    }
                }
                // Set only when the message has text; the title keeps the layout's default when it
                // is null.
                if (message.getMessage() != null) {
                    titleTextView.setText(Html.fromHtml(message.getMessage()));
                }
                // Repeats the click handler's sizing for the first bind, so an already expanded
                // message comes back at full height when it is rebuilt.
                if (message.getListicles().size() > 0) {
                    if (message.isListicleExpanded()) {
                        if (message.getListicleSingleLine()) {
                            listicleGridView.setNumColumns(1);
                            int rowCount = message.getListicles().size();
                            int rowHeight = 38;
                            int gridHeight = rowCount + rowHeight * rowCount - 1;
                            ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                            params.height = dpToPx(gridHeight, context);
                            listicleGridView.setLayoutParams(params);
                            if (message.getTooltip() != null) {
                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                adapter.setListener(this);
                                listicleGridView.setAdapter(adapter);
                            } else {
                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                adapter.setListener(this);
                                listicleGridView.setAdapter(adapter);
                            }
                        } else {
                            int rowHeight = 38;
                            int columnCount = 2;
                            int gridHeight = message.getListicles().size() / columnCount + rowHeight * (message.getListicles().size() / columnCount) - 1;
                            gridHeight += (rowHeight + 1) * (message.getListicles().size() % columnCount);
                            ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                            params.height = dpToPx(gridHeight, context);
                            listicleGridView.setLayoutParams(params);
                            if (message.getTooltip() != null) {
                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                adapter.setListener(this);
                                listicleGridView.setAdapter(adapter);
                            } else {
                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                adapter.setListener(this);
                                listicleGridView.setAdapter(adapter);
                            }
                        }
                    } else {
                        if (message.getListicleSingleLine()) {
                            listicleGridView.setNumColumns(1);
                            // The collapsed single-line height counts listicleCount rows, while
                            // the adapter still receives the full list; three collapsed rows give
                            // 3 + 114 - 1 = 116 dp.
                            int rowCount = message.getListicleCount();
                            int rowHeight = 38;
                            int gridHeight = rowCount + rowHeight * rowCount - 1;
                            ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                            params.height = dpToPx(gridHeight, context);
                            listicleGridView.setLayoutParams(params);
                            if (message.getTooltip() != null) {
                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                adapter.setListener(this);
                                listicleGridView.setAdapter(adapter);
                            } else {
                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                adapter.setListener(this);
                                listicleGridView.setAdapter(adapter);
                            }
                        } else {
                            int rowHeight = 38;
                            int columnCount = 2;
                            int gridHeight;
                            // The same condition as the show-more button: while the button is
                            // shown, the height covers listicleCount/2 full rows (count 4 with 7
                            // listicles gives 2 + 76 - 1 = 77 dp); otherwise it covers every
                            // listicle including an odd one (5 listicles give 77 + 39 = 116 dp).
                            if (message.getListicleCount() < message.getListicles().size() - 2) {
                                gridHeight = message.getListicleCount() / columnCount + rowHeight * (message.getListicleCount() / columnCount) - 1;
                            } else {
                                gridHeight = message.getListicles().size() / columnCount + rowHeight * (message.getListicles().size() / columnCount) - 1;
                                gridHeight += (rowHeight + 1) * (message.getListicles().size() % columnCount);
                            }
                            ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                            params.height = dpToPx(gridHeight, context);
                            listicleGridView.setLayoutParams(params);
                            if (message.getTooltip() != null) {
                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                adapter.setListener(this);
                                listicleGridView.setAdapter(adapter);
                            } else {
                                ListicleAdapter adapter = new ListicleAdapter(context, message.getListicles());
                                adapter.setListener(this);
                                listicleGridView.setAdapter(adapter);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Card-style carousel that shares the pager layout and 10 px page margin with the
                // other carousel types; only the page adapter differs.
                view = inflater.inflate(R.layout.niki_recommendations_viewpager, viewGroup, false);
                ViewPager recommCardPager = (ViewPager) view.findViewById(R.id.recommendationPager);
                recommCardPager.setPageMargin(10);
                RecommendationCardAdapter recommendationCardAdapter = new RecommendationCardAdapter(context, message.getRecommendationList());
                recommendationCardAdapter.setListener(this);
                recommCardPager.setAdapter(recommendationCardAdapter);
                break;
            case 4:
                // Multi-select grid with a submit control, inflated fresh on every bind like the
                // other non-text types.
                view = inflater.inflate(R.layout.niki_multiselect_template, viewGroup, false);

                final GridView multiSelectGrid;
                multiSelectGrid = (GridView) view.findViewById(R.id.multiselectGridView);
                NikiCustomTextView multiSelectTitle = (NikiCustomTextView) view.findViewById(R.id.multiSelectTitle);

                if (message.getMessage() != null) {
                    multiSelectTitle.setText(Html.fromHtml(message.getMessage()));
                }

                if (message.getMultiSelectList().size() > 0) {
                    int gridHeight;

                    // Two columns with the row count rounded up: three options give 1 + 1 = 2
                    // rows, so 2*38 + 2 - 1 = 77 dp; an empty option list keeps the layout's own
                    // height.
                    int rowCount = message.getMultiSelectList().size();
                    rowCount = rowCount / 2;
                    rowCount += message.getMultiSelectList().size() % 2;
                    gridHeight = rowCount * 38 + rowCount - 1;

                    ViewGroup.LayoutParams params = multiSelectGrid.getLayoutParams();
                    params.height = dpToPx(gridHeight, context);
                    multiSelectGrid.setLayoutParams(params);

                }

                final NikiCustomTextView multiSelectSubmit = (NikiCustomTextView) view.findViewById(R.id.multiselectSubmit);

                // The submit label and its enabled state come from the first button; a null or
                // empty button list throws inside this try, gets printed, and leaves the layout's
                // default text and state.
                try {
                    multiSelectSubmit.setText(message.getButtonList().get(0).getValue());
                    if (message.getButtonList().get(0).getIsExpired()) {
                        multiSelectSubmit.setEnabled(false);
                    } else {
                        multiSelectSubmit.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The grid adapter holds the selection state that the submit handler reads back
                // later.
                final MultiSelectAdapter multiSelectAdapter = new MultiSelectAdapter(context, message.getMultiSelectList());
                multiSelectGrid.setAdapter(multiSelectAdapter);

                multiSelectSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A non-blank selection string goes to the host's onRestApiCall; blank
                            // or null shows a toast instead, and any exception is printed without
                            // telling the user.
                            String selectedOptions = multiSelectAdapter.getSelectedOptions();
                            if (selectedOptions != null && !selectedOptions.trim().isEmpty()) {
                                actionListener.onRestApiCall(selectedOptions);
                            } else {
                                Toast.makeText(context, "Please select from options above", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case 5:
                // Banner carousel on the shared pager layout, wired to the same action callbacks
                // as the other pagers.
                view = inflater.inflate(R.layout.niki_recommendations_viewpager, viewGroup, false);
                ViewPager bannerPager = (ViewPager) view.findViewById(R.id.recommendationPager);
                bannerPager.setPageMargin(10);
                RecommendationBannerAdapter recommendationBannerAdapter = new RecommendationBannerAdapter(context, message.getRecommendationList());
                recommendationBannerAdapter.setListener(this);
                bannerPager.setAdapter(recommendationBannerAdapter);
                break;
            case 6:

                view = inflater.inflate(R.layout.niki_recommendations_viewpager, viewGroup, false);
                // Time-slot carousel; this adapter registers its listener through
                // setActionListener instead of setListener.
                ViewPager timeSlotPager = (ViewPager) view.findViewById(R.id.recommendationPager);
                timeSlotPager.setPageMargin(10);
                TimeSlotPagerAdapter timeSlotAdapter = new TimeSlotPagerAdapter(context, message.getRecommendationList());
                timeSlotAdapter.setActionListener(this);
                timeSlotPager.setAdapter(timeSlotAdapter);
                break;
            case 7:

                view = inflater.inflate(R.layout.niki_recommendations_viewpager, viewGroup, false);

                // Media carousel on the shared pager layout with the same 10 px page margin.
                ViewPager mediaPager = (ViewPager) view.findViewById(R.id.recommendationPager);
                mediaPager.setPageMargin(10);
                RecommendationPagerAdapter mediaAdapter = new RecommendationPagerAdapter(context, message.getRecommendationList());
                mediaAdapter.setListener(this);
                mediaPager.setAdapter(mediaAdapter);
                break;

            case 8:
                // Quick-reply chips are built in code, one TextView per reply, inside a horizontal
                // container from the layout.
                view = inflater.inflate(R.layout.quick_reply_container, viewGroup, false);
                final LinearLayout quickReplyContainer = (LinearLayout) view.findViewById(R.id.quickReplyContainer);
                // Clears any children the container layout brings before the chips are added.
                quickReplyContainer.removeAllViews();
                // One typeface load per bind, shared by every chip in the row.
                final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedBook.ttf");
                final List<QuickReply> quickReply = message.getQuickReply();
                for (int i = 0; i < quickReply.size(); i++) {
                    // A final copy of the loop index, so each click listener refers to its own
                    // reply.
                    final int replyIndex = i;
                    TextView chipview = new TextView(context);
                    chipview.setText(quickReply.get(i).getValue());
                    chipview.setTypeface(typeface);
                    chipview.setTextSize(12.0f);
                    chipview.setTextColor(Color.parseColor("#0096FF"));
                    // Horizontal padding is 20 dp and height 38 dp, the same row height used by
                    // the button grids.
                    chipview.setPadding(dpToPx(20, context), 0, dpToPx(20, context), 0);
                    chipview.setHeight(dpToPx(38, context));
                    LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so chips are 10 px apart regardless of density.
                    chipParams.setMargins(10, 10, 10, 10);
                    chipview.setLayoutParams(chipParams);
                    // A pill-shaped background: 33 dp corner radius, a 2 px blue stroke and a
                    // white fill.
                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(dpToPx(33, context));
                    shape.setStroke(2, Color.parseColor("#0096FF"));
                    shape.setColor(Color.parseColor("#FFFFFF"));
                    chipview.setBackground(shape);
                    chipview.setGravity(Gravity.CENTER_VERTICAL);
                    quickReplyContainer.addView(chipview);
                    chipview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reply's meta value fills handleAction's URL slot, so weblink,
                            // call, email and share replies take their target from meta.
                            handleAction(quickReply.get(replyIndex).getAction(), quickReply.get(replyIndex).getValue(),
                                    quickReply.get(replyIndex).getMeta());
                            // The chips are removed and the container hidden right after the tap;
                            // the quick-reply message itself stays in the list until addMessage
                            // drops a trailing one.
                            quickReplyContainer.removeAllViews();
                            quickReplyContainer.setVisibility(View.GONE);
                            notifyDataSetChanged();
                            // The tap is tracked with the chip's text after the action has been
                            // dispatched.
                            Analytics.trackButtonTap(context, quickReply.get(replyIndex).getValue());

                        }
                    });
                }
                break;
            default:
                break;

        }
        // Only the bottom row animates, and clearing the flag after the first run stops scrolling
        // or refreshes from replaying it.
        if (position == messages.size() - 1) {
            if (message.isAnimationEnabled()) {
                Animation popAnim = AnimationUtils.loadAnimation(context, R.anim.niki_item_bottom_up);
                view.startAnimation(popAnim);
                message.setAnimationEnabled(false);
            }
        }
        return view;
    }

    /**
     * Scales by the display density and truncates toward zero: at density 1.5, 38 dp gives 57 px
     * and 33 dp gives 49.5, cast to 49.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Marks every expirable button as expired, both on messages and on their recommendations, then
     * refreshes so rows rebind with the expired state (for example a disabled multi-select
     * submit).
     */
    public void expireButtons() {
        try {
            if (messages != null && messages.size() > 0) {

                for (com.dalrinex.models.Message message : messages) {
                    if (message.getButtonList() != null && message.getButtonList().size() > 0) {
                        for (int i = 0; i < message.getButtonList().size(); i++) {
                            if (message.getButtonList().get(i).getIsExpirable()) {
                                message.getButtonList().get(i).setIsExpired(true);
                            }
                        }
                    }

                    if (message.getRecommendationList() != null && message.getRecommendationList().size() > 0) {
                        for (int i = 0; i < message.getRecommendationList().size(); i++) {
                            Recommendation recommendation = message.getRecommendationList().get(i);
                            // Each recommendation's button list is walked without a null check;
                            // any exception stops the remaining walk and skips the refresh, since
                            // notifyDataSetChanged sits inside the same try.
                            for (int j = 0; j < recommendation.getButtonList().size(); j++) {
                                if (recommendation.getButtonList().get(j).getIsExpirable()) {
                                    recommendation.getButtonList().get(j).setIsExpired(true);
                                }
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter-wide cart counts written by cart binds and plus/minus taps; they hold the last
     * values seen across all cart rows, not per message.
     */
    private int selectedVegCount;
    private int selectedNonVegCount;

    /**
     * Builds {"items":[...]} with one entry per count above zero, each with a fixed item name and
     * the quantity as a string; veg 2 and non-veg 0 give one entry with quantity "2", and both
     * zero give an empty items array.
     */
    private void sendCartUpdate(int vegCount, int nonVegCount, String actionText) {

        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();

            if (vegCount > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries");
                jsonObject.put("quantity", String.valueOf(vegCount));

                array.put(jsonObject);
            }

            if (nonVegCount > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries");
                jsonObject.put("quantity", String.valueOf(nonVegCount));

                array.put(jsonObject);
            }

            object.put("items", array);

            String jsonResult = object.toString();
            Logger.debug("UpdatedCart ", jsonResult);
            // Hands the JSON string to the host together with the action text; when handleAction
            // is the caller, that text is always "Proceed".
            actionListener.onCartUpdate(actionText, jsonResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAction(String actionName, String actionText, String linkUrl) {
        handleAction(actionName, actionText, linkUrl);
    }

    @Override
    public void onButtonAction(String actionName, String actionText, String linkUrl) {
        handleAction(actionName, actionText, linkUrl);
    }

    @Override
    public void onOptionSelected(String actionText) {
        actionListener.onTap(actionText);
    }

    @Override
    public void onAction(String actionText) {
        actionListener.onTap(actionText);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call; a failure to
     * start the activity is printed and ignored.
     */
    private void dialNumber(String phoneNumber) {
        try {
            Uri p = Uri.parse("tel:" + phoneNumber);
            Intent dial = new Intent(Intent.ACTION_DIAL, p);
            context.startActivity(dial);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive dispatch on the action type, where the first match wins; actionType must be
     * non-null because it is the receiver of equalsIgnoreCase, and unknown types reach the host's
     * onAction with all three values.
     */
    private void handleAction(String actionType, String actionText, String actionUrl) {
        if (actionType.equalsIgnoreCase("weblink")) {
            // Clears the static flag on the chat base activity before the web screen opens.
            NikiChatBaseActivity.reconnectOnStart = false;
            context.startActivity(NikiWebActivity.newIntent(context, actionUrl));
        } else if (actionType.equalsIgnoreCase("tap")) {
            actionListener.onTap(actionText);
        } else if (actionType.equalsIgnoreCase("call")) {
            dialNumber(actionUrl);
        } else if (actionType.equalsIgnoreCase("pickLocation")) {
            actionListener.onPickLocation(actionText);
        } else if (actionType.equalsIgnoreCase("pickaddress")) {
            actionListener.onPickAddress();
        } else if (actionType.equalsIgnoreCase("authorizeOtp")) {
            actionListener.onAuthorizeOtp();
        } else if (actionType.equalsIgnoreCase("pickContact")) {
            actionListener.onPickContact();
        } else if (actionType.equalsIgnoreCase("email")) {
            sendEmail(actionUrl);
        } else if (actionType.equalsIgnoreCase("share")) {
            shareText(actionUrl);
        } else if (actionType.equalsIgnoreCase("promocode")) {
            Intent v = new Intent(context, NikiPromoCodesActivity.class);
            context.startActivity(v);
        } else if (actionType.equalsIgnoreCase("updatecart")) {
            // Ignores the incoming text and URL; the cart sent is whatever the adapter-wide counts
            // hold at this moment.
            sendCartUpdate(selectedVegCount, selectedNonVegCount, "Proceed");
        } else if (actionType.equalsIgnoreCase("restApiCall")) {
            // The action URL is the endpoint, posted from a background task.
            callRestApi(actionUrl);
        } else {
            actionListener.onAction(actionType, actionText, actionUrl);
        }

    }

    /**
     * Unlike addMessage, this appends without removing a trailing typing or quick-reply row.
     */
    public void appendMessage(Message message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * Removes the bottom row only when it is a typing row, and refreshes only when something was
     * removed.
     */
    public void removeTypingIndicator() {
        if (messages != null && messages.size() > 0) {
            if (messages.get(getCount() - 1).getMessageType().intValue() == -1) {
                messages.remove(getCount() - 1);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Cached child views of a text row, attached to the row with setTag so recycled rows skip
     * lookups.
     */
    static class ViewHolder {
        private NikiCustomTextView incomingText;
        private NikiCustomTextView outgoingText;
        private RelativeLayout incomingLayout;
        private RelativeLayout outgoingLayout;
        private LinearLayout buttonsLayout;
        private LinearLayout cartLayout;
        private GridView listiclesGrid;
        private NetworkImageView chatPreviewImage;
        private RelativeLayout imagePreviewLayout;
        private ImageView minusVegButton;
        private ImageView plusVegButton;
        private ImageView minusNonVegButton;
        private ImageView plusNonVegButton;
        private NikiCustomTextView vegCount;
        private NikiCustomTextView nonVegCount;
    }

    /**
     * Callbacks the host supplies for actions this adapter cannot complete by itself.
     */
    public interface ActionListener {

        void onTap(String actionText);

        void onPickLocation(String actionText);

        void onPickAddress();

        void onAuthorizeOtp();

        void onPickContact();

        /**
         * Receives the "showMore" notice and every action type that handleAction does not
         * recognise.
         */
        void onAction(String actionName, String actionText, String url);

        /**
         * Receives the cart as a JSON string in the {"items":[...]} shape that sendCartUpdate
         * builds.
         */
        void onCartUpdate(String actionText, String jsonCart);

        /**
         * Receives the multi-select adapter's selection string when submit is tapped.
         */
        void onRestApiCall(String optionId);
    }

    /**
     * Opens the system chooser with plain text; the analytics event is recorded only if starting
     * the chooser did not throw.
     */
    private void shareText(String resultText) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, resultText);
            context.startActivity(Intent.createChooser(sharingIntent, "Share"));
            Analytics.trackButtonTap(context, "Share item");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the given value in as the single recipient with a fixed subject; any exception is
     * swallowed without logging.
     */
    private void sendEmail(String resultText) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{resultText});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
            context.startActivity(Intent.createChooser(emailIntent, "Contact merchant"));
        } catch (Exception e) {

        }
    }

    /**
     * A new task per call, since an AsyncTask instance can be executed only once.
     */
    private void callRestApi(String baseUrl) {
        new RestApiTask().execute(baseUrl);
    }

    /**
     * Inner class, so each running task holds a reference to this adapter until its work finishes.
     */
    private class RestApiTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            // Only the first URL is used, posted with null parameters, and the response is not
            // examined.
            ApiClient.post(urls[0], (HashMap) null);
            return null;
        }

    }
}
