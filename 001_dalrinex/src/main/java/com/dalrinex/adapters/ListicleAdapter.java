/*
 * Shows a list of option strings as buttons in a custom font, rendering each string's HTML markup.
 * The tapped button's visible text goes to a ListicleListener and to Analytics. The listener is
 * kept in a static field, so setListener on any instance changes it for all instances; with no
 * listener set, a tap throws inside the handler and the exception is only printed.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.dalrinex.R;
import com.dalrinex.util.Analytics;

import java.util.List;

public class ListicleAdapter extends BaseAdapter {

    private Context context;
    private List<String> options;
    private static ListicleListener listener;

    public void setListener(ListicleListener listener) {
        ListicleAdapter.listener = listener;
    }


    public ListicleAdapter(Context context, List<String> options) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Keeps the caller's list itself rather than a copy, so later changes show on the next
        // getView; a null list gives a count of 0.
        this.options = options;
    }

    LayoutInflater inflater;

    public String getOption(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            view = new View(context);

            view = inflater.inflate(R.layout.niki_item_listicle, null);
        }

        final Button textview = (Button) view.findViewById(R.id.listOption);
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/GothamRoundedMedium.ttf");
        textview.setTypeface(typeface);
        String option = options.get(position);
        if (option != null) {
            textview.setText(Html.fromHtml(option));
        }
        textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Sends the rendered text, not the raw option, so HTML tags in the option
                    // never reach the listener or Analytics; an option that renders to empty text
                    // is ignored on tap.
                    if (!textview.getText().toString().isEmpty()) {
                        listener.onOptionSelected(textview.getText().toString());
                        Analytics.trackButtonTap(context, "Listicle option: " + textview.getText().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    @Override
    public int getCount() {
        return options != null ? options.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getOption(position);
    }

    public interface ListicleListener {
        void onOptionSelected(String option);
    }
}
