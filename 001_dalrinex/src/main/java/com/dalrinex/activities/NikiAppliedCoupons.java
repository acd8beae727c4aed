/*
 * Shows a read-only list of applied promo codes passed in by the starting intent. onCreate sets up
 * the toolbar and a vertical RecyclerView, then reads the "data" entry of the "bundle" extra as a
 * serializable List and hands it to AppliedCouponsAdapter. Without that bundle no adapter is
 * attached and the list stays empty. The toolbar back icon simply finishes the screen.
 */
package com.dalrinex.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.dalrinex.R;
import com.dalrinex.adapters.AppliedCouponsAdapter;
import com.dalrinex.util.Preferences;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;

public class NikiAppliedCoupons extends NikiBaseActivity {
    RecyclerView couponsList;
    AppliedCouponsAdapter couponsAdapter;
    NikiCustomTextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applied_coupons);
        setupToolbar();
        couponsList = (RecyclerView) findViewById(R.id.listViewAppliedCodes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        couponsList.setLayoutManager(layoutManager);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            // A raw List cast: the element type must be whatever AppliedCouponsAdapter expects. A
            // value that is not a List throws ClassCastException, and nothing here catches it.
            List coupons = (List) bundle.getSerializable("data");
            couponsAdapter = new AppliedCouponsAdapter(this, coupons);
            couponsList.setAdapter(couponsAdapter);
        }
    }

    /**
     * Uses the same Preferences keys as the other screens, with 0 meaning unset. The logo appears
     * only when a resource is set and the stored gravity is not Gravity.CENTER.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        titleView = (NikiCustomTextView) findViewById(R.id.niki_title);
        titleView.setText("Applied Promocodes");
        if (Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER && Preferences.getInstance(this).getInt("niki-logo-resource") != 0) {
            ImageView logoView = ((ImageView) findViewById(R.id.niki_logo));
            logoView.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
            logoView.setVisibility(View.VISIBLE);
        }
        if (Preferences.getInstance(this).getInt("niki-title-color") != 0) {
            titleView.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));
        }
        if (Preferences.getInstance(this).getInt("niki-back-icon") != 0) {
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


}
