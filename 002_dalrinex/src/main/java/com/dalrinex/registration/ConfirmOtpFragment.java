/*
 * Drives the OTP step of registration: the user types a four-digit code, which is submitted
 * automatically, signed with an HMAC checksum and posted for validation. When the server reports a
 * registered number, a second signed request carrying the returned token goes through LoginTask,
 * whose callback marks the user logged in and opens the chat screen; an unregistered number sends
 * the host activity to page 1 instead. A 20-second countdown, started when the page becomes
 * visible, fills the progress bar and then reveals a request for the code by phone call. The phone
 * number, device id and keys come from PreferenceStore, which also receives the token and the
 * login flag.
 */
package com.dalrinex.registration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalrinex.R;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.utils.Logger;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.utils.NetworkUtils;
import com.dalrinex.models.Response;
import com.dalrinex.webservices.LoginTask;
import com.dalrinex.webservices.ApiUrls;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Implements OnClickListener only for the wrong-number image; the other clickable views get their
 * own anonymous listeners.
 */
public class ConfirmOtpFragment extends Fragment implements View.OnClickListener {

    private NikiCustomTextView callTimeView;
    private ImageView wrongNumberView;
    private NikiCustomTextView phoneNumberView;
    private NikiCustomTextView smsLabelView;
    private EditText otpInput;
    private ImageView callIconView;
    /**
     * Replaced by each startCountdown call; cancelCountdown stops only the timer currently held
     * here.
     */
    private CountDownTimer countDownTimer;
    private NikiCustomTextView getOtpOnCallView;
    /**
     * Kept so the validation result handler can check whether a login it started is still running
     * before it hides the progress overlay.
     */
    private LoginTask loginTask;
    private ProgressBar progressBar;
    private NikiCustomTextView errorView;
    /**
     * Overlay shown while validation or login runs.
     */
    private LinearLayout progressLayout;

    /**
     * Receives the LoginTask outcome. Each branch checks getActivity() first because the task can
     * finish after the fragment is detached. On success it stores the logged-in flag, stops the
     * countdown, opens NikiChatBaseActivity and finishes the registration activity so Back does
     * not return here.
     */
    ResultCallback verificationCallback = new ResultCallback() {
        @Override
        public void onComplete() {
            if (getActivity() != null) {
                progressLayout.setVisibility(View.GONE);
                cancelCountdown();
                PreferenceStore.getInstance(getActivity()).putBoolean("is-niki-sdk-user-logged-in", true);
                startActivity(new Intent(getActivity(), NikiChatBaseActivity.class));
                getActivity().finish();
            }
        }

        @Override
        public void onError(String s) {
            if (getActivity() != null) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Error validation OTP", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // errorView is assigned further down; this works because it is read only inside the call
        // button's click handler, which cannot run before creation completes.
        View v = inflater.inflate(R.layout.niki_confirm_otp, container, false);
        callTimeView = (NikiCustomTextView) v.findViewById(R.id.txtCallTime);
        wrongNumberView = (ImageView) v.findViewById(R.id.txtWrongNumber);
        wrongNumberView.setOnClickListener(this);
        callIconView = (ImageView) v.findViewById(R.id.call_icon);
        phoneNumberView = (NikiCustomTextView) v.findViewById(R.id.phn_notxt);
        smsLabelView = (NikiCustomTextView) v.findViewById(R.id.txtViewSMSLabel);
        otpInput = (EditText) v.findViewById(R.id.editTxtOtpCode);
        otpInput.addTextChangedListener(new OtpTextWatcher(otpInput));
        getOtpOnCallView = (NikiCustomTextView) v.findViewById(R.id.getOtpOnCall);
        // Rounded blue background for the call-me button, with a 33 dp corner radius converted to
        // pixels.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(NetworkUtils.dpToPx(33.0F, getActivity()));
        drawable.setColor(Color.parseColor("#0096FF"));

        // setElevation needs API 21; the strict comparison applies it only from API 22 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            getOtpOnCallView.setElevation(NetworkUtils.dpToPx(2.0F, getActivity()));
        }

        getOtpOnCallView.setBackground(drawable);
        getOtpOnCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the call option shows a calling status and the help link, hides the call
                // icon and asks the server to call the registered number.
                callTimeView.setText(getString(R.string.Calling));
                callTimeView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.VISIBLE);
                callIconView.setVisibility(View.GONE);
                new OtpCallTask().execute();
            }
        });
        progressBar = (ProgressBar) v.findViewById(R.id.otpProgressBar);
        // Above API 21 the bar is tinted directly. Older versions recolor the progress drawable
        // instead, mutating it first so the filter does not change drawable state shared with
        // other bars.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#00deff")));
        } else {
            Drawable indeterminate = progressBar.getProgressDrawable().mutate();
            indeterminate.setColorFilter(Color.parseColor("#00deff"), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(indeterminate);
        }

        errorView = (NikiCustomTextView) v.findViewById(R.id.txtOTPError);
        // The error text doubles as a help link that opens a prefilled support email including the
        // stored phone number.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSupportEmail(new String[]{"support@acme.example"}, "Having trouble signing in to Acme",
                        "Hi Team Acme,\n\nI am having trouble signing into Acme with my number: "
                                + PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number") + ",could you reach out and help me with my OTP issues.\n\nThanks,");
            }
        });
        progressLayout = (LinearLayout) v.findViewById(R.id.niki_progress_otp);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");
        otpInput.setTypeface(typeface);
        return v;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. When a resolved activity matches the package or name
     * test below, the intent is pinned to that component; otherwise the system resolves it as
     * usual. Any failure, such as no app able to handle the intent, is printed and swallowed.
     */
    public void sendSupportEmail(String[] to, String subject, String message) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, to);
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_TEXT, message);
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(email, 0);
            ResolveInfo bestResolve = null;
            // Prefer the Gmail app when it is installed
            for (ResolveInfo info : matches) {
                // Later matches overwrite earlier ones, so the last qualifying activity in the
                // query order wins.
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                    bestResolve = info;
                }
            }
            if (bestResolve != null) {
                email.setClassName(bestResolve.activityInfo.packageName, bestResolve.activityInfo.name);
            }

            getActivity().startActivity(email);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if (isVisibleToUser) {
                startCountdown();
                if (PreferenceStore.getInstance(getActivity()).contains("niki-sdk-registered-phone-number")) {
                    // The number view is looked up again in the activity's hierarchy, not in the
                    // fragment's own view.
                    phoneNumberView = (NikiCustomTextView) getActivity().findViewById(R.id.phn_notxt);
                    phoneNumberView.setText(PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                    smsLabelView.setText(getString(R.string.sentSMSCode));
                }
            } else {
                cancelCountdown();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Acts only on a valid four-digit code: it hides the keyboard, then starts validation. The two
     * steps are guarded separately, so a keyboard failure does not block submission.
     */
    private void submitOtp() {
        if (isOtpValid()) {
            try {
                if (otpInput != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(otpInput.getWindowToken(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                new ValidateOtpTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Submits whenever the trimmed input has exactly four characters after an edit. Typing a fifth
     * character does not submit, but deleting from five back to four does.
     */
    private class OtpTextWatcher implements TextWatcher {
        private View view;

        private OtpTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            if (otpInput.getText().toString().trim().length() == 4) {
                submitOtp();
            }
        }
    }

    /**
     * Posts the registered phone number to the call-me endpoint off the main thread. The response
     * and any error are discarded, so the UI gets no confirmation.
     */
    private class OtpCallTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                ApiClient.post(ApiUrls.inviteCodeOnCallUrl, postParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * First of two requests: it sends the typed OTP and, when the server reports a registered
     * number, chains the token-based login.
     */
    private class ValidateOtpTask extends AsyncTask<Void, Void, String> {

        JSONObject requestBody;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
            Logger.log("************", "calling Validate OTP");
            // The body is built here on the main thread because it reads the EditText. A null
            // result makes doInBackground skip the request and return null.
            requestBody = buildRequestJson(null);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (requestBody != null) {
                    Logger.log("************", "calling Validate OTP" + ApiUrls.otpVerificationUrl);
                    return ApiClient.post(ApiUrls.otpVerificationUrl, String.valueOf(requestBody));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Stops if the fragment was detached while the request ran, since every branch below
            // needs the activity.
            if (getActivity() == null) {
                return;
            }
            try {
                Logger.log("************", "got response Validate OTP");
                if (s != null) {
                    // Three outcomes follow: a server error shows its message, an unregistered
                    // number moves the host to page 1, and a registered one starts LoginTask with
                    // the returned token.
                    Response response = new Gson().fromJson(s, Response.class);
                    String token = response.getToken();
                    PreferenceStore.getInstance(getActivity()).putString("Token", token);
                    if ((response == null || response.isError())) {
                        if (response != null && response.getMessage() != null) {
                            Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else if (!response.isRegistered()) {
                        if (getActivity() != null) {
                            progressLayout.setVisibility(View.GONE);
                            ((NikiRegisterActivity) getActivity()).showFragment(1);
                        }
                    } else {
                        // The second body carries the token instead of the OTP, so its checksum
                        // covers deviceId, phoneNumber and token.
                        JSONObject params = buildRequestJson(token);
                        if (params != null) {
                            progressLayout.setVisibility(View.VISIBLE);
                            loginTask = new LoginTask(getContext(), verificationCallback, String.valueOf(params));
                            // Runs on the thread pool so it does not queue behind other AsyncTasks
                            // on the default serial executor.
                            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Error validation OTP", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception exception) {
                // A malformed response body lands here and gets the same message as a missing one.
                Toast.makeText(getActivity(), "Error validation OTP", Toast.LENGTH_SHORT).show();
            } finally {
                // A login started above keeps the progress shown; its listener hides it.
                if (loginTask == null || loginTask.getStatus() != AsyncTask.Status.RUNNING)
                    progressLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Builds the body shared by validation and login: version, phone number, registration id,
     * ANDROID_ID as deviceId, merchant id, merchant metadata, then either the OTP (when token is
     * null) or the token, plus a checksum. Returns null if any step throws, and callers treat that
     * as nothing to send.
     */
    private JSONObject buildRequestJson(String token) {
        try {
            JSONObject params = new JSONObject();
            params.put("version", "2.31");
            params.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
            String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            params.put("regId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-device-id"));
            params.put("deviceId", deviceId);
            params.put("merchantId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
            if (token != null) {
                params.put("token", token);
            } else {
                params.put("otp", otpInput.getText().toString());
            }
            JSONObject metaData = new JSONObject();
            metaData.put("merchant", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-merchant-name"));
            metaData.put("accessToken", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
            params.put("metaData", metaData);


            // Sorted parameters, joined as key=value pairs, are the checksum input
            Map<String, String> checkSumParams = new TreeMap<>();
            // TreeMap keeps keys sorted, so with an OTP the string reads
            // deviceId=D&otp=1234&phoneNumber=P; with a token, token=T follows phoneNumber.
            checkSumParams.put("deviceId", deviceId);
            checkSumParams.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
            if (token != null) {
                checkSumParams.put("token", token);
            } else {
                checkSumParams.put("otp", otpInput.getText().toString().trim());
            }

            StringBuffer checksumString = new StringBuffer();
            Iterator<Map.Entry<String, String>> entryIterator = checkSumParams.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry eachParam = entryIterator.next();
                String paramKey = (String) eachParam.getKey();
                String paramvalue = (String) eachParam.getValue();
                checksumString.append(paramKey + "=" + paramvalue + "&");
            }
            // Drops the separator the loop leaves after the last pair.
            if (checksumString.length() > 0 && checksumString.charAt(checksumString.length() - 1) == '&') {
                checksumString.deleteCharAt(checksumString.length() - 1);
            }
            // NetworkUtils.generateHmac turns the joined string into the value sent as the
            // checksum field.
            String calculatedCheckSumValue = NetworkUtils.generateHmac(getActivity(), checksumString.toString());

            params.put("checksum", calculatedCheckSumValue);

            Logger.log("generated checksum", calculatedCheckSumValue);

            return params;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts only a code whose trimmed length is exactly four. Anything else, including an empty
     * field, shows a toast and returns false.
     */
    private boolean isOtpValid() {
        if (otpInput == null || otpInput.getText().toString().trim().isEmpty() || otpInput.getText().toString().trim().length() != 4) {
            Toast.makeText(getActivity(), "Invalid OTP", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txtWrongNumber) {
            PreferenceStore.getInstance(getActivity()).remove("niki-sdk-registered-phone-number");
            ((NikiRegisterActivity) getActivity()).showFragment(-1);
            cancelCountdown();
            errorView.setVisibility(View.GONE);
            getOtpOnCallView.setVisibility(View.GONE);
            callTimeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCountdown();
    }

    /**
     * Runs for 20000 ms with a 1 ms tick interval. Progress is the elapsed time in milliseconds,
     * so 5000 ms left gives 15000. When the countdown ends, the call-me option appears.
     */
    private void startCountdown() {
        countDownTimer = new CountDownTimer(20000, 1) {
            public void onTick(long millisUntilFinished) {
                long progress = 20000 - millisUntilFinished;
                progressBar.setProgress((int) progress);
            }

            public void onFinish() {
                getOtpOnCallView.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Does nothing when no countdown has been created; cancelling one that has already finished
     * has no effect.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            try {
                countDownTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
