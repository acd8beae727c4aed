/*
 * Shows the user's past orders as a list that loads further pages as the user scrolls, and hands a
 * chosen "repeat order" summary back to whichever activity started it. loadOrders builds the
 * request options and runs an OrdersTask that reports back through ordersCallback. The callback
 * appends rows to the adapter, dismisses the first-page progress dialog and sets reachedEnd. The
 * scroll listener reads reachedEnd before asking for the next page, so that flag both marks the
 * last page and blocks overlapping requests. A repeat chosen here or on the detail screen is
 * returned under the "repeatOrder" extra, and then the activity finishes.
 */
package com.dalrinex.activities;

import android.app.Activity;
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
import com.dalrinex.adapters.OrderAdapter;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Preferences;
import com.dalrinex.models.Order;
import com.dalrinex.webservices.OrdersTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.HashMap;
import java.util.List;

public class NikiPastOrdersActivity extends NikiBaseActivity implements OrderAdapter.OrderActionListener {

    private RecyclerView pastOrdersList;
    private OrderAdapter ordersAdapter;
    private NikiCustomTextView noOrdersText, titleView;
    /**
     * Scratch values written and read only inside the scroll listener on each downward scroll
     * event.
     */
    private int firstVisiblePosition, visibleItemCount, totalItemCount;
    private OrdersTask ordersTask;
    private ProgressDialog progressDialog;
    /**
     * True while a next-page request is in flight and after the server reports the last page; only
     * onOrdersLoaded with isEnd false clears it.
     */
    public boolean reachedEnd = false;
    /**
     * Kept as a string because it is sent as-is as the "page" option; the scroll listener parses
     * it, adds one and stores it back.
     */
    private String pageNumber = "1";

    OrdersTask.OrdersCallback ordersCallback = new OrdersTask.OrdersCallback() {
        @Override
        public void onOrdersLoaded(List<Order> orders, boolean isEnd) {

            // Null or empty pages add nothing, but the dialog is still dismissed and reachedEnd is
            // still updated below.
            if(ordersAdapter != null && orders!= null && orders.size()> 0){

                ordersAdapter.addOrders(orders);
            }
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // isEnd false re-arms the scroll listener so the next near-bottom scroll requests
            // another page.
            if(isEnd){
                reachedEnd = true;
            }else{
                reachedEnd = false;
            }
        }

        @Override
        public void onOrdersEmpty() {
            // Leaves reachedEnd unchanged, so an empty first page does not by itself stop later
            // scroll-triggered requests.
            if(noOrdersText != null){
                noOrdersText.setVisibility(View.VISIBLE);
            }
            // These checks skip UI work once onDestroy has nulled the views.
            if(pastOrdersList != null){
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.com_dalrinex_activity_right_in, R.anim.com_dalrinex_activity_close_scale);
        setContentView(R.layout.niki_fragment_past_orders);

        setupToolbar();

        pastOrdersList = (RecyclerView)findViewById(R.id.pastOrdersList);
        noOrdersText = (NikiCustomTextView)findViewById(R.id.txtNoOrdersFound);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        pastOrdersList.setLayoutManager(layoutManager);
        ordersAdapter = new OrderAdapter(this, this);
        pastOrdersList.setAdapter(ordersAdapter);
        // The first page is requested before the scroll listener is attached, with the progress
        // dialog shown.
        loadOrders(pageNumber);

        // Load the next page when scrolling down near the end of the list
        pastOrdersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) can trigger paging.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    if (!reachedEnd) {
                        // Fires within five rows of the end: with 20 items, 6 visible and the
                        // first visible at 9, 6 + 9 = 15 >= 20 - 5, so page 2 is requested.
                        if ((visibleItemCount + firstVisiblePosition) >= totalItemCount - 5) {
                            // Set before the request so further scroll events don't start
                            // duplicate loads of the same page.
                            reachedEnd = true;
                            pageNumber = String.valueOf((Integer.parseInt(pageNumber) + 1));
                            loadOrders(pageNumber);
                        }
                    }
                }
            }
        });
    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        titleView = (NikiCustomTextView) findViewById(R.id.niki_title);
        titleView.setText("My Orders");

        // The logo is shown only when the stored gravity isn't CENTER and a nonzero drawable id is
        // stored.
        if(Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER){
            int logoId = Preferences.getInstance(this).getInt("niki-logo-resource");
            if(logoId != 0){
                ImageView logo = (ImageView)findViewById(R.id.niki_logo);
                logo.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
                logo.setVisibility(View.VISIBLE);
            }
        }

        // A stored value of 0 means no custom color, so the layout's default title color stays.
        if(Preferences.getInstance(this).getInt("niki-title-color")!=0)
            titleView.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));

        if(Preferences.getInstance(this).getInt("niki-back-icon")!=0) {
            toolbar.setNavigationIcon(Preferences.getInstance(this).getInt("niki-back-icon"));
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


    private void loadOrders(String pageNumber) {
        if (AppUtils.isNetworkAvailable(this)) {
            // Only page "1" gets the blocking dialog; later pages load silently and are appended.
            if (pageNumber!= null && pageNumber.equalsIgnoreCase("1")) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            HashMap<String, String> options = new HashMap<>();
            options.put("userId", Preferences.getInstance(this).getString("niki-sdk-user-id"));
            options.put("Platform", "mobile");
            options.put("page", pageNumber);
            options.put("SDKMerchant", Preferences.getInstance(this).getString("niki-sdk-merchant-name"));
            options.put("version", "2.27");
            // A new task is created for every page; all of them report to the same callback.
            ordersTask = new OrdersTask(ordersCallback, options);
            ordersTask.execute();
        } else {
            // Without a network, no request is made and only a toast is shown.
            Toast.makeText(this, "No network connection!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        overridePendingTransition(R.anim.com_dalrinex_activity_open_scale, R.anim.com_dalrinex_activity_right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With these nulled, a callback that arrives after destruction passes over the adapter and
        // text updates.
        pastOrdersList = null;
        ordersAdapter = null;
        noOrdersText = null;
    }

    @Override
    public void onRepeatOrder(String orderSummary) {

        // A null summary is ignored and the activity stays open.
        if(orderSummary!= null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("repeatOrder", orderSummary);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onOrderDetail(String orderId) {

        Intent intent = new Intent(this, NikiOrderDetailActivity.class);
        intent.putExtra("orderId", orderId);
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the detail screen's repeatOrder result on to this activity's caller, so both
        // screens close together.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String orderSummary = data.getStringExtra("repeatOrder");
                if (orderSummary != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("repeatOrder", orderSummary);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        }
    }
}
