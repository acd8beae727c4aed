/*
 * Shows reminders in one of two modes. In normal mode, each row has a switch panel that reports
 * toggles to a ToggleListener. In selection mode, that panel is replaced by a checkbox that marks
 * reminders for a bulk action. Active and selected state are read from the Reminder objects. The
 * checkbox writes the selected flag straight back to its reminder. The adapter never changes
 * isActive itself; it only passes the current value to the listener. Callers change a reminder's
 * active state and then call refresh to redraw.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.dalrinex.R;
import com.dalrinex.models.Reminder;
import com.dalrinex.util.AppUtils;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc Reminders Adapter
 */
public class ReminderAdapter extends BaseAdapter {
    private Context context;
    private final LayoutInflater inflater;
    private List<Reminder> reminders;
    /**
     * Decides whether rows show the checkbox (true) or the switch panel (false).
     */
    private boolean selectionMode = false;
    private ToggleListener toggleListener;

    public ReminderAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.reminders = new ArrayList<>();
    }

    public void setToggleListener(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    public Reminder getReminder(int position) {
        return reminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return reminders.size();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Switching mode in either direction clears every reminder's selected flag, so no earlier
     * selection carries over.
     */
    public void setSelectionMode(boolean b) {
        this.selectionMode = b;
        if (reminders.size() > 0) {
            for (int i = 0; i < reminders.size(); i++) {
                reminders.get(i).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents with a copy of the given list.
     */
    public void setReminders(List<Reminder> list) {
        this.reminders.clear();
        this.reminders.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Flips one reminder's selected flag and redraws. An index out of range throws.
     */
    public void toggleSelection(int index) {
        reminders.get(index).setSelected(!reminders.get(index).isSelected());
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.niki_item_reminder, parent, false);

            holder.titleText = (NikiCustomTextView) convertView.findViewById(R.id.reminderTitleList);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.selectButtonReminder);
            holder.toggleSwitch = (Switch) convertView.findViewById(R.id.toggleSwitchReminder);
            holder.timeLeftText = (NikiCustomTextView) convertView.findViewById(R.id.reminderTimeLeft);
            holder.switchPanel = (LinearLayout) convertView.findViewById(R.id.switchPanel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Reminder reminder = reminders.get(position);

        if (reminder != null) {
            holder.titleText.setText(reminder.getTitle());

            // The switch only mirrors isActive; tapping it does not change the model here.
            if (reminder.isActive())
                holder.toggleSwitch.setChecked(true);
            else
                holder.toggleSwitch.setChecked(false);

            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.switchPanel.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.switchPanel.setVisibility(View.VISIBLE);
            }

            // Reports the reminder with its current active value, not the new one. The listener
            // must be set before the first tap and must flip the state itself.
            holder.switchPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleListener.onToggle(reminder, reminder.isActive());
                }
            });

            // The time-left text is shown only for active reminders and is formatted from the
            // scheduled time.
            if (reminder.isActive()) {
                holder.timeLeftText.setText(AppUtils.formatTimeLeft(reminder.getScheduleTime()));
                holder.timeLeftText.setVisibility(View.VISIBLE);
            } else {
                holder.timeLeftText.setVisibility(View.GONE);
            }

            // Detach the recycled row's listener so it does not change the previous reminder
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(reminder.isSelected());
            // Writes the checkbox state to the reminder captured for this bind, without a redraw.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        reminder.setSelected(true);
                    } else {
                        reminder.setSelected(false);
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return getReminder(position);
    }

    /**
     * Receives the reminder and its active state at the moment the panel was tapped.
     */
    public interface ToggleListener {
        void onToggle(Reminder reminder, boolean toggle);
    }

    private static class ViewHolder {
        protected NikiCustomTextView titleText;
        private CheckBox checkBox;
        private Switch toggleSwitch;
        protected NikiCustomTextView timeLeftText;
        private LinearLayout switchPanel;
    }
}
