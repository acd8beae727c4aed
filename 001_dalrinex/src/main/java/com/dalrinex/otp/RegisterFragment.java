/*
 * Collects a name and an email chosen from a Google account, then signs the user up with the phone
 * number that PhoneValidationFragment stored. The email field takes no typed input. Instead, the
 * Google Play services account chooser opens when the field is tapped or focused, or when this
 * page becomes visible, and onActivityResult writes the chosen account into the field.
 * submitRegistration validates both fields, builds a signed JSON body and runs a SignupTask.
 * registerCallback then marks the user as logged in and replaces the host activity with
 * NikiChatBaseActivity. Two labels let the user go back to change the number or ask for the OTP by
 * phone call.
 */
package com.dalrinex.otp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalrinex.R;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiEndpoints;
import com.dalrinex.webservices.SignupTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = RegisterFragment.class.getSimpleName();

    private EditText nameInput;
    private EditText emailInput;
    private Button submitButton;
    private SignupTask registerTask;
    /**
     * errorStatus is only ever made visible, when there is no network as the view is created.
     * Nothing here hides it again.
     */
    private NikiCustomTextView errorStatus, otpOnCallLabel, wrongNumberLabel, viewSmsLabel;
    private LinearLayout progressLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are bound in onViewCreated, which runs after this inflation.
        return inflater.inflate(R.layout.niki_register, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedBook.ttf");
        progressLayout = (LinearLayout) view.findViewById(R.id.niki_progress_layout);
        nameInput = (EditText) view.findViewById(R.id.editTxtName);
        emailInput = (EditText) view.findViewById(R.id.editTxtEmail);
        emailInput.setOnClickListener(this);
        emailInput.setTypeface(tf);
        nameInput.setTypeface(tf);
        Typeface tfMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");
        submitButton = (Button) view.findViewById(R.id.btnSubmit);
        submitButton.setTypeface(tfMedium);
        submitButton.setOnClickListener(this);
        // TYPE_NULL stops the soft keyboard from editing the email field, so its text comes only
        // from the account chooser. The same call below has the same effect.
        emailInput.setInputType(InputType.TYPE_NULL);
        errorStatus = (NikiCustomTextView) view.findViewById(R.id.errorStatusRegister);
        otpOnCallLabel = (NikiCustomTextView) view.findViewById(R.id.tvOTPOncall);
        otpOnCallLabel.setOnClickListener(this);
        wrongNumberLabel = (NikiCustomTextView) view.findViewById(R.id.tvWrongNumber);
        wrongNumberLabel.setOnClickListener(this);
        viewSmsLabel = (NikiCustomTextView) view.findViewById(R.id.tvViewSMSLabel);

        emailInput.setInputType(InputType.TYPE_NULL);

        // On focus, the chooser opens and the keyboard is hidden when the field is empty or its
        // untrimmed text fails isValidEmail. Once a valid address is set, later focus does not
        // reopen the chooser.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (
                            emailInput.getText().toString().trim().length() == 0 ||
                                    (emailInput.getText().toString().trim().length() > 0 && !isValidEmail(emailInput.getText().toString()))
                            ) {
                        pickGoogleAccount();
                        ((InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                    }
                }
            }

        });

        // A View keeps one click listener, so this replaces the fragment registered above. Taps on
        // the email field open the chooser even when a valid address is already set.
        emailInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickGoogleAccount();
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Submit becomes enabled once the name has a character and the email has more than
                // 3 characters, and it is disabled when the name is cleared. Changes to the email
                // alone never toggle it. A one-character name can enable the button, but
                // submitRegistration still requires two characters.
                if (s.length() >= 1) {
                    nameInput.setError(null);
                    if (emailInput.getText().toString().length() > 3) {
                        submitButton.setEnabled(true);
                    }
                }
                if (s.length() < 1) {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Network state is checked only once, when the view is created.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            errorStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSubmit) {
            submitRegistration();
        } else if (view.getId() == R.id.tvWrongNumber) {
            // Removes the stored number that PhoneValidationFragment uses to prefill its field and
            // to request an OTP without a tap, then moves the host to page 0.
            Preferences.getInstance(getActivity()).remove("niki-sdk-registered-phone-number");
            ((NikiRegisterActivity) getActivity()).setCurrentPage(0);
        } else if (view.getId() == R.id.tvOTPOncall) {
            // The label changes before the background call. The call's outcome is not reported
            // back to the label or the user.
            otpOnCallLabel.setText(getString(R.string.Calling));
            new OtpCallTask().execute();
        }
    }

    /**
     * If Google Play services is unavailable, shows the system error notification instead of the
     * chooser. Otherwise it opens the chooser limited to the listed account types, with
     * alwaysPromptForAccount set to false and request code 1, which onActivityResult matches.
     * Exceptions are printed and ignored.
     */
    private void pickGoogleAccount() {

        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(getActivity());

            Logger.debug("NikiRegisterActivity", "googleplay available returns " + result);

            if (result != ConnectionResult.SUCCESS) {
                googleAPI.showErrorNotification(getActivity(), result);
            } else {
                Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.gm.legacyimap"},
                        false, null, null, null, null);
                startActivityForResult(googlePicker, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled. Cancelling the chooser leaves the field
        // unchanged. KEY_ACCOUNT_NAME holds the chosen account's name, which for Google accounts
        // is the email address.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            emailInput.setText(accountName);
            emailInput.setError(null);
        }
    }

    private void submitRegistration() {

        try {
            // The name must have at least 2 characters after trimming: "A " fails and "Al" passes.
            if ((nameInput.getText().toString().trim().length() < 2)) {
                nameInput.setError("Enter name");
                return;
            }

            // The email is validated after trimming, unlike the untrimmed check in the focus
            // handler.
            if (isValidEmail(emailInput.getText().toString().trim())) {
                progressLayout.setVisibility(View.VISIBLE);
                JSONObject param = new JSONObject();
                // regId comes from the stored device id, and deviceId is the system ANDROID_ID.
                // metaData nests the merchant name and sends the stored unique key a second time
                // as accessToken.
                param.put("regId", Preferences.getInstance(getActivity()).getString("niki-sdk-device-id"));
                param.put("name", nameInput.getText().toString().trim());
                param.put("email", emailInput.getText().toString().trim());
                param.put("phoneNumber", Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                param.put("deviceId", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                param.put("isRegistered", false);
                param.put("version", "2.27");
                param.put("merchantId", Preferences.getInstance(getActivity()).getString("niki-sdk-unique-key"));
                param.put("token", Preferences.getInstance(getActivity()).getString("Token"));
                JSONObject metaData = new JSONObject();
                metaData.put("merchant", Preferences.getInstance(getActivity()).getString("niki-sdk-merchant-name"));
                metaData.put("accessToken", Preferences.getInstance(getActivity()).getString("niki-sdk-unique-key"));
                param.put("metaData", metaData);
                // The checksum covers only three fields, sorted by key. With values d, p and t,
                // the signed text is deviceId=d&phoneNumber=p&token=t. A missing stored value is
                // concatenated as the text null.
                Map<String, String> treemap = new TreeMap<>();
                treemap.put("phoneNumber", Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                treemap.put("deviceId", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                treemap.put("token", Preferences.getInstance(getActivity()).getString("Token"));

                StringBuffer stringBuffer = new StringBuffer();
                for (Map.Entry<String, String> entry : treemap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    stringBuffer.append(key+"="+value+"&");
                }
                if (stringBuffer.length() > 0) {
                    if (stringBuffer.charAt(stringBuffer.length() - 1) == '&') {
                        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                    }
                }
                String checksum = AppUtils.signWithSecret(getActivity(), stringBuffer.toString());
                param.put("checksum", checksum);
                Logger.debug("generated checksum", checksum);
                registerTask = new SignupTask(getActivity(), registerCallback, param.toString());
                // Runs with execute(), on the default serial executor, unlike the thread-pool run
                // on the phone page.
                registerTask.execute();
            } else {
                emailInput.setError("Enter valid email");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    ResultCallback registerCallback = new ResultCallback() {
        @Override
        public void onComplete() {

            if (getActivity() != null) {
                Logger.debug(TAG, "Registered");
                progressLayout.setVisibility(View.GONE);
                // The logged-in flag is set before the chat activity starts. finish() then removes
                // the registration activity, so Back does not return to it.
                Preferences.getInstance(getActivity()).putBoolean("is-niki-sdk-user-logged-in", true);
                getActivity().startActivity(new Intent(getActivity(), NikiChatBaseActivity.class));
                getActivity().finish();
            }
        }

        @Override
        public void onError(String error) {
            if (getActivity() != null) {
                progressLayout.setVisibility(View.GONE);
                Logger.debug(TAG, error);
                // Shows the error text passed to onError as is.
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time this page becomes visible, the chooser opens, even when an email is already
        // set.
        if (isVisibleToUser) {
            pickGoogleAccount();
        }
    }

    /**
     * Posts the stored phone number to the invite-code-on-call endpoint off the main thread.
     * Exceptions are printed and ignored, and nothing is passed back to the UI.
     */
    private class OtpCallTask extends AsyncTask<Void, Void, Void> {

        protected Void resendOtp(Void... params) {

            try {

                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("phoneNumber", Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                ApiClient.post(ApiEndpoints.INVITE_CODE_ON_CALL_URL, postParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // All work is delegated to resendOtp, which always returns null.
            return resendOtp(params);
        }
    }

}
