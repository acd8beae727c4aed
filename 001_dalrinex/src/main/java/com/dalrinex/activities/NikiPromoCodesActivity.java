/*
 * Lists promo entries loaded in the background and lets the user type a code and apply it to the
 * selected entry. Picking an entry in onPromoSelected stores merchant, domain and subdomain and
 * opens the input panel. Apply sends those, with the trimmed code and a checksum signed over three
 * key-sorted fields, to ApplyPromoTask on a background thread. The reply sets the message text and
 * color and can set promoApplied or open a login dialog. finishAfterDelay then closes the screen
 * one second after a success. The selection fields and promoApplied are the state shared between
 * the listener callbacks and the tasks.
 */
package com.dalrinex.activities;

import android.app.Activity;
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
import com.google.gson.reflect.TypeToken;
import com.dalrinex.R;
import com.dalrinex.adapters.PromoCodeAdapter;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.AppUtils;
import com.dalrinex.models.PromoCode;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiEndpoints;
import com.dalrinex.widgets.NikiCustomTextView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NikiPromoCodesActivity extends NikiBaseActivity implements PromoCodeAdapter.PromoActionListener{

    private RecyclerView promoList;
    private PromoCodeAdapter promoAdapter;
    /**
     * Set only in onPromoSelected and null until an entry is picked; applyPromoCode sends them
     * unchanged.
     */
    private String merchant, domain, subdomain;
    private NikiCustomTextView promoMessageView;
    private LinearLayout promoContainer;
    private Button cancelButton, applyButton;
    private EditText promoCodeInput;
    private NikiCustomTextView availableOffersButton, titleView;
    /**
     * Becomes true on a successful apply and is never reset; finishAfterDelay reads it.
     */
    private boolean promoApplied = false;

    /**
     * Ends with "state=", so the dialog's button appends the stored user id as the state value.
     */
    private static String UBER_AUTH_URL ="https://login.uber.com/oauth/authorize?response_type=code&client_id=YOUR_UBER_CLIENT_ID&scope=request+history+profile&state=";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_promocodes);

        // Loaded once here and applied to the message, input and both buttons at the end of
        // onCreate.
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");
        setupToolbar();

        promoList = (RecyclerView)findViewById(R.id.listPromoCodes);
        promoList.setLayoutManager(new LinearLayoutManager(this));
        promoAdapter = new PromoCodeAdapter(this);
        promoList.setAdapter(promoAdapter);
        availableOffersButton = (NikiCustomTextView)findViewById(R.id.btnAvailableOffers);

        availableOffersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the same fixed offers page in the web activity whatever entry is selected.
                String url = "https://shop.example/offers/";
                Intent intent = new Intent(NikiPromoCodesActivity.this,NikiWebActivity.class);
                intent.putExtra("url_string",url);
                startActivity(intent);
            }
        });

        // Only whether a merchant-offer string is stored matters; its value is never read.
        if(Preferences.getInstance(this).getString("niki-sdk-merchant-offer") != null) {
            availableOffersButton.setVisibility(View.VISIBLE);
        } else {
            availableOffersButton.setVisibility(View.GONE);

        }

        // Registers this activity through the adapter's static setter, so a tapped entry reaches
        // onPromoSelected.
        PromoCodeAdapter.setListener(this);
        promoContainer = (LinearLayout)findViewById(R.id.promoCodeContainer);
        cancelButton = (Button)findViewById(R.id.cancelApplyPromoPopup);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel hides the panel and keyboard and clears the message and input, but keeps
                // the last selected merchant, domain and subdomain.
                promoContainer.setVisibility(View.GONE);
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // promoCodeInput is assigned after this listener is created; that works because it
                // is read only on click, when onCreate has finished.
                inputManager.hideSoftInputFromWindow(promoCodeInput.getWindowToken(), 0);
                promoMessageView.setText("");
                promoMessageView.setVisibility(View.GONE);
                promoCodeInput.setText("");

            }
        });
        promoCodeInput = (EditText)findViewById(R.id.edtPromoCode);
        applyButton = (Button)findViewById(R.id.btnApplyPromo);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the trimmed input against whichever entry was selected last.
                applyPromoCode(promoCodeInput.getText().toString().trim(), merchant, domain, subdomain);

            }
        });
        promoMessageView = (NikiCustomTextView)findViewById(R.id.promoMessage);

        promoCodeInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {

                // Emptying the input also hides any earlier result message; the apply button's
                // pressed state tracks whether there is text.
                if (s != null && s.length() == 0) {
                    promoMessageView.setText("");
                    promoMessageView.setVisibility(View.GONE);
                    applyButton.setPressed(false);

                } else
                    applyButton.setPressed(true);
            }
        });
        promoMessageView.setTypeface(font);
        promoCodeInput.setTypeface(font);
        cancelButton.setTypeface(font);
        applyButton.setTypeface(font);


        // Runs after every view is wired, so onPostExecute can fill the adapter.
        loadPromoCodes();
    }


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        titleView = (NikiCustomTextView) findViewById(R.id.niki_title);
        titleView.setText("Offers & Promocodes");
        if(Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER) {
            int logoId = Preferences.getInstance(this).getInt("niki-logo-resource");
            if(logoId != 0) {
                ImageView logo = (ImageView) findViewById(R.id.niki_logo);
                logo.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
                logo.setVisibility(View.VISIBLE);
            }
        }
        if(Preferences.getInstance(this).getInt("niki-title-color")!=0)
            titleView.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));
        if(Preferences.getInstance(this).getInt("niki-back-icon")!=0)
            toolbar.setNavigationIcon(Preferences.getInstance(this).getInt("niki-back-icon"));
        else
            toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loadPromoCodes(){
        try {
            LoadPromoCodesTask loadTask = new LoadPromoCodesTask();
            loadTask.execute();
        } catch(Exception e){
            e.getMessage();
        }
    }

    @Override
    public void onPromoSelected(String merchant, String domain, String subdomain) {

        this.merchant = merchant;
        this.domain = domain;
        this.subdomain = subdomain;
        // Shows the panel and requests focus before asking for the keyboard, because SHOW_IMPLICIT
        // needs a focused view.
        promoContainer.setVisibility(View.VISIBLE);
        promoCodeInput.requestFocus();
        try{
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(promoCodeInput, InputMethodManager.SHOW_IMPLICIT);
        }catch (Exception e){

        }
    }

    private void applyPromoCode(String promocode, String merchantId, String domain, String subdomain){
         try{
             // The trimmed code must be longer than one character: "A" only gives a toast, while
             // "AB" builds and sends a request.
             if (promocode.trim().length() > 1) {

                 JSONObject jsonParams = new JSONObject();
                 jsonParams.put("userId", Preferences.getInstance(this).getString("niki-sdk-user-id"));
                 jsonParams.put("merchant", merchantId);
                 jsonParams.put("sessionId", Preferences.getInstance(this).getString("session_id"));
                 jsonParams.put("promocode", promocode.trim());
                 jsonParams.put("domain", domain);
                 jsonParams.put("subdomain", subdomain);
                 jsonParams.put("version", "2.27");
                 // The device id comes from Settings.Secure.ANDROID_ID.
                 jsonParams.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                 jsonParams.put("sdkMerchant", Preferences.getInstance(this).getString("niki-sdk-merchant-name"));
                 jsonParams.put("platform", "mobile");
                 jsonParams.put("channel", "pubnub");
                 jsonParams.put("latitude", Preferences.getInstance(this).getString("lastKnownLocation_lat"));
                 jsonParams.put("longitude", Preferences.getInstance(this).getString("lastKnownLocation_long"));
                 jsonParams.put("merchantId", Preferences.getInstance(this).getString("niki-sdk-unique-key"));
                 // Checksum is computed over the key-sorted parameters joined as key=value&...
                 Map<String, String> signParams = new TreeMap<>();
                 // Only these three fields are signed. The TreeMap orders them promocode,
                 // sdkMerchant, userId, so userId=u1, sdkMerchant=m and code SAVE give
                 // "promocode=SAVE&sdkMerchant=m&userId=u1".
                 signParams.put("userId", Preferences.getInstance(this).getString("niki-sdk-user-id"));
                 signParams.put("sdkMerchant", Preferences.getInstance(this).getString("niki-sdk-merchant-name"));
                 signParams.put("promocode", promocode.trim());

                 StringBuffer stringBuilder = new StringBuffer();
                 for (Map.Entry<String, String> entry : signParams.entrySet()) {
                     String key = entry.getKey();
                     String values = entry.getValue();
                     // String concatenation writes a null value as the text "null" in the signed
                     // string.
                     stringBuilder.append(key + "=" + values+"&");

                 }
                 // Removes the trailing '&' left by the loop, so the string ends on the last
                 // value.
                 if (stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '&') {
                     stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                 }

                 // The checksum goes into the request body next to the full parameter set, though
                 // it covers only the three sorted fields.
                 String signature = AppUtils.signWithSecret(this, stringBuilder.toString());
                 jsonParams.put("checksum", signature);
                 ApplyPromoTask applyPromoTask = new ApplyPromoTask();
                 applyPromoTask.execute(jsonParams);

             } else {
                 Toast.makeText(this, "Enter Promo Code", Toast.LENGTH_SHORT).show();
             }
         }catch (Exception e){
             e.printStackTrace();
         }
    }


    private class LoadPromoCodesTask extends AsyncTask<Void, Void, List<PromoCode>>{

        @Override
        protected List<PromoCode> doInBackground(Void... voids) {

            HashMap<String, String> options = new HashMap<>();
            options.put("userId", Preferences.getInstance(NikiPromoCodesActivity.this).getString("niki-sdk-user-id"));

            // Sends only the user id; a non-null response is parsed by Gson as a JSON array of
            // PromoCode.
            String promoResponse = ApiClient.requestWithParams(ApiEndpoints.MERCHANTS_LIST_URL, options);
            Logger.debug("Promocodes", promoResponse);

            if(promoResponse != null) {

                Type listType = new TypeToken<List<PromoCode>>() {
                }.getType();
                List<PromoCode> promoCodesList = new Gson().fromJson(promoResponse, listType);
                return promoCodesList;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<PromoCode> promoCodes) {
            super.onPostExecute(promoCodes);
            // A null or empty result leaves the adapter as it was; no empty-state view is shown.
            if (promoCodes != null && promoCodes.size() > 0) {
                promoAdapter.setPromoCodes(promoCodes);
            }
        }
    }

    private class ApplyPromoTask extends AsyncTask<JSONObject, Void, JSONObject>{

        @Override
        protected JSONObject doInBackground(JSONObject... params) {

            JSONObject promoResponse = null;
            try {
                // The request body is the JSON text of the first parameter; a null response or any
                // exception makes the task return null.
                String response = ApiClient.requestWithJson(ApiEndpoints.APPLY_PROMO_CODE_URL, String.valueOf(params[0]));
                Logger.debug("Promo Response", response);
                if(response == null)
                    return null;
                promoResponse = new JSONObject(response);
                return promoResponse;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject promoResponse) {
            super.onPostExecute(promoResponse);

            try {
                if (promoResponse != null) {
                    // A reply lacking either "status" or "message" shows the generic red error
                    // instead.
                    if (promoResponse.has("status") && promoResponse.has("message")) {

                        // A true status gives a green message and sets promoApplied; a false one
                        // gives the same message in red.
                        if (promoResponse.getBoolean("status")) {
                            promoMessageView.setVisibility(View.VISIBLE);
                            promoMessageView.setText(promoResponse.getString("message"));
                            promoMessageView.setTextColor(Color.parseColor("#15D300"));
                            promoApplied = true;
                        } else {
                            promoMessageView.setVisibility(View.VISIBLE);
                            promoMessageView.setText(promoResponse.getString("message"));
                            promoMessageView.setTextColor(Color.parseColor("#FE6D5D"));
                        }
                        // Any "isAuthorized" key, whatever its value, replaces the message with
                        // the login dialog and hides the keyboard.
                        if (promoResponse.has("isAuthorized")) {
                            promoMessageView.setVisibility(View.GONE);
                            showUberLoginDialog();
                            try{
                                InputMethodManager inputManager = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(promoCodeInput.getWindowToken(), 0);
                            } catch (Exception ex){}

                        }
                    } else {
                        promoMessageView.setVisibility(View.VISIBLE);
                        promoMessageView.setText("Error applying promocode");
                        promoMessageView.setTextColor(Color.parseColor("#FE6D5D"));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Runs whatever the outcome, including a null reply, but closes the screen only after
            // a successful apply.
            finishAfterDelay();
        }
    }

    private void showUberLoginDialog(){

        Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");
        final Dialog dialog = new Dialog(NikiPromoCodesActivity.this);
        // Must come before the dialog's setContentView, because window features can't be requested
        // once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.uber_login_popup, null);

        TextView txtMessage = (TextView) view.findViewById(R.id.tvMessage);
        txtMessage.setText("Please log in to your Uber account just only once, for applying promocodes");

        Button btnUberLogin = (Button) view.findViewById(R.id.btnUberLogin);
        btnUberLogin.setTypeface(fontBold);
        btnUberLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Builds the authorize URL with the stored user id as its state parameter.
                String UBER_LOGIN = UBER_AUTH_URL+Preferences.getInstance(NikiPromoCodesActivity.this).getString("niki-sdk-user-id");
                // Dismisses the dialog first, then starts the intent built by
                // NikiWebViewActivity.a for that URL.
                startActivity(NikiWebViewActivity.a(NikiPromoCodesActivity.this, UBER_LOGIN));
            }
        });
        dialog.setContentView(view);
        dialog.show();
        // Makes the dialog window's background transparent once the dialog is shown.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void finishAfterDelay(){
        if(promoApplied){
            // This Handler uses the main looper, because onPostExecute runs on the main thread;
            // the one-second delay leaves the success message on screen before finish.
            Handler myHandler = new Handler();
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
    }

}
