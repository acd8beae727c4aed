/*
 * Lists the promo codes available to the user and lets them enter and apply a code for a merchant.
 * onCreate sets up the toolbar, the list and an entry popup, opens that popup prefilled if the
 * launching intent carries promo data, then loads the list in a background task. Choosing a
 * merchant row fills the merchant, domain and subdomain fields that the apply button later sends.
 * applyPromoCode builds the request with a checksum, and PromoApplyTask shows the server's
 * message, may open a login dialog, and closes the screen a second after a success. A tooltip is
 * shown once on the adapter's request and dismissed by any interaction.
 */
package com.dalrinex.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalrinex.R;
import com.dalrinex.adapters.PromoCodesAdapter;
import com.dalrinex.tooltip.Tooltip;
import com.dalrinex.models.PromoCode;
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.NetworkUtils;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiUrls;
import com.dalrinex.widgets.NikiCustomTextView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NikiPromoCodesActivity extends NikiBaseActivity implements PromoCodesAdapter.PromoCodeListener {

    private RecyclerView promoList;
    private PromoCodesAdapter promoAdapter;

    private LinearLayout promoPopup;
    private EditText promoCodeInput;
    private Button applyButton, cancelButton;
    /**
     * Target of the code being entered: set by onPromoSelected and read by the apply button.
     * They stay null until a merchant is chosen, and domain and subdomain are null when the popup
     * is opened from intent data.
     */
    private String merchant, domain, subdomain;
    private NikiCustomTextView promoMessageText;
    /**
     * Set only by a successful apply response and never reset in this screen; finishIfPromoApplied
     * reads it after every response.
     */
    private boolean promoApplied = false;

    /**
     * Base of the sign-in address opened from the login dialog; the stored user id is appended as
     * its final query value.
     */
    private static String uberAuthUrl = "https://login.uber.com/oauth/authorize?response_type=code&client_id=YOUR_UBER_CLIENT_ID&scope=request+history+profile&state=";
    private NikiCustomTextView titleText;

    private NikiCustomTextView availableOffersButton;

    private Tooltip tooltip;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_promocodes);

        // One typeface loaded from assets is shared by the popup's message, the input and both
        // buttons.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");

        setupToolbar();

        promoList = (RecyclerView) findViewById(R.id.listPromoCodes);
        promoList.setLayoutManager(new LinearLayoutManager(this));
        promoAdapter = new PromoCodesAdapter(this);
        promoList.setAdapter(promoAdapter);

        availableOffersButton = (NikiCustomTextView) findViewById(R.id.btnAvailableOffers);
        availableOffersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://offers.example/offers/";
                Intent intent = new Intent(NikiPromoCodesActivity.this, NikiWebActivity.class);
                intent.putExtra("url_string", url);
                startActivity(intent);
            }
        });

        // The offers button appears only when a merchant offer value is stored; its click opens a
        // fixed address in the web screen regardless of that value.
        if (PreferenceStore.getInstance(this).getString("niki-sdk-merchant-offer") != null) {
            availableOffersButton.setVisibility(View.VISIBLE);
        } else {
            availableOffersButton.setVisibility(View.GONE);
        }

        // The adapter's listener is registered through its static setter.
        PromoCodesAdapter.setListener(this);
        promoPopup = (LinearLayout) findViewById(R.id.promoCodeContainer);
        cancelButton = (Button) findViewById(R.id.cancelApplyPromoPopup);
        // Cancel hides the popup and keyboard and clears both the message and the typed code, so
        // the next opening starts empty.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoPopup.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(promoCodeInput.getWindowToken(), 0);
                promoMessageText.setText("");
                promoMessageText.setVisibility(View.GONE);
                promoCodeInput.setText("");
            }
        });
        promoCodeInput = (EditText) findViewById(R.id.edtPromoCode);
        applyButton = (Button) findViewById(R.id.btnApplyPromo);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the trimmed input at click time, together with the merchant fields last
                // set by onPromoSelected.
                applyPromoCode(promoCodeInput.getText().toString().trim(), merchant, domain, subdomain);
            }
        });
        promoMessageText = (NikiCustomTextView) findViewById(R.id.promoMessage);

        promoCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field clears any earlier result message. The apply button's pressed
                // state mirrors whether anything has been typed, as a visual cue only, since the
                // button is never disabled.
                if (editable != null && editable.length() == 0) {
                    promoMessageText.setText("");
                    promoMessageText.setVisibility(View.GONE);
                    applyButton.setPressed(false);
                } else {
                    applyButton.setPressed(true);
                }
            }
        });
        promoMessageText.setTypeface(typeface);
        promoCodeInput.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
        applyButton.setTypeface(typeface);
        // A launch whose promocodeData holds both merchant and promocode opens the popup prefilled
        // for that merchant, with no domain or subdomain. Malformed JSON is printed and ignored,
        // and the list still loads below.
        try {
            String promoInfo = getIntent().getStringExtra("promocodeData");
            if (promoInfo != null) {
                JSONObject promoJson = new JSONObject(promoInfo);
                if (promoJson != null && promoJson.has("merchant") && promoJson.has("promocode")) {
                    onPromoSelected(promoJson.getString("merchant"), null, null, promoJson.getString("promocode"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadPromoCodes();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        titleText = (NikiCustomTextView) findViewById(R.id.niki_title);

        titleText.setText("Offers & Promocodes");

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

    /**
     * Starts the list request in the background; the result reaches the adapter in onPostExecute
     * on the main thread.
     */
    private void loadPromoCodes() {
        try {
            PromoCodesLoadTask loadTask = new PromoCodesLoadTask();
            loadTask.execute();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onPromoSelected(String merchant, String domain, String subDomain, String promoCode) {
        this.merchant = merchant;
        this.domain = domain;
        this.subdomain = subDomain;
        promoPopup.setVisibility(View.VISIBLE);
        promoCodeInput.setHint("Enter promocode for " + merchant);
        if (promoCode != null)
            promoCodeInput.setText(promoCode);
        else
            promoCodeInput.setText("");
        promoCodeInput.requestFocus();
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(promoCodeInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAppliedCouponsClicked() {
        promoPopup.setVisibility(View.GONE);
    }

    /**
     * The network call and JSON parsing run in doInBackground; onPostExecute hands the list to the
     * adapter on the main thread.
     */
    private class PromoCodesLoadTask extends AsyncTask<Void, Void, List<PromoCode>> {

        @Override
        protected List<PromoCode> doInBackground(Void... params) {
            return requestPromoCodes(params);
        }

        @Override
        protected void onPostExecute(List<PromoCode> promoCodes) {
            showPromoCodes(promoCodes);
        }

        /**
         * Sends the stored user id to the merchants list address and parses the body with Gson as
         * a JSON array of PromoCode; a null response gives null.
         * A body that is no such array gives null too.
         */
        protected List<PromoCode> requestPromoCodes(Void... params) {
            HashMap<String, String> queryMap = new HashMap<>();
            queryMap.put("userId", PreferenceStore.getInstance(NikiPromoCodesActivity.this).getString("niki-sdk-user-id"));
            String response = ApiClient.post(ApiUrls.listOfMerchantsUrl, queryMap);
            Logger.log("Promocodes", response);
            if (response != null) {
                Type listType = new TypeToken<List<PromoCode>>() {
                }.getType();
                try {
                    List<PromoCode> promoCodes = new Gson().fromJson(response, listType);
                    return promoCodes;
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void showPromoCodes(List<PromoCode> promoCodes) {
            super.onPostExecute(promoCodes);
            // A null or empty result leaves the adapter unchanged.
            if (promoCodes != null)
                if (promoCodes.size() > 0) {
                    promoAdapter.setPromoCodes(promoCodes);
                }
        }
    }

    private void applyPromoCode(String promocode, String merchant, String domain, String subdomain) {
        try {
            // Codes of one character or fewer after trimming are refused with a toast, so "A"
            // never reaches the server while "AB" does.
            if (promocode.trim().length() > 1) {
                // The body carries the entered code, the chosen merchant fields, session and
                // device ids, the stored location and merchant keys, and fixed version, platform
                // and channel values.
                JSONObject apiData = new JSONObject();
                apiData.put("userId", PreferenceStore.getInstance(this).getString("niki-sdk-user-id"));
                apiData.put("merchant", merchant);
                apiData.put("sessionId", PreferenceStore.getInstance(this).getString("session_id"));
                apiData.put("promocode", promocode.trim());
                apiData.put("domain", domain);
                apiData.put("subdomain", subdomain);
                apiData.put("version", "2.31");
                apiData.put("deviceId", Settings.Secure.getString(NikiPromoCodesActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID));
                apiData.put("sdkMerchant", PreferenceStore.getInstance(this).getString("niki-sdk-merchant-name"));
                apiData.put("platform", "mobile");
                apiData.put("channel", "pubnub");
                apiData.put("latitude", PreferenceStore.getInstance(this).getString("lastKnownLocation_lat"));
                apiData.put("longitude", PreferenceStore.getInstance(this).getString("lastKnownLocation_long"));
                apiData.put("merchantId", PreferenceStore.getInstance(this).getString("niki-sdk-unique-key"));

                // TreeMap orders the checksum fields by key, so the signed string always reads
                // promocode, sdkMerchant, userId. For code SAVE10, merchant name m and user u1,
                // the loop builds promocode=SAVE10&sdkMerchant=m&userId=u1& and the trailing
                // ampersand is removed below. A null value is appended as the text null.
                Map<String, String> checksumMap = new TreeMap<>();
                checksumMap.put("userId", PreferenceStore.getInstance(this).getString("niki-sdk-user-id"));
                checksumMap.put("sdkMerchant", PreferenceStore.getInstance(this).getString("niki-sdk-merchant-name"));
                checksumMap.put("promocode", promocode.trim());

                StringBuffer encryptBuffer = new StringBuffer();
                for (Map.Entry<String, String> entry : checksumMap
                        .entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    encryptBuffer.append(key + "=" + value + "&");
                }
                // The buffer always holds three entries at this point; the checks only guard the
                // removal of the final character.
                if (encryptBuffer.length() > 0) {
                    if (encryptBuffer.charAt(encryptBuffer.length() - 1) == '&') {
                        encryptBuffer.deleteCharAt(encryptBuffer.length() - 1);
                    }
                }
                // The checksum covers only the three fields above, not the whole body.
                apiData.put("checksum", NetworkUtils.generateHmac(this, encryptBuffer.toString()));
                PromoApplyTask applyTask = new PromoApplyTask();
                // Any exception while building the body is printed, and no request is sent.
                applyTask.execute(apiData);
            } else {
                Toast.makeText(this, "Enter Promo Code", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the prepared JSON in the background and updates the popup from the parsed response on
     * the main thread.
     */
    private class PromoApplyTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            return requestPromo(params);
        }

        @Override
        protected void onPostExecute(JSONObject promoResponse) {
            showApplyResult(promoResponse);
        }

        /**
         * Sends the first JSON argument as a string body; a null reply or any parsing error yields
         * null.
         */
        protected JSONObject requestPromo(JSONObject... params) {
            try {
                String promoResponse = ApiClient.post(ApiUrls.applyPromoCodeUrl, String.valueOf(params[0]));
                Logger.log("Promo Response", promoResponse);
                if (promoResponse != null) {
                    JSONObject promoJson = new JSONObject(promoResponse);
                    return promoJson;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showApplyResult(JSONObject promoResponse) {
            super.onPostExecute(promoResponse);
            try {
                // A null response changes nothing on screen but still reaches
                // finishIfPromoApplied.
                if (promoResponse != null) {
                    if (promoResponse.has("status") && promoResponse.has("message")) {
                        // A status of true shows the message in green and marks the code as
                        // applied; false shows it in red. A reply lacking status or message shows
                        // a generic error instead.
                        if (promoResponse.getBoolean("status")) {
                            promoMessageText.setVisibility(View.VISIBLE);
                            promoMessageText.setText(promoResponse.getString("message"));
                            promoMessageText.setTextColor(Color.parseColor("#15D300"));
                            promoApplied = true;
                        } else {
                            promoMessageText.setVisibility(View.VISIBLE);
                            promoMessageText.setText(promoResponse.getString("message"));
                            promoMessageText.setTextColor(Color.parseColor("#FE6D5D"));
                        }
                        // The mere presence of isAuthorized, whatever its value, replaces the
                        // message with the login dialog and hides the keyboard. This check runs
                        // after the status branch, so promoApplied may already be set.
                        if (promoResponse.has("isAuthorized")) {
                            promoMessageText.setVisibility(View.GONE);
                            showUberLoginDialog();
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(promoCodeInput.getWindowToken(), 0);
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        promoMessageText.setVisibility(View.VISIBLE);
                        promoMessageText.setText("Error applying promocode");
                        promoMessageText.setTextColor(Color.parseColor("#FE6D5D"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after every response, including null and error replies.
            finishIfPromoApplied();
        }


    }

    private void showUberLoginDialog() {
        // Builds a titleless dialog from the login layout, with a transparent window background.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");
        final Dialog uberLoginDialog = new Dialog(this);
        uberLoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.uber_login_popup, null);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText("Please log in to your Uber account just only once, for applying promocodes");
        Button btnLogin = (Button) dialogView.findViewById(R.id.btnUberLogin);
        btnLogin.setTypeface(typeface);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first; the web screen then opens the sign-in address with the
                // stored user id appended.
                uberLoginDialog.dismiss();
                String nikiUserId = PreferenceStore.getInstance(NikiPromoCodesActivity.this).getString("niki-sdk-user-id");
                String uberLoginUrl = uberAuthUrl + nikiUserId;
                startActivity(NikiWebActivity.newIntent(NikiPromoCodesActivity.this, uberLoginUrl));
            }
        });

        uberLoginDialog.setContentView(dialogView);
        uberLoginDialog.show();
        uberLoginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * After a successful apply the screen closes one second later, leaving the green message
     * visible in the meantime. The Handler is created on the main thread, so finish runs there.
     */
    private void finishIfPromoApplied() {
        if (promoApplied) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        if (promoPopup.isShown()) {
            promoPopup.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    @Override
    public void onShowTooltip(View targetView) {
        // Shows the tooltip only while the stored flag is unset, and sets the flag straight away,
        // so repeated adapter calls and later visits show nothing.
        if (targetView != null) {
            if (!PreferenceStore.getInstance(this).getBoolean("tooltip_promo_code")) {
                showTooltip(targetView);
                PreferenceStore.getInstance(this).putBoolean("tooltip_promo_code", true);
            }
        }
    }

    /*
 * Method for displaying the tooltip
 * param targetView : View object for which the tooltip to be displayed
 * */
    private void showTooltip(View targetView) {
        // Any failure while building or showing the tooltip is printed and ignored, so the list
        // stays usable.
        try {
            new Tooltip.TooltipBuilder(this)
                    .anchorView(targetView)
                    .text("Have a promocode? Tap 'Apply Promocode' to use")
                    .gravity(Gravity.BOTTOM)
                    .showArrow(true)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(true)
                    .onShowListener(new Tooltip.TooltipShowListener() {
                        @Override
                        public void onShow(Tooltip tooltip) {
                            NikiPromoCodesActivity.this.tooltip = tooltip;
                        }
                    })
                    .onDismissListener(new Tooltip.TooltipDismissListener() {
                        @Override
                        public void onDismiss(Tooltip tooltip) {
                            AnalyticsTracker.trackInternetStatus(NikiPromoCodesActivity.this, "Tooltip disappeared");
                            NikiPromoCodesActivity.this.tooltip = null;
                        }
                    })
                    .build()
                    .show();

            AnalyticsTracker.trackInternetStatus(NikiPromoCodesActivity.this, "Tooltip appeared", "Have a promocode? Tap 'Apply Promocode' to use");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
         * Method for hiding the tooltip
         * */
    private void hideTooltip() {
        // Clears the reference itself only when it dismisses a showing tooltip; in other cases the
        // dismiss listener clears it.
        if (tooltip != null) {
            if (tooltip.isShowing()) {
                tooltip.dismiss();
                tooltip = null;
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        hideTooltip();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideTooltip();
    }
}
