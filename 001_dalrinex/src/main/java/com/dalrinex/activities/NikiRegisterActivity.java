/*
 * Runs sign-up: a user already flagged as logged in goes straight to the chat screen, otherwise
 * merchant details are fetched first. When that fetch succeeds, stored user data with name, email
 * and phone number is registered at once. Otherwise the three-page phone, OTP and register pager
 * is shown, with an onboarding overlay on top when onboarding data is available. Registration
 * sends a JSON body with a checksum over device id and phone number; success sets the logged-in
 * flag and opens chat. Fragments move through the pages with showPage and showFragment.
 */
package com.dalrinex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrinex.R;
import com.dalrinex.otp.ConfirmOtpFragment;
import com.dalrinex.otp.PhoneValidationFragment;
import com.dalrinex.otp.RegisterFragment;
import com.dalrinex.registration.OnboardingFragment;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.webservices.MerchantDetailsTask;
import com.dalrinex.webservices.ResponseListener;
import com.dalrinex.webservices.SignupTask;
import com.dalrinex.widgets.NikiCustomTextView;
import com.dalrinex.widgets.NikiNonSwipeViewPager;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NikiRegisterActivity extends NikiBaseActivity {
    private NikiNonSwipeViewPager viewPager;
    private RegisterPagerAdapter pagerAdapter;
    private NikiCustomTextView errorStatusView;
    private LinearLayout progressLayout;
    private OnboardingFragment onboardingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This flag is set only by registerCallback on success, so a returning user never sees the
        // pager.
        if (isUserLoggedIn()) {
            startActivity(new Intent(NikiRegisterActivity.this, NikiChatBaseActivity.class));
            finish();
        } else {
            setContentView(R.layout.niki_activity_register);

            viewPager = (NikiNonSwipeViewPager) findViewById(R.id.viewPagerRegister);
            pagerAdapter = new RegisterPagerAdapter(getSupportFragmentManager());

            errorStatusView = (NikiCustomTextView) findViewById(R.id.errorStatusRegisterActivity);
            progressLayout = (LinearLayout) findViewById(R.id.niki_progress_layout_register);
            // Without network the error view is shown and no fetch is made, leaving the pager
            // without an adapter.
            if (AppUtils.isNetworkAvailable(this)) {
                Logger.debug("Niki", "niki Internet Status OK");
                fetchMerchantInfo();
            } else {
                Logger.debug("Niki", "Internet Status Error");
                errorStatusView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isUserLoggedIn() {
        return Preferences.getInstance(this).getBoolean("is-niki-sdk-user-logged-in");
    }

    public void setCurrentPage(int i) {
        viewPager.setCurrentItem(i);
    }

    public void showPage(int i) {
        setCurrentPage(i);
    }

    /**
     * Moves i pages on from the one shown; the onboarding pages stand before the first page.
     */
    public void showFragment(int i) {
        // With the overlay up, showFragment(1) removes it and shows page 0; without it, from page
        // 0 showFragment(1) shows page 1, the OTP page.
        if (onboardingFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(onboardingFragment).commit();
            onboardingFragment = null;
            setCurrentPage(i - 1);
        } else {
            setCurrentPage(viewPager.getCurrentItem() + i);
        }
    }

    // shows the onboarding pages over the phone page when the onboarding data is there
    private void showOnboarding() {
        // The overlay is added only when this preference flag is true; otherwise the phone page
        // shows directly.
        if (Preferences.getInstance(this).getBoolean("onboard-data-available")) {
            onboardingFragment = new OnboardingFragment();
            // Added over the whole content view and kept in a field so showFragment can remove it
            // later.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, onboardingFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("Niki", "onResume()");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("Niki", "onPause()");
    }

    private void fetchMerchantInfo() {
        Logger.debug("Niki", "niki_zen5 going to fetchMerchantInfo()");
        progressLayout.setVisibility(View.VISIBLE);
        // The stored unique key identifies the merchant; the reply arrives in merchantCallback,
        // which hides the progress layout.
        new MerchantDetailsTask(this, Preferences.getInstance(this).getString("niki-sdk-unique-key"), merchantCallback)
                .execute();
    }

    private void registerUser(String name, String email, String phone) {
        try {
            Logger.debug("register", "register");
            progressLayout.setVisibility(View.VISIBLE);
            JSONObject params = new JSONObject();
            // The stored device id is sent as regId, separate from the system ANDROID_ID sent as
            // deviceId.
            params.put("regId", Preferences.getInstance(this).getString("niki-sdk-device-id"));
            params.put("name", name);
            params.put("email", email);
            params.put("phoneNumber", phone);
            params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("isRegistered", false);

            JSONObject metaData = new JSONObject();
            metaData.put("merchant", Preferences.getInstance(this).getString("niki-sdk-merchant-name"));
            metaData.put("accessToken", Preferences.getInstance(this).getString("niki-sdk-unique-key"));
            // The same stored unique key is sent both as accessToken inside metaData and as
            // merchantId.
            params.put("metaData", metaData);
            params.put("version", "2.27");
            params.put("merchantId", Preferences.getInstance(this).getString("niki-sdk-unique-key"));

            // generate checksum
            Map<String, String> sortedParamMap = new TreeMap<>();
            // TreeMap keeps keys sorted, so the string is always
            // "deviceId=<id>&phoneNumber=<number>"; the phone number here comes from the
            // registered-number preference, not the phone argument.
            sortedParamMap.put("phoneNumber", Preferences.getInstance(this).getString("niki-sdk-registered-phone-number"));
            sortedParamMap.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> entry : sortedParamMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                sb.append(key + "=" + value + "&");
            }
            // Drops the trailing '&' left by the loop; the length check covers an empty map.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '&') {
                sb.deleteCharAt(sb.length() - 1);
            }
            // The joined string is signed by AppUtils.signWithSecret and sent as the checksum
            // field.
            String checksum = AppUtils.signWithSecret(this, sb.toString());
            params.put("checksum", checksum);
            Logger.debug("Checksum string", sb.toString());
            Logger.debug("generated checksum", checksum);
            // The whole JSON object is sent as a string; the outcome goes to registerCallback.
            new SignupTask(this, registerCallback, String.valueOf(params)).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("******", "Register onDestroy()");
        super.onDestroy();
    }

    ResultCallback registerCallback = new ResultCallback() {
        @Override
        public void onComplete() {
            Logger.debug("Niki", "Registered");
            progressLayout.setVisibility(View.GONE);
            // Stored before leaving so the next launch takes the logged-in branch in onCreate.
            Preferences.getInstance(NikiRegisterActivity.this).putBoolean("is-niki-sdk-user-logged-in", true);
            startActivity(new Intent(NikiRegisterActivity.this, NikiChatBaseActivity.class));
            finish();
        }

        @Override
        public void onError(final String error) {
            try {
                progressLayout.setVisibility(View.GONE);
                Logger.debug("Niki", error);
                // On failure the user stays on the current page and can retry.
                Toast.makeText(NikiRegisterActivity.this, error, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    ResponseListener merchantCallback = new ResponseListener() {
        @Override
        public void onSuccess(final String merchantInfo) {

            // View changes are posted to the UI thread, whichever thread the task calls back on.
            NikiRegisterActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Logger.debug("Niki", "Success in merchant response from server!");
                        Logger.debug("Merchant", merchantInfo);
                        // The merchant reply is only logged; the choice of path depends on stored
                        // user data alone.
                        String userData = Preferences.getInstance(NikiRegisterActivity.this).getString("niki-sdk-user-data");
                        if (userData != null) {
                            Logger.debug("Niki", "Initializing with userData: - " + userData);
                            JSONObject jsonObject = new JSONObject(userData);
                            if (jsonObject != null) {
                                String name, email, phoneNumber;
                                // All three fields must be present to skip the pager; missing any
                                // one falls back to the phone page.
                                if (jsonObject.has("name") && jsonObject.has("email") && jsonObject.has("phoneNumber")) {
                                    Logger.debug("Niki", "Initializing Register Fragment");
                                    name = jsonObject.getString("name");
                                    email = jsonObject.getString("email");
                                    phoneNumber = jsonObject.getString("phoneNumber");
                                    registerUser(name, email, phoneNumber);
                                } else {
                                    Logger.debug("Niki", "Initializing PhoneNumber  Fragment");
                                    // The adapter is set only on these fallback paths, so pages
                                    // exist only after merchant details arrive.
                                    viewPager.setAdapter(pagerAdapter);
                                    setCurrentPage(0);
                                    showOnboarding();
                                    progressLayout.setVisibility(View.GONE);
                                }
                            } else {
                                Logger.debug("Niki", "Initializing PhoneNumber  Fragment with null jsonObject");
                                viewPager.setAdapter(pagerAdapter);
                                setCurrentPage(0);
                                showOnboarding();
                                progressLayout.setVisibility(View.GONE);
                            }
                        } else {
                            Logger.debug("Niki", "Initializing PhoneNumber  Fragment with null userData");
                            viewPager.setAdapter(pagerAdapter);
                            setCurrentPage(0);
                            showOnboarding();
                            progressLayout.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        // Any JSON parse failure takes the same fallback as missing data, so the
                        // user can still register manually.
                        e.printStackTrace();
                        Logger.debug("Niki", "Initializing PhoneNumber  Fragment After exception");
                        viewPager.setAdapter(pagerAdapter);
                        setCurrentPage(0);
                        showOnboarding();
                        progressLayout.setVisibility(View.GONE);
                    }

                }
            });

        }

        @Override
        public void onError(final String response) {
            try {
                // On error the pager is never given an adapter; only a toast is shown and progress
                // hidden.
                NikiRegisterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Logger.debug("Niki", "Error in merchant response from server!");
                        Toast.makeText(NikiRegisterActivity.this, response, Toast.LENGTH_SHORT).show();
                        progressLayout.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                Logger.debug("Niki", "Error in merchant response from server! Exception");
                e.printStackTrace();
            }

        }
    };

    /**
     * Fixed three-page flow: 0 phone validation, 1 OTP confirmation, 2 registration form; each
     * page is created fresh by getItem.
     */
    private class RegisterPagerAdapter extends FragmentStatePagerAdapter {

        public RegisterPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new PhoneValidationFragment();
                case 1:
                    return new ConfirmOtpFragment();
                case 2:
                    return new RegisterFragment();
                default:
                    // Indices outside 0 to 2 fall back to the phone validation page.
                    return new PhoneValidationFragment();
            }


        }

        @Override
        public int getCount() {
            return 3;
        }
    }

}
