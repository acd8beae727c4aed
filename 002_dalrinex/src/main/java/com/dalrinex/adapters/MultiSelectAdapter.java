package com.dalrinex.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dalrinex.R;
import com.dalrinex.models.MultiSelect;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;

public class MultiSelectAdapter extends BaseAdapter {

    private List<MultiSelect> items;
    private Context context;
    LayoutInflater inflater;

    public MultiSelectAdapter(Context context, List<MultiSelect> values) {
        super();
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items   = values;
    }

    public String getSelectedOptions() {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<items.size(); i++) {
            if(items.get(i).isSelected()) {
                sb.append(items.get(i).getOption()).append(",");
            }
        }

        if (sb.length() > 0 && sb.length() > 0) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        return sb.toString();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getMultiSelect(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public MultiSelect getMultiSelect(int position) {
        return (MultiSelect) items.get(position);
    }


    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi=view;
        if(view==null){
            vi = new View(context);
            vi = inflater.inflate(R.layout.niki_item_multi_listicle, null);

            NikiCustomTextView tv = (NikiCustomTextView) vi.findViewById(R.id.multiSelectOption);
            CheckBox ck = (CheckBox) vi.findViewById(R.id.multiSelectCheckBox);
            MultiSelect m = items.get(position);

            if(m!=null) {
                if(m.getOption() != null) {
                    tv.setText(Html.fromHtml(m.getOption()));
                }
                if(m.isSelected()) {
                    ck.setChecked(true);
                } else {
                    ck.setChecked(false);
                }

                if(m.getOption() != null && !m.getOption().isEmpty()) {
                    ck.setVisibility(View.VISIBLE);
                } else {
                    ck.setVisibility(View.GONE);
                }

                ck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                            items.get(position).setSelected(true);
                        } else {
                            items.get(position).setSelected(false);
                        }
                    }
                });
            }
        }
        return vi;
    }
}
