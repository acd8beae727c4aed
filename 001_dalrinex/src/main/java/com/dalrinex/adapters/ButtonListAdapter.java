package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrinex.R;
import com.dalrinex.util.Analytics;

import java.util.List;

/**
 * The buttons under a chat message, in a grid; an expired button is disabled.
 */
public class ButtonListAdapter extends BaseAdapter {

    private Context context;
    private List<com.dalrinex.models.Button> buttons;
    private static ButtonListener listener;
    LayoutInflater inflater;

    public void setListener(ButtonListener listener) {
        ButtonListAdapter.listener = listener;
    }

    public ButtonListAdapter(Context context, List<com.dalrinex.models.Button> buttons) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.buttons = buttons;
    }

    @Override
    public int getCount() {
        return buttons != null ? buttons.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return buttons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.niki_item_listicle, null);
            ((android.widget.Button) view.findViewById(R.id.listOption)).setTypeface(
                    Typeface.createFromAsset(context.getAssets(), "fonts/GothamRoundedMedium.ttf"));
        }
        final android.widget.Button buttonView = (android.widget.Button) view.findViewById(R.id.listOption);
        final com.dalrinex.models.Button button = buttons.get(position);
        if (button.getValue() != null) {
            buttonView.setText(Html.fromHtml(button.getValue()));
        }
        buttonView.setEnabled(!Boolean.TRUE.equals(button.getIsExpired()));
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onButtonAction(button.getAction(), button.getValue(), button.getMeta());
                    Analytics.trackButtonTap(context, button.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    public interface ButtonListener {
        void onButtonAction(String action, String value, String meta);
    }
}
