/*
 * Shows chat suggestions, one text row each, from the list given at construction. That list object
 * is kept as is, not copied. Changes the caller makes to it appear after the list redraws. getItem
 * and getSuggestion return the Suggestion at a position.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrinex.R;
import com.dalrinex.models.Suggestion;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;

/**
 * @desc Chat Suggestion Adapter
 */
public class SuggestionAdapter extends BaseAdapter {
    private Context context;
    private final LayoutInflater inflater;
    private List<Suggestion> suggestions;

    /**
     * The list is stored by reference; getCount and getView read it directly.
     */
    public SuggestionAdapter(Context context, List<Suggestion> suggestions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.suggestions = suggestions;
    }

    public Suggestion getSuggestion(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.niki_item_chat_suggestion, parent, false);

            holder.suggestionText = (NikiCustomTextView) convertView.findViewById(R.id.suggestionText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry leaves the row's previous text in place.
        Suggestion suggestion = suggestions.get(position);

        if (suggestion != null) {
            holder.suggestionText.setText(suggestion.getSuggestion());
        }

        return convertView;
    }

    /**
     * Delegates to getSuggestion, so it throws for a position outside the list.
     */
    @Override
    public Object getItem(int position) {
        return getSuggestion(position);
    }

    private static class ViewHolder {
        protected NikiCustomTextView suggestionText;
    }
}
