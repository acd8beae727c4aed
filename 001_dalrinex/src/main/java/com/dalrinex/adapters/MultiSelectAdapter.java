/*
 * Backs a list of checkbox rows, one per MultiSelect option, and keeps each option's selected flag
 * in step with its checkbox. getView binds a row's label and checkbox from the option at that
 * position. It also installs a listener that writes later taps back into the same list, so
 * getSelectedOptions reads the user's choices straight from that shared list. The constructor
 * stores the caller's list reference, so the caller sees the same selection state.
 */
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

public class MultiSelectAdapter extends BaseAdapter{

    LayoutInflater inflater;
    private Context context;
    private List<MultiSelect> options;
    public MultiSelectAdapter(Context c, List<MultiSelect> options){
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = options;
    }

    /**
     * Joins the text of every selected option with commas, then drops the trailing comma. For
     * options A (selected), B and C (selected), the loop builds "A,C," and the result is "A,C".
     * With nothing selected it returns an empty string.
     */
    public String getSelectedOptions(){
        String value = "";
        for(int i=0;i<options.size();i++){
            if(options.get(i).isSelected()){
                value += options.get(i).getOption() + ",";
            }
        }

        if(!value.isEmpty() && value.length() > 0){
            value = value.substring(0,value.length()-1);
        }
        return value;
    }

    @Override
    public int getCount() {
        // Only this method tolerates a null list; getView, getMultiSelect and getSelectedOptions
        // index the list directly.
        return options!=null ? options.size() : 0;
    }


    @Override
    public Object getItem(int i) {
        return getMultiSelect(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public MultiSelect getMultiSelect(int i){
        return options.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView==null){
            view = new View(context);
            view = inflater.inflate(R.layout.niki_item_multi_listicle,null);
        }else{
            view = convertView;
        }

        NikiCustomTextView label = (NikiCustomTextView) view
                .findViewById(R.id.multiSelectOption);
        CheckBox cbox = (CheckBox) view
                .findViewById(R.id.multiSelectCheckBox);
        MultiSelect multiSelect = options.get(position);
        if(multiSelect!=null){
            if(multiSelect.getOption()!=null){
                // The option text is parsed as HTML, so markup in it is rendered rather than shown
                // literally.
                label.setText(Html.fromHtml(multiSelect.getOption()));
            }
            // Detach the recycled row's listener so it does not change the option shown before
            cbox.setOnCheckedChangeListener(null);
            if(multiSelect.isSelected()){
                cbox.setChecked(true);
            }else{
                cbox.setChecked(false);
            }
            // An option whose text is null or empty gets no checkbox, leaving only its label.
            if(multiSelect.getOption()!=null && !multiSelect.getOption().isEmpty()){
                cbox.setVisibility(View.VISIBLE);
            }else{
                cbox.setVisibility(View.GONE);
            }
            cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes the tap back to the option at the position captured when this row was
                    // bound; getSelectedOptions later reads these flags.
                    if(isChecked){
                        options.get(position).setSelected(true);
                    }else{
                        options.get(position).setSelected(false);
                    }

                }
            });
        }
        return view;
    }
}
