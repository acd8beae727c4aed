/*
 * Loads the URL from the "url_string" extra into a WebView with JavaScript, DOM storage and app
 * cache on, a progress bar that tracks loading, and a toolbar styled from Preferences. Each
 * finished page and each load error is sent to Mixpanel as an event with the URL and a
 * Unix-seconds timestamp. On recreation the WebView restores the state saved in
 * onSaveInstanceState instead of loading the URL again.
 */
package com.dalrinex.activities;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.util.Preferences;
import com.dalrinex.widgets.NikiCustomTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NikiWebActivity extends NikiBaseActivity {

    String url;
    private NikiCustomTextView titleView;
    private WebView webView;

    // The page screen for a URL
    public static Intent newIntent(Context context, String url) {
        return new Intent(context, NikiWebActivity.class).putExtra("url_string", url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this call comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.com_dalrinex_activity_right_in, R.anim.com_dalrinex_activity_close_scale);
        setContentView(R.layout.niki_activity_webview);
        final ProgressBar webLoading = (ProgressBar) findViewById(R.id.progress_bar_webview);
        webLoading.setIndeterminate(false);
        url = getIntent().getStringExtra("url_string");
        setupToolbar();
        webView = (WebView) findViewById(R.id.payment_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // A fresh start loads the extra's URL. A recreated activity restores the page and history
        // saved by webView.saveState.
        if (savedInstanceState == null) {
            webView.loadUrl(url);
        } else {
            webView.restoreState(savedInstanceState);
        }

        webView.setWebChromeClient(new WebChromeClient() {

            // progress runs from 0 to 100. At 100 the bar fades out, or is hidden below API 12
            // where View.animate is unavailable. Any lower value brings the bar back, so the next
            // navigation shows it again.
            public void onProgressChanged(WebView view, int progress) {
                webLoading.setProgress(progress);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    if (progress == 100) {
                        webLoading.animate().alpha(0f);

                    } else {
                        webLoading.setAlpha(1f);

                    }
                } else {
                    if (progress == 100) {
                        webLoading.setVisibility(View.GONE);
                    } else {
                        webLoading.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        webView.setWebViewClient(new WebViewClient() {


            // Records a "url failed" event with the failing URL. The outer catch also covers
            // getMixpanel or track throwing, so analytics errors never reach the WebView.
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                try {
                    MixpanelAPI mixpanelAPI = SdkInstance.getMixpanel();

                    JSONObject urlObj = new JSONObject();
                    String timestamp =
                            Long.valueOf(System.currentTimeMillis() / 1000).toString();

                    try
                    {
                        urlObj.put("timestamp", timestamp);
                        urlObj.put("url", failingUrl);
                        mixpanelAPI.track("url failed", urlObj);

                    } catch (JSONException e)
                    {
                        Log.e("NikiRegisterActivity", "unexpected Json exception", e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Records a "url loaded" event with the page URL and the same seconds timestamp when a
            // page finishes loading.
            public void onPageFinished(WebView view, String url) {
                try {

                    MixpanelAPI mixpanelAPI = SdkInstance.getMixpanel();

                    JSONObject urlObj = new JSONObject();
                    String timestamp =
                            Long.valueOf(System.currentTimeMillis() / 1000).toString();

                    try
                    {
                        urlObj.put("timestamp", timestamp);
                        urlObj.put("url", url);
                        mixpanelAPI.track("url loaded", urlObj);

                    } catch (JSONException e)
                    {
                        Log.e("NikiRegisterActivity", "unexpected Json exception", e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        titleView = (NikiCustomTextView) findViewById(R.id.niki_title);
        // With a stored merchant title the toolbar reads, for example, "Shop: Niki"; without one
        // it reads "Niki".
        String title = Preferences.getInstance(this).getString("niki-merchant-title");
        if (title != null) {
            titleView.setText(title + ": Niki");
        } else {
            titleView.setText("Niki");
        }

        if (Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER && Preferences.getInstance(this).getInt("niki-logo-resource") != 0) {
            ImageView iv = (ImageView) findViewById(R.id.niki_logo);
            iv.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
            iv.setVisibility(View.VISIBLE);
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
            public void onClick(View v) {
                NikiWebActivity.this.finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, keeping the page and history across rotation.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
