package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.NetworkUtils;
import com.dalrinex.models.Message;
import com.dalrinex.models.QuickReply;
import com.dalrinex.models.Recommendation;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter
implements ButtonAdapter.Listener, ListicleAdapter.Listener, CarouselAdapter.Listener, RecommendationPagerAdapter.Listener, StripAdapter.Listener {
  private List<Message> messages = new ArrayList<Message>();
  private Context context;
  private static LayoutInflater inflater = null;
  private int vegCount;
  private int nonVegCount;
  private static Listener listener;
  private static ImageLoader imageLoader;

  public void setListener(Listener listener) {
    MessageAdapter.listener = listener;
  }

  public MessageAdapter(Context context) {

    this.context = context;
    imageLoader = SdkInstance.getInstance(context).getImageLoader(context);
    inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getItemViewType(int position) {
    return messages.get(position).getMessageType();
  }

  @Override
  public int getViewTypeCount() {
    return 9;
  }

  @Override
  public int getCount() {
    return messages != null ? messages.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return getMessageAt(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  public void addMessage(Message message) {

    if (messages != null && messages.size() > 1) {
      // drop a trailing quick reply row, then a trailing typing indicator
      if (messages.get(getCount() - 1).getMessageType().intValue() == 8) {
        messages.remove(getCount() - 1);

      }
      if (messages.get(getCount() - 1).getMessageType().intValue() == -1) {
        messages.remove(getCount() - 1);
      }

    }

    messages.add(message);
    notifyDataSetChanged();
  }

  public void setMessages(List<Message> messages) {
    this.messages.clear();
    this.messages.addAll(messages);
    notifyDataSetChanged();
  }

  public Message getMessageAt(int i) {
    return messages.get(i);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    final Message message = messages.get(position);
    int itemType = getItemViewType(position);
    switch (itemType) {
      case -1:
        rowView = inflater.inflate(R.layout.chat_typing_view, parent, false);
        break;
      case 0:
        final ViewHolder holder;
        if (convertView == null) {
          holder = new ViewHolder();
          rowView = inflater.inflate(R.layout.niki_item_chat, parent, false);
          holder.incomingText = (NikiCustomTextView) rowView.findViewById(R.id.incomingMessage);
          holder.outgoingText = (NikiCustomTextView) rowView.findViewById(R.id.outGoingMessage);
          holder.incomingLayout = (RelativeLayout) rowView.findViewById(R.id.incominMessageLayout);
          holder.outgoingLayout = (RelativeLayout) rowView.findViewById(R.id.outGoingMsgLayout);
          holder.buttonsLayout=(LinearLayout)rowView.findViewById(R.id.buttonsLayout);
          holder.previewImage = (NetworkImageView) rowView.findViewById(R.id.chatPreviewImage);
          holder.previewLayout = (RelativeLayout) rowView.findViewById(R.id.imagePreviewLayout);
          holder.cartLayout = (LinearLayout) rowView.findViewById(R.id.cartTempleteLayout);
          holder.minusVegButton = (ImageView) rowView.findViewById(R.id.minusVegItems);
          holder.minusNonVegButton = (ImageView) rowView.findViewById(R.id.minusNonVegItems);
          holder.plusVegButton = (ImageView) rowView.findViewById(R.id.plusVEgItems);
          holder.plusNonVegButton = (ImageView) rowView.findViewById(R.id.plusNonVegItems);
          holder.vegCountView = (NikiCustomTextView) rowView.findViewById(R.id.vegItemCount);
          holder.nonVegCountView = (NikiCustomTextView) rowView.findViewById(R.id.nonVEgItemCount);
          holder.listiclesGrid = (GridView) rowView.findViewById(R.id.listiclesButtonGridView);
          rowView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }
        if (message != null) {
          if (message.getItemList() != null && message.getItemList().size() > 0) {
            holder.cartLayout.setVisibility(View.VISIBLE);
            if (message.getItemList().size() == 1) {
              if (message.getItemList().get(0).getName().contains("Veggie")) {
                holder.vegCountView.setText(message.getItemList().get(0).getQuantity());
                holder.nonVegCountView.setText("0");
              } else {
                holder.nonVegCountView.setText(message.getItemList().get(0).getQuantity());
                holder.vegCountView.setText("0");
              }
            } else if (message.getItemList().size() == 2) {
              if (message.getItemList().get(0).getName().contains("Veggie")) {
                holder.vegCountView.setText(message.getItemList().get(0).getQuantity());
                holder.nonVegCountView.setText(message.getItemList().get(1).getQuantity());
              } else {
                holder.vegCountView.setText(message.getItemList().get(1).getQuantity());
                holder.nonVegCountView.setText(message.getItemList().get(0).getQuantity());
              }
            }
          } else {
            holder.cartLayout.setVisibility(View.GONE);
          }
          if (message.getLatitude() != null && message.getLongitude() != null) {
            holder.previewImage.setImageUrl("http://maps.google.com/maps/api/staticmap?zoom=15&size=600x150&sensor=false&center=" + message.getLatitude() + "," + message.getLongitude(), imageLoader);
            holder.previewLayout.setVisibility(View.VISIBLE);
          } else {
            holder.previewLayout.setVisibility(View.GONE);
          }
          if (message.getType() == 0) {
            if (message.getMessage() != null && !message.getMessage().isEmpty()) {
              holder.incomingText.setText(Html.fromHtml(message.getMessage()));
              holder.incomingLayout.setVisibility(View.VISIBLE);
              holder.outgoingLayout.setVisibility(View.GONE);
            } else {
              holder.incomingLayout.setVisibility(View.GONE);
              holder.outgoingLayout.setVisibility(View.GONE);
            }
          } else if (message.getType() == 1) {
            if (message.getMessage() != null && !message.getMessage().isEmpty()) {
              holder.outgoingText.setText(Html.fromHtml(message.getMessage()));
              holder.incomingLayout.setVisibility(View.GONE);
              holder.outgoingLayout.setVisibility(View.VISIBLE);
            } else {
              holder.incomingLayout.setVisibility(View.GONE);
              holder.outgoingLayout.setVisibility(View.GONE);
            }
          }
          holder.outgoingText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              NetworkUtils.copyToClipboard(context, holder.outgoingText.getText().toString());
              return true;
            }
          });
          holder.incomingText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              NetworkUtils.copyToClipboard(context, holder.incomingText.getText().toString());
              return true;
            }
          });
          holder.plusVegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (message.getItemList().get(0).getName().contains("Veggie")) {
                message.getItemList().get(0).setQuantity(Integer.parseInt(message.getItemList().get(0).getQuantity()) + 1 + "");
              } else {
                message.getItemList().get(1).setQuantity(Integer.parseInt(message.getItemList().get(1).getQuantity()) + 1 + "");
              }
              holder.vegCountView.setText(Integer.parseInt(holder.vegCountView.getText().toString().trim()) + 1 + "");
              vegCount = Integer.parseInt(holder.vegCountView.getText().toString().trim());
              nonVegCount = Integer.parseInt(holder.nonVegCountView.getText().toString().trim());
            }
          });
          holder.plusNonVegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (message.getItemList().get(0).getName().contains("Veggie")) {
                message.getItemList().get(1).setQuantity(Integer.parseInt(message.getItemList().get(1).getQuantity()) + 1 + "");
              } else {
                message.getItemList().get(0).setQuantity(Integer.parseInt(message.getItemList().get(0).getQuantity()) + 1 + "");
              }
              holder.nonVegCountView.setText(Integer.parseInt(holder.nonVegCountView.getText().toString().trim()) + 1 + "");
              vegCount = Integer.parseInt(holder.vegCountView.getText().toString().trim());
              nonVegCount = Integer.parseInt(holder.nonVegCountView.getText().toString().trim());
            }
          });
          holder.minusVegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              int count = Integer.parseInt(holder.vegCountView.getText().toString().trim());
              if (count > 0) {
                if (message.getItemList().get(0).getName().contains("Veggie")) {
                  message.getItemList().get(0).setQuantity(Integer.parseInt(message.getItemList().get(0).getQuantity()) - 1 + "");
                } else {
                  message.getItemList().get(1).setQuantity(Integer.parseInt(message.getItemList().get(1).getQuantity()) - 1 + "");
                }
                holder.vegCountView.setText(count - 1 + "");
                vegCount = Integer.parseInt(holder.vegCountView.getText().toString().trim());
                nonVegCount = Integer.parseInt(holder.nonVegCountView.getText().toString().trim());
              }
            }
          });
          holder.minusNonVegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              int count = Integer.parseInt(holder.nonVegCountView.getText().toString().trim());
              if (count > 0) {
                if (message.getItemList().get(0).getName().contains("Veggie")) {
                  message.getItemList().get(1).setQuantity(Integer.parseInt(message.getItemList().get(1).getQuantity()) - 1 + "");
                } else {
                  message.getItemList().get(0).setQuantity(Integer.parseInt(message.getItemList().get(0).getQuantity()) - 1 + "");
                }
                holder.nonVegCountView.setText(count - 1 + "");
                vegCount = Integer.parseInt(holder.vegCountView.getText().toString().trim());
                nonVegCount = Integer.parseInt(holder.nonVegCountView.getText().toString().trim());
              }
            }
          });
          int newWidth1;
          if (message.getButtonList() != null && message.getButtonList().size() > 0) {
            holder.buttonsLayout.setVisibility(View.VISIBLE);
            final int size = message.getButtonList().size();
            // grid height in dp: 38 per row plus a 1dp divider between rows
            if(message.getButtonList().size()==1){
              holder.listiclesGrid.setNumColumns(1);
              int eachRowHeight = 38;
              int newWidth2 = size + eachRowHeight*size - 1;
              ViewGroup.LayoutParams params = holder.listiclesGrid.getLayoutParams();
              params.height = dpToPx(newWidth2,context);
              holder.listiclesGrid.setLayoutParams(params);
            }else {
                if(message.getListicleSingleLine()){
                  holder.listiclesGrid.setNumColumns(1);
                  int dynamicListHeight = size + 38 * size - 1;
                  ViewGroup.LayoutParams params = holder.listiclesGrid.getLayoutParams();
                  params.height = dpToPx(dynamicListHeight, context);
                  holder.listiclesGrid.setLayoutParams(params);
                }else {
                  holder.listiclesGrid.setNumColumns(2);
                  newWidth1 = size / 2 + 38 * (size / 2) - 1;
                  ViewGroup.LayoutParams params = holder.listiclesGrid.getLayoutParams();
                  params.height = dpToPx(newWidth1, context);
                  holder.listiclesGrid.setLayoutParams(params);
                }

            }
            ButtonAdapter listiclesAdapter = new ButtonAdapter(context, message.getButtonList());
            listiclesAdapter.setListener(MessageAdapter.this);
            holder.listiclesGrid.setAdapter(listiclesAdapter);
            holder.listiclesGrid.setVisibility(View.VISIBLE);
          } else {
            holder.listiclesGrid.setVisibility(View.GONE);
            holder.buttonsLayout.setVisibility(View.GONE);
          }
        }
        break;
      case 1:
        rowView = inflater.inflate(R.layout.niki_recommendations_viewpager, parent, false);
        ViewPager viewPager = (ViewPager) rowView.findViewById(R.id.recommendationPager);
        viewPager.setPageMargin(10);
        RecommendationPagerAdapter pagerAdapter = new RecommendationPagerAdapter(context, message.getRecommendationList());
        pagerAdapter.setListener(MessageAdapter.this);
        viewPager.setAdapter(pagerAdapter);
        break;
      case 2:
        rowView = inflater.inflate(R.layout.niki_listicle_template, parent, false);
        final GridView listicleGridView = (GridView) rowView.findViewById(R.id.listiclesGridView);
        NikiCustomTextView titleTextView = (NikiCustomTextView) rowView.findViewById(R.id.listicleTitle);
        final Button showMoreButton = (Button) rowView.findViewById(R.id.listOptionShowMore);
        final View dividorView = (View) rowView.findViewById(R.id.dividerListicleMore);
        showMoreButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedMedium.ttf"));
        showMoreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                listener.onActionTriggered("showMore", null, null);
                message.setListicleExpanded(true);
                if (message.getListicles().size() > 0) {
                  if (message.isListicleExpanded()) {
                    if (message.getListicleSingleLine()) {
                      listicleGridView.setNumColumns(1);
                      int allRowHeight = message.getListicles().size();
                      int eachRowHeight = 38;
                      int newwidth = allRowHeight + eachRowHeight * allRowHeight - 1;
                      ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                      params.height = dpToPx(newwidth, context);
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
                      int eachRow = 38;
                      int allRow = 2;
                      int newwidth = message.getListicles().size() / allRow + eachRow * (message.getListicles().size() / allRow) - 1;
                      ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                      params.height = dpToPx(newwidth, context);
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
                      int allRowHeight = message.getListicleCount();
                      int eachRowHeight = 38;
                      int newwidth = allRowHeight + eachRowHeight * allRowHeight - 1;
                      ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                      params.height = dpToPx(newwidth, context);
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
                      int eachRow = 38;
                      int allRow = 2;
                      int newwidth = message.getListicleCount() / allRow + eachRow * (message.getListicleCount() / allRow) - 1;
                      ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
                      params.height = dpToPx(newwidth, context);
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
                showMoreButton.setVisibility(View.GONE);
                dividorView.setVisibility(View.GONE);
              }
                                          }
        );
        if (message.isListicleExpanded()) {
          showMoreButton.setVisibility(View.GONE);
          dividorView.setVisibility(View.GONE);
        } else {
          Log.d("ListicleSize", message.getListicles().size()+"");
          if (message.getListicleCount() < message.getListicles().size() - 2) {
            Log.d("ListicleSize", message.getListicles().size()+"");
            showMoreButton.setVisibility(View.VISIBLE);
            dividorView.setVisibility(View.VISIBLE);
          } else {
            showMoreButton.setVisibility(View.GONE);
            dividorView.setVisibility(View.GONE);
          }
        }
        if (message.getMessage() != null) {
          titleTextView.setText(Html.fromHtml(message.getMessage()));
        }
        if (message.getListicles().size() > 0) {
          if (message.isListicleExpanded()) {
            if (message.getListicleSingleLine()) {
              listicleGridView.setNumColumns(1);
              int allRowHeight = message.getListicles().size();
              int eachRowHeight = 38;
              int newwidth = allRowHeight + eachRowHeight * allRowHeight - 1;
              ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
              params.height = dpToPx(newwidth, context);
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
              int eachRow = 38;
              int allRow = 2;
              int newwidth = message.getListicles().size() / allRow + eachRow * (message.getListicles().size() / allRow) - 1;
              ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
              params.height = dpToPx(newwidth, context);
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
              int allRowHeight = message.getListicleCount();
              int eachRowHeight = 38;
              int newwidth = allRowHeight + eachRowHeight * allRowHeight - 1;
              ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
              params.height = dpToPx(newwidth, context);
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
              int eachRow = 38;
              int allRow = 2;
              int newwidth;
              if (message.getListicleCount() < message.getListicles().size() - 2) {
                newwidth = message.getListicleCount() / allRow + eachRow * (message.getListicleCount() / allRow) - 1;
              } else {
                newwidth = message.getListicles().size() / allRow + eachRow * (message.getListicles().size() / allRow) - 1;
              }
              ViewGroup.LayoutParams params = listicleGridView.getLayoutParams();
              params.height = dpToPx(newwidth, context);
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
        rowView = inflater.inflate(R.layout.niki_recommendations_viewpager, parent, false);
        ViewPager viewPager2 = (ViewPager) rowView.findViewById(R.id.recommendationPager);
        viewPager2.setPageMargin(10);
        GroupAdapter groupAdapter = new GroupAdapter(context, message.getRecommendationList());
        groupAdapter.setListener(MessageAdapter.this);
        viewPager2.setAdapter(groupAdapter);
        break;
      case 4:
        rowView = inflater.inflate(R.layout.niki_multiselect_template, parent, false);
        final GridView multiSelectGrid = (GridView) rowView.findViewById(R.id.multiselectGridView);
        NikiCustomTextView titleTextView1 = (NikiCustomTextView) rowView.findViewById(R.id.multiSelectTitle);
        if (message.getMessage() != null) {
          titleTextView1.setText(Html.fromHtml(message.getMessage()));
        }
        if (message.getMultiSelectList().size() > 0) {
          int newwidth;
          int allRowHeight = message.getMultiSelectList().size() / 2;
          int eachRowHeight = 38;
          newwidth = allRowHeight + eachRowHeight * allRowHeight - 1;
          ViewGroup.LayoutParams params = multiSelectGrid.getLayoutParams();
          params.height = dpToPx(newwidth, context);
          multiSelectGrid.setLayoutParams(params);
        }
          NikiCustomTextView submitButton = (NikiCustomTextView) rowView.findViewById(R.id.multiselectSubmit);
        try{
            submitButton.setText(message.getButtonList().get(0).getValue());
          if(message.getButtonList().get(0).getIsExpired()){
            submitButton.setEnabled(false);
          }else {
            submitButton.setEnabled(true);
          }
        }catch (Exception e){
          e.printStackTrace();
        }
        final MultiSelectAdapter multiSelectAdapter = new MultiSelectAdapter(this.context, message.getMultiSelectList());
        multiSelectGrid.setAdapter(multiSelectAdapter);
        submitButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              String selectedText = multiSelectAdapter.getSelectedOptions();
              if (selectedText != null && !selectedText.trim().isEmpty()) {
                listener.onMultiSelectSubmit(selectedText);
              } else {
                Toast.makeText(context, "Please select from options above", Toast.LENGTH_SHORT).show();
              }
            }catch (Exception e){
              e.printStackTrace();
            }
          }
        });
        break;
      case 5:
        rowView = inflater.inflate(R.layout.niki_recommendations_viewpager, parent, false);
        ViewPager viewPager1 = (ViewPager) rowView.findViewById(R.id.recommendationPager);
        viewPager1.setPageMargin(10);
        RecommendationListAdapter listAdapter = new RecommendationListAdapter(context, message.getRecommendationList());
        listAdapter.setListener(MessageAdapter.this);
        viewPager1.setAdapter(listAdapter);
        break;
      case 6:
        rowView = inflater.inflate(R.layout.niki_recommendations_viewpager, parent, false);
        ViewPager viewPager3 = (ViewPager) rowView.findViewById(R.id.recommendationPager);
        viewPager3.setPageMargin(10);
        StripAdapter stripAdapter = new StripAdapter(context, message.getRecommendationList());
        stripAdapter.setListener(MessageAdapter.this);
        viewPager3.setAdapter(stripAdapter);
        break;
      case 7:
        rowView = inflater.inflate(R.layout.niki_recommendations_viewpager, parent, false);
        ViewPager viewPager4 = (ViewPager) rowView.findViewById(R.id.recommendationPager);
        viewPager4.setPageMargin(10);
        CarouselAdapter carouselAdapter = new CarouselAdapter(context, message.getRecommendationList());
        carouselAdapter.setListener(MessageAdapter.this);
        viewPager4.setAdapter(carouselAdapter);
        break;
      case 8:
        rowView = inflater.inflate(R.layout.quick_reply_container, parent, false);
        final LinearLayout quickReplyContainer = (LinearLayout) rowView.findViewById(R.id.quickReplyContainer);
        quickReplyContainer.removeAllViews();
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedBook.ttf");
        final List<QuickReply> quickReply = message.getQuickReply();
        for (int i = 0; i < quickReply.size(); i++) {
          final int position1 = i;
          TextView chipview = new TextView(context);
          chipview.setText(quickReply.get(i).getValue());
          chipview.setTypeface(typeface);
          chipview.setTextSize(12.0f);
          chipview.setTextColor(Color.parseColor("#0096FF"));
          chipview.setPadding(dpToPx(20, context), 0, dpToPx(20, context), 0);
          chipview.setHeight(dpToPx(38, context));
          LinearLayout.LayoutParams linearLayoutParams_t = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
          linearLayoutParams_t.setMargins(10, 10, 10, 10);
          chipview.setLayoutParams(linearLayoutParams_t);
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
              dispatchAction(quickReply.get(position1).getAction(), quickReply.get(position1).getValue(),
                  quickReply.get(position1).getMeta());
              quickReplyContainer.removeAllViews();
              quickReplyContainer.setVisibility(View.GONE);
              notifyDataSetChanged();
              AnalyticsTracker.trackButtonTap(context, quickReply.get(position1).getValue());

            }
          });
        }
        break;
    }
    if (position == messages.size() - 1) {
      if (message.isAnimationEnabled()) {
        Animation popAnim = AnimationUtils.loadAnimation(context, R.anim.niki_item_bottom_up);
        rowView.startAnimation(popAnim);
        message.setAnimationEnabled(false);
      }
    }

    return rowView;
  }

  public static int dpToPx(float dp, Context context) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  public interface Listener {
    void onRefresh();

    void onActionTriggered(String action, String quickText, String meta);

    void onMultiSelectSubmit(String message);

    void onTextSelected(String message);
  }

  public void expireButtons() {
    try {
      if (messages != null && messages.size() > 0) {
        for (Message message : messages) {
          if (message.getButtonList() != null && message.getButtonList().size() > 0) {
            for (int j = 0; j < message.getButtonList().size(); j++) {
              if (message.getButtonList().get(j).getIsExpirable()) {
                message.getButtonList().get(j).setIsExpired(true);
              }
            }
          }
          if (message.getRecommendationList() != null && message.getRecommendationList().size() > 0) {
            for (int i = 0; i < message.getRecommendationList().size(); i++) {
              Recommendation rec = message.getRecommendationList().get(i);
              for (int k = 0; k < rec.getButtonList().size(); k++) {
                if (rec.getButtonList().get(k).getIsExpirable()) {
                  rec.getButtonList().get(k).setIsExpired(true);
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

  @Override
  public void onAction(String action, String quickText, String meta) {
    dispatchAction(action, quickText, meta);
  }

  @Override
  public void onQuickAction(String action, String quickText, String meta) {
    dispatchAction(action, quickText, meta);
  }

  @Override
  public void onButtonClick(String action, String quickText, String meta) {
    dispatchAction(action, quickText, meta);
  }

  @Override
  public void onTextAction(String meta) {
    listener.onTextSelected(meta);

  }

  @Override
  public void onTextSelect(String meta) {
    listener.onTextSelected(meta);
  }

  private void dispatchAction(String action, String quickText, String meta) {
    listener.onRefresh();
    listener.onActionTriggered(action, quickText, meta);
  }

  public void appendMessage(Message message) {
    messages.add(message);
    notifyDataSetChanged();
  }

  public void removeTypingIndicator() {
    if (messages != null && messages.size() > 0) {
      if (messages.get(getCount() - 1).getMessageType().intValue() == -1) {
        messages.remove(getCount() - 1);
        notifyDataSetChanged();
      }
    }
  }

  static class ViewHolder {
    private NikiCustomTextView incomingText;
    private NikiCustomTextView outgoingText;
    private RelativeLayout incomingLayout;
    private RelativeLayout outgoingLayout;
    private NetworkImageView previewImage;
    private RelativeLayout previewLayout;
    private LinearLayout cartLayout;
    private GridView listiclesGrid;
    private ImageView minusVegButton;
    private ImageView plusVegButton;
    private ImageView minusNonVegButton;
    private ImageView plusNonVegButton;
    private NikiCustomTextView nonVegCountView;
    private NikiCustomTextView vegCountView;
    private LinearLayout buttonsLayout;
  }
}
