/*
 * Shows the user's past orders in a paged list and hands a chosen order id back to the calling
 * screen so it can be repeated. onCreate builds the toolbar and list and requests page 1. A scroll
 * listener then requests later pages as the user nears the end. Every page goes through loadOrders
 * into an OrdersTask, whose listener appends the results to the adapter and updates
 * lastPageReached. The repeat id reaches the caller either directly from a row's repeat action or
 * relayed from the detail screen through onActivityResult. A tooltip on the repeat control is
 * shown once, on the adapter's request, and is dismissed on any user interaction or on destroy.
 */
package com.dalrinex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrinex.R;
import com.dalrinex.adapters.PastOrdersAdapter;
import com.dalrinex.tooltip.Tooltip;
import com.dalrinex.models.Order;
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.NetworkUtils;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.OrdersTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.HashMap;
import java.util.List;

public class NikiPastOrdersActivity extends NikiBaseActivity implements PastOrdersAdapter.PastOrderListener {

    private RecyclerView ordersList;
    private PastOrdersAdapter ordersAdapter;
    private NikiCustomTextView noOrdersText;
    /**
     * Serves two roles: it is true while a page request is in flight, so scrolling cannot start a
     * second one, and true once the server reports the last page. Only onOrdersLoaded sets it
     * back to false.
     */
    public boolean lastPageReached = false;

    /**
     * Scratch copies of the layout manager's counts, refreshed on each downward scroll and read
     * only by the paging check.
     */
    private int firstVisiblePosition, visibleItemCount, totalItemCount;

    /**
     * Kept as a string because it is sent as a query value; for each new page it is parsed,
     * incremented and turned back into a string.
     */
    private String currentPage = "1";
    private ProgressDialog progressDialog;

    private NikiCustomTextView titleText;
    private Tooltip tooltip;
    /**
     * Prevents a second tooltip within this screen's lifetime, on top of the persisted flag
     * checked in onShowToolTip.
     */
    private boolean tooltipShown = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.com_dalrinex_activity_right_in, R.anim.com_dalrinex_activity_close_scale);
        setContentView(R.layout.niki_fragment_past_orders);

        setupToolbar();

        ordersList = (RecyclerView) findViewById(R.id.pastOrdersList);
        noOrdersText = (NikiCustomTextView) findViewById(R.id.txtNoOrdersFound);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        ordersList.setLayoutManager(layoutManager);

        ordersAdapter = new PastOrdersAdapter(this, this);
        ordersList.setAdapter(ordersAdapter);

        // Page 1 is requested before the scroll listener exists, so the first page never depends
        // on a scroll event.
        loadOrders(currentPage);

        ordersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (positive dy) can trigger paging; upward scrolls and
                // passes with dy of 0 are ignored.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    // Loads the next page when the last visible row is within five of the end. For
                    // example, 6 visible rows starting at position 10 of 20 gives 16, which
                    // reaches 20 - 5 = 15, so page 2 is requested. Setting lastPageReached first
                    // blocks repeated triggers while that request runs.
                    if (!lastPageReached && (visibleItemCount + firstVisiblePosition >= totalItemCount - 5)) {
                        lastPageReached = true;
                        currentPage = String.valueOf(Integer.parseInt(currentPage) + 1);
                        loadOrders(currentPage);
                    }
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        titleText = (NikiCustomTextView) findViewById(R.id.niki_title);

        titleText.setText("My Orders");

        // The custom logo is shown only when the stored gravity is not centred and a logo resource
        // id is stored; a stored 0 means none.
        if (PreferenceStore.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER) {
            if (PreferenceStore.getInstance(this).getInt("niki-logo-resource") != 0) {
                ImageView logoImage = (ImageView) findViewById(R.id.niki_logo);
                logoImage.setImageResource(PreferenceStore.getInstance(this).getInt("niki-logo-resource"));
                logoImage.setVisibility(View.VISIBLE);
            }
        }
        if (PreferenceStore.getInstance(this).getInt("niki-title-color") != 0) {
            titleText.setTextColor(PreferenceStore.getInstance(this).getInt("niki-title-color"));
        }

        // A stored back icon of 0 falls back to the bundled back drawable.
        if (PreferenceStore.getInstance(this).getInt("niki-back-icon") != 0) {
            toolbar.setNavigationIcon(PreferenceStore.getInstance(this).getInt("niki-back-icon"));
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadOrders(String page) {

        // check if the phone is connected to the network
        if (NetworkUtils.isNetworkAvailable(this)) {
            // check if we need to show the progress dialog
            if (page != null && page.equalsIgnoreCase("1")) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            // The query combines the stored user id and merchant name with the requested page and
            // fixed platform and version values.
            HashMap<String, String> queryMap = new HashMap<>();
            queryMap.put("userId", PreferenceStore.getInstance(this).getString("niki-sdk-user-id"));
            queryMap.put("Platform", "mobile");
            queryMap.put("page", page);
            queryMap.put("SDKMerchant", PreferenceStore.getInstance(this).getString("niki-sdk-merchant-name"));
            queryMap.put("version", "2.31");
            ordersTask = new OrdersTask(ordersListener, queryMap);
            ordersTask.execute();

        } else {
            Toast.makeText(this, "No network connection!", Toast.LENGTH_SHORT).show();
            // Nothing was requested: the scroll listener's block and page step are undone, so the
            // next scroll asks for this page again.
            lastPageReached = false;
            currentPage = String.valueOf(Integer.parseInt(page) - 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private OrdersTask ordersTask;


    @Override
    public void onStop() {
        super.onStop();
        overridePendingTransition(R.anim.com_dalrinex_activity_open_scale, R.anim.com_dalrinex_activity_right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views and adapter are nulled so that a fetch finishing after destroy finds them null
        // in the listener and skips its UI updates. The tooltip is dismissed so it does not
        // outlive the window.
        ordersList = null;
        ordersAdapter = null;
        noOrdersText = null;
        hideTooltip();
        // The running fetch is cancelled and its dialog dismissed, so neither outlives the window.
        if (ordersTask != null)
            ordersTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onRepeatClicked(String orderId) {
        if (orderId != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("repeatOrder", orderId);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Applies fetch results to this activity's fields; the null checks cover callbacks that arrive
     * after onDestroy.
     */
    OrdersTask.OrdersCallback ordersListener = new OrdersTask.OrdersCallback() {

        @Override
        public void onOrdersLoaded(List<Order> orders, boolean isLastPage) {
            // A null or empty page adds nothing, but it still dismisses the dialog and takes the
            // server's last-page flag. That flag also clears the in-flight block set by the scroll
            // listener.
            if (ordersAdapter != null)
                if (orders != null && orders.size() > 0)
                    ordersAdapter.addOrders(orders);
            if (progressDialog != null)
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            lastPageReached = isLastPage;
        }

        @Override
        public void onOrdersEmpty() {
            // lastPageReached is not changed here, so once a later page reports no orders the
            // scroll listener stops requesting pages.
            if (noOrdersText != null) {
                noOrdersText.setVisibility(View.VISIBLE);
            }
            // The dialog is dismissed only while ordersList is still set, that is, before
            // onDestroy has run.
            if (ordersList != null)
                if (progressDialog != null)
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
        }
    };

    @Override
    public void onOrderClicked(String orderId) {
        // Request code 1 ties the detail screen's result to the check in onActivityResult.
        Intent details = new Intent(this, NikiOrderDetailActivity.class);
        details.putExtra("orderId", orderId);
        startActivityForResult(details, 1);
    }

    @Override
    public void onShowToolTip(View targetView) {

        if (targetView != null) {
            // The tooltip appears at most once: the in-memory flag covers repeated adapter calls
            // during this screen, and the stored flag covers later visits.
            if (!PreferenceStore.getInstance(this).getBoolean("tooltip_order_repeat") && !tooltipShown) {
                showTooltip(targetView);
                tooltipShown = true;
                PreferenceStore.getInstance(this).putBoolean("tooltip_order_repeat", true);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A repeat chosen on the detail screen is passed straight on to this screen's caller under
        // the same repeatOrder key. The caller therefore sees one result shape, whichever screen
        // the choice came from.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String orderId = data.getStringExtra("repeatOrder");
                if (orderId != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("repeatOrder", orderId);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        }
    }

    /*
  * Method for displaying the tooltip
  * param targetView : View object for which the tooltip to be displayed
  * */
    private void showTooltip(View targetView) {
        // Any failure while building or showing the tooltip is printed and otherwise ignored, so a
        // tooltip problem never blocks the list.
        try {
            new Tooltip.TooltipBuilder(this)
                    .anchorView(targetView)
                    .text("Repeat a past transaction in seconds")
                    .gravity(Gravity.BOTTOM)
                    .showArrow(true)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(true)
                    .onShowListener(new Tooltip.TooltipShowListener() {
                        @Override
                        public void onShow(Tooltip tooltip) {
                            // The shown tooltip is kept so hideTooltip can dismiss it; the dismiss
                            // listener clears the reference again.
                            NikiPastOrdersActivity.this.tooltip = tooltip;
                        }
                    })
                    .onDismissListener(new Tooltip.TooltipDismissListener() {
                        @Override
                        public void onDismiss(Tooltip tooltip) {
                            NikiPastOrdersActivity.this.tooltip = null;
                            AnalyticsTracker.trackInternetStatus(NikiPastOrdersActivity.this, "Tooltip disappeared");
                        }
                    })
                    .build()
                    .show();

            AnalyticsTracker.trackInternetStatus(NikiPastOrdersActivity.this, "Tooltip appeared", "Repeat a past transaction in seconds");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
 * Method for hiding the tooltip
 * */
    private void hideTooltip() {
        if (tooltip != null) {
            if (tooltip.isShowing()) {
                tooltip.dismiss();
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        hideTooltip();
    }
}
