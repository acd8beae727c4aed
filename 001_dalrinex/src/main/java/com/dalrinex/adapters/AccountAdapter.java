/*
 * Feeds a list view with six kinds of rows: linked merchant accounts, section titles, reminders, a
 * reminder header and footer, and wallets. The integer kind stored on each AccountDetail picks the
 * layout for its position. setAccounts replaces the row list and triggers a redraw. getView then
 * inflates or reuses a row view for that kind, caches its child views in a holder kept in the view
 * tag, and binds click handlers. Merchant-link and section-info taps open a web screen or show a
 * toast. Reminder, header, footer and wallet taps go to one AccountActionListener kept in a static
 * field, which may also be asked to show a first-run tooltip anchored on a row.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrinex.R;
import com.dalrinex.activities.NikiWebActivity;
import com.dalrinex.models.AccountDetail;
import com.dalrinex.models.Reminder;
import com.dalrinex.util.AppUtils;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned by the adapter: setAccounts copies the caller's element references into this list, so
     * later changes to the caller's list do not show until setAccounts is called again.
     */
    private List<AccountDetail> accounts;
    private LayoutInflater inflater = null;
    /**
     * Static, so one listener is shared by every AccountAdapter instance and the last setListener
     * call wins; the tooltip check in getView allows null, but the click handlers call it without
     * a check, so it must be set before reminder, header, footer or wallet rows are tapped.
     */
    private static AccountActionListener listener;
    // First-run tooltips: for steps 0-2 of the "tooltip_iye" count the screen scrolls to list rows 9, 10 and 1
    // (adapter rows 8, 9 and 0; the last row if the list is shorter); that row asks once per screen, by its kind.
    // The six texts, one per row kind, are placeholder texts.
    private static final int[] TOOLTIP_ROWS = {8, 9, 0};
    /**
     * Looked up with the target row's view type rather than with the step, so the text depends on
     * which kind of row sits at the target position; its length must cover every type
     * getItemViewType can return.
     */
    private static final String[] TOOLTIP_TEXTS = {"Link this account for quicker bookings", "Tap the info icon to know more",
            "Switch a reminder off or on here", "See all your reminders", "Create a new reminder", "Edit the number linked to this wallet"};
    /**
     * Set once the listener has been asked and never reset in this class, so each adapter instance
     * makes at most one tooltip request, whatever later steps or setAccounts calls occur.
     */
    private boolean tooltipAsked;

    /**
     * Starts with an empty row list, so getCount is 0 until setAccounts supplies rows.
     */
    public AccountAdapter(Context ct) {
        this.context = ct;
        inflater = (LayoutInflater) ct
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        accounts = new ArrayList<AccountDetail>();
    }

    public static void setListener(AccountActionListener listener) {
        AccountAdapter.listener = listener;
    }

    /**
     * Clears and refills the same list instead of swapping the reference, then
     * notifyDataSetChanged makes the attached list view call getCount and getView again; passing
     * null fails in addAll after the list has already been emptied.
     */
    public void setAccounts(List<AccountDetail> accounts) {
        this.accounts.clear();
        this.accounts.addAll(accounts);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Must match the six kinds handled in getView; the list view only recycles a row view into
     * positions of the same type, which is what lets each case cast the tag to its own holder
     * class.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * The stored kind must lie in 0 to 5, because the list view uses it to pick a recycle bin and
     * getView uses it to pick both the layout and the tooltip text; a null element throws here
     * before getView's null checks are reached.
     */
    @Override
    public int getItemViewType(int position) {
        return accounts.get(position).getType();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    /**
     * Only newly inflated views pay for findViewById; a reused view still shows the previous row
     * it held, so each branch sets its text and click listeners again on every call.
     */
    @Override
    public View getView(int position, View userConvertView, ViewGroup parent) {
        View convertView = userConvertView;

        int type = getItemViewType(position);
        switch (type) {
            case 0:
                AccountHolder holder;
                if (convertView == null) {
                    holder = new AccountHolder();
                    convertView = inflater.inflate(R.layout.niki_item_iye_account, parent, false);

                    holder.merchantName = (NikiCustomTextView) convertView.findViewById(R.id.merchantName);
                    holder.accountIcon = (NetworkImageView) convertView.findViewById(R.id.accountIcon);
                    holder.actionButton = (ImageView) convertView.findViewById(R.id.accountActionBtn);

                    convertView.setTag(holder);
                } else {
                    holder = (AccountHolder) convertView.getTag();
                }

                final AccountDetail account = accounts.get(position);

                if (account != null) {
                    holder.merchantName.setText(account.getMerchants().getMerchant());
                    // The same isLinked flag picks the button image here and, in the click
                    // handler, whether to open the login page or show details.
                    if (account.getMerchants().isLinked()) {
                        holder.actionButton.setImageResource(R.drawable.link_on);
                    } else {
                        holder.actionButton.setImageResource(R.drawable.link_off);
                    }
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Link state is read when the button is tapped, not when the row is
                            // bound: an unlinked merchant opens its login link in NikiWebActivity,
                            // a linked one shows its details in a long toast, and a linked one
                            // with null details does nothing.
                            if (!account.getMerchants().isLinked()) {

                                context.startActivity(NikiWebActivity.newIntent(context, account.getMerchants().getLoginLink()));
                            } else if (account.getMerchants().getDetails() != null) {
                                Toast.makeText(context, account.getMerchants().getDetails(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                break;
            case 1:
                SectionHolder sectionHolder;

                if (convertView == null) {
                    sectionHolder = new SectionHolder();
                    convertView = inflater.inflate(R.layout.niki_item_iye, parent, false);

                    sectionHolder.sectionTitle = (NikiCustomTextView) convertView.findViewById(R.id.sectionTitle);
                    sectionHolder.sectionInfo = (ImageView) convertView.findViewById(R.id.sectionInfo);

                    convertView.setTag(sectionHolder);
                } else {
                    sectionHolder = (SectionHolder) convertView.getTag();
                }

                final AccountDetail detail = accounts.get(position);
                if (detail != null) {
                    sectionHolder.sectionTitle.setText(detail.getSectionTitle());
                    // The info icon shows this row's info string as a long toast; the title and
                    // the info come from the same AccountDetail.
                    sectionHolder.sectionInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, detail.getInfoString(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case 2:
                ReminderHolder reminderHolder;

                if (convertView == null) {
                    reminderHolder = new ReminderHolder();
                    convertView = inflater.inflate(R.layout.niki_improve_exp_reminder, parent, false);

                    reminderHolder.title = (NikiCustomTextView) convertView.findViewById(R.id.tvTitle);
                    reminderHolder.reminderSwitch = (Switch) convertView.findViewById(R.id.switchOnOff);
                    reminderHolder.remainingDays = (NikiCustomTextView) convertView.findViewById(R.id.tvRemainingDays);
                    reminderHolder.reminderPanel = (LinearLayout) convertView.findViewById(R.id.reminderPanel);
                    reminderHolder.switchParent = (LinearLayout) convertView.findViewById(R.id.switchParent);

                    convertView.setTag(reminderHolder);
                } else {
                    reminderHolder = (ReminderHolder) convertView.getTag();
                }

                final AccountDetail reminderDetail = accounts.get(position);
                if (reminderDetail != null) {

                    // Remaining time is shown only for active reminders and is hidden with GONE
                    // otherwise, so it takes no space; its text comes from AppUtils.formatTimeLeft
                    // applied to the schedule time.
                    if (reminderDetail.getReminder().isActive()) {
                        reminderHolder.remainingDays.setVisibility(View.VISIBLE);
                        reminderHolder.remainingDays.setText(AppUtils.formatTimeLeft(reminderDetail.getReminder().getScheduleTime()));
                    } else {
                        reminderHolder.remainingDays.setVisibility(View.GONE);
                    }

                    reminderHolder.title.setText(reminderDetail.getReminder().getTitle());


                    // Set from the model on every bind because a reused row may still show another
                    // reminder's state; this class sets no change listener on the switch, so
                    // setChecked here fires no callback of its own.
                    if (reminderDetail.getReminder().isActive()) {
                        reminderHolder.reminderSwitch.setChecked(true);
                    } else {
                        reminderHolder.reminderSwitch.setChecked(false);
                    }

                    // Passes the reminder with its isActive value as read at tap time, so the
                    // listener receives the state from before any change.
                    reminderHolder.switchParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onReminderToggled(reminderDetail.getReminder(), reminderDetail.getReminder().isActive());
                        }
                    });
                    // Taps on the panel outside the toggle area open the reminder through
                    // onReminderClick.
                    reminderHolder.reminderPanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onReminderClick(reminderDetail.getReminder());
                        }
                    });
                }
                break;
            case 3:
                ReminderFooterHolder footerHolder;

                if (convertView == null) {
                    footerHolder = new ReminderFooterHolder();
                    convertView = inflater.inflate(R.layout.niki_reminder_footer, parent, false);

                    footerHolder.reminderFooter = (RelativeLayout) convertView.findViewById(R.id.reminderFooter);
                    convertView.setTag(footerHolder);
                } else {
                    footerHolder = (ReminderFooterHolder) convertView.getTag();
                }

                // Footer and header rows take no data from their AccountDetail, so only the click
                // listener is bound each time.
                footerHolder.reminderFooter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onFooterClick();
                    }
                });
                break;
            case 4:
                ReminderHeaderHolder headerHolder;

                if (convertView == null) {
                    headerHolder = new ReminderHeaderHolder();
                    convertView = inflater.inflate(R.layout.niki_reminder_header, parent, false);
                    headerHolder.reminderHeader = (LinearLayout) convertView.findViewById(R.id.reminderHeader);

                    convertView.setTag(headerHolder);
                } else {
                    headerHolder = (ReminderHeaderHolder) convertView.getTag();
                }

                headerHolder.reminderHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onHeaderClick();
                    }
                });
                break;

            case 5:
                WalletHolder walletHolder;

                if (convertView == null) {
                    walletHolder = new WalletHolder();
                    convertView = inflater.inflate(R.layout.niki_iye_wallet_item, parent, false);

                    walletHolder.walletName = (NikiCustomTextView) convertView.findViewById(R.id.walletName);
                    walletHolder.walletNumber = (NikiCustomTextView) convertView.findViewById(R.id.walletNumber);
                    walletHolder.editIcon = (ImageView) convertView.findViewById(R.id.editWalletIcon);

                    convertView.setTag(walletHolder);
                } else {
                    walletHolder = (WalletHolder) convertView.getTag();
                }

                final AccountDetail wallet = accounts.get(position);
                if (wallet != null) {

                    walletHolder.walletName.setText(wallet.getWallet().getMerchant());
                    walletHolder.walletNumber.setText(wallet.getWallet().getPhoneNumber());
                    // The edit callback receives the phone number first and then the merchant
                    // name, both read from the wallet at tap time.
                    walletHolder.editIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onWalletEdit(wallet.getWallet().getPhoneNumber(), wallet.getWallet().getMerchant());
                        }
                    });
                }
                break;
            default:
                break;
        }

        // Read on every getView call; this class never writes tooltip_iye, so which row is
        // targeted changes only when that stored step changes elsewhere.
        int step = PreferenceStore.getInstance(context).getInt("tooltip_iye");
        // step < TOOLTIP_ROWS.length keeps TOOLTIP_ROWS[step] in bounds, and any step of 3 or more
        // turns tooltips off. Example: step 0 with 12 rows targets min(8, 11) = 8, so the request
        // fires when position 8 is bound.
        if (!tooltipAsked && listener != null && step < TOOLTIP_ROWS.length && position == Math.min(TOOLTIP_ROWS[step], getCount() - 1)) {
            tooltipAsked = true;
            // The flag is set before the callback, so a layout pass started from inside
            // onTooltipRequested cannot ask again; the anchor is the view about to be returned for
            // this position.
            listener.onTooltipRequested(convertView, TOOLTIP_TEXTS[type]);
        }
        return convertView;
    }

    /**
     * Each holder keeps the child views found once per inflated row, so rebinding a reused view
     * skips findViewById.
     */
    private static class SectionHolder {
        protected NikiCustomTextView sectionTitle;
        private ImageView sectionInfo;
    }

    private static class AccountHolder {
        private NikiCustomTextView merchantName;
        private NetworkImageView accountIcon;
        private ImageView actionButton;
    }

    private static class ReminderHeaderHolder {
        protected LinearLayout reminderHeader;
    }

    private static class ReminderFooterHolder {
        protected RelativeLayout reminderFooter;
    }

    private static class ReminderHolder {
        private NikiCustomTextView title;
        private Switch reminderSwitch;
        private NikiCustomTextView remainingDays;
        private LinearLayout reminderPanel;
        private LinearLayout switchParent;
    }

    private static class WalletHolder {
        private NikiCustomTextView walletName;
        private NikiCustomTextView walletNumber;
        private ImageView editIcon;
    }

    /**
     * Implemented by the screen hosting the list; its methods are called on the UI thread, from
     * click handlers or from getView.
     */
    public interface AccountActionListener {
        void onReminderToggled(Reminder reminder, boolean active);

        void onReminderClick(Reminder reminder);

        void onFooterClick();

        void onHeaderClick();

        void onWalletEdit(String phoneNumber, String merchant);

        void onTooltipRequested(View anchor, String tooltipText);
    }
}
