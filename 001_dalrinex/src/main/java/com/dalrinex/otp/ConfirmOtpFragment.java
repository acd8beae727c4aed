/*
 * Drives the four-box OTP screen of a paged registration flow. Digits arrive by typing or from
 * IncomingSMSReceiver, and once the boxes together hold four characters the code is submitted.
 * ValidateOtpTask builds a signed JSON body on the UI thread and posts it in the background. On
 * success it either starts LoginTask with the returned token, whose result reaches
 * verificationCallback, or sends the host to page 2 for registration. While the page is visible, a
 * 20-second CountDownTimer runs; when it ends, the code is requested by call and a help link that
 * composes a support email appears.
 */
package com.dalrinex.otp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalrinex.R;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.models.Response;
import com.dalrinex.receivers.IncomingSMSReceiver;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.util.StringFormatter;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiEndpoints;
import com.dalrinex.webservices.LoginTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The host activity must be NikiRegisterActivity, because onClick and onPostExecute cast to it to
 * switch pages. The fragment is also the SMS receiver's code listener.
 */
public class ConfirmOtpFragment extends Fragment implements View.OnClickListener, IncomingSMSReceiver.OtpListener {

    /**
     * Shows the stored phone number once the page becomes visible and a number is stored.
     */
    private NikiCustomTextView phoneText;

    /**
     * Four boxes that together hold the code; wherever the OTP is read, they are joined in order
     * from box 1 to box 4.
     */
    private EditText codeField1;
    private EditText codeField2;
    private EditText codeField3;
    private EditText codeField4;
    /**
     * Stays hidden until the call timer ends; tapping it composes the support email.
     */
    private TextView otpErrorView;
    /**
     * Progress overlay shown while validation or login runs; either verificationCallback or
     * ValidateOtpTask.onPostExecute hides it.
     */
    private LinearLayout progressLayout;
    /**
     * Kept as a field so that ValidateOtpTask's finally block can see whether a login is still
     * running and leave the progress overlay up.
     */
    private LoginTask loginTask;
    private ImageView wrongNumberIcon;
    private TextView sentSmsLabel;
    private TextView callTimeText;
    private ImageView callIcon;

    /**
     * Null until the page first becomes visible; startCallTimer assigns a new timer on each call.
     */
    private CountDownTimer callTimer;

    /**
     * Receives the result of LoginTask, which starts after a successful OTP check for an already
     * registered user. Both branches check getActivity because the task can finish after the
     * fragment is detached.
     */
    ResultCallback verificationCallback = new ResultCallback() {
        @Override
        public void onComplete() {
            //login succeeded, open the chat
            if (getActivity() != null) {
                progressLayout.setVisibility(View.GONE);
                // Stops the countdown so that it cannot send the call request after login.
                cancelCallTimer();
                //flag user as logged in
                Preferences.getInstance(getActivity()).putBoolean("is-niki-sdk-user-logged-in", true);
                // Finishing the host after starting the chat removes the registration screen from
                // the back stack.
                startActivity(new Intent(getActivity(), NikiChatBaseActivity.class));
                getActivity().finish();
            }
        }

        @Override
        public void onError(String errorMessage) {
            if (getActivity() != null) {
                // Hides progress and shows a fixed message; the errorMessage text is not
                // displayed.
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getActivity(),
                        "Error validation OTP",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.niki_confirm_otp, container, false);

        // This book face is applied first, but the medium face set below replaces it, so the boxes
        // end up in the medium face.
        Typeface typeface = Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/GothamRoundedBook.ttf");

        callTimeText = (TextView) v.findViewById(R.id.txtCallTime);
        wrongNumberIcon = (ImageView) v.findViewById(R.id.txtWrongNumber);
        wrongNumberIcon.setOnClickListener(this);
        callIcon = (ImageView) v.findViewById(R.id.call_icon);
        phoneText = (NikiCustomTextView) v.findViewById(R.id.phn_notxt);
        sentSmsLabel = (TextView) v.findViewById(R.id.txtViewSMSLabel);

        codeField1 = (EditText) v.findViewById(R.id.editTxtCode1);
        // Each box gets its own watcher, but every watcher inspects all four boxes, so any edit
        // can move focus or trigger submission.
        codeField1.addTextChangedListener(new OtpTextWatcher(codeField1));

        codeField2 = (EditText) v.findViewById(R.id.editTxtCode2);
        codeField2.addTextChangedListener(new OtpTextWatcher(codeField2));

        codeField3 = (EditText) v.findViewById(R.id.editTxtCode3);
        codeField3.addTextChangedListener(new OtpTextWatcher(codeField3));

        codeField4 = (EditText) v.findViewById(R.id.editTxtCode4);
        codeField4.addTextChangedListener(new OtpTextWatcher(codeField4));

        // Focus starts on the first box so that typing begins there.
        codeField1.requestFocus();
        codeField1.setTypeface(typeface);
        codeField2.setTypeface(typeface);
        codeField3.setTypeface(typeface);
        codeField4.setTypeface(typeface);

        otpErrorView = (TextView) v.findViewById(R.id.txtOTPError);
        // The body includes the stored phone number so that support can identify the account.
        otpErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] TO = {"support@helpdesk.example"};
                String subject = "Having trouble signing in to Chatly";

                String body = "Hi Team Chatly,\n\n" +
                        "I am having trouble signing into Chatly with my number: " + Preferences.getInstance(getActivity())
                        .getString("niki-sdk-registered-phone-number") +
                        ",could you reach out and help me with my OTP issues.\n\n" +
                        "Thanks,";
                sendEmail(TO, subject, body);

            }
        });
        progressLayout = (LinearLayout) v.findViewById(R.id.niki_progress_otp);

        Typeface mediumTypeface = Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/GothamRoundedMedium.ttf");
        codeField1.setTypeface(mediumTypeface);
        codeField2.setTypeface(mediumTypeface);
        codeField3.setTypeface(mediumTypeface);
        codeField4.setTypeface(mediumTypeface);

        // Registers this fragment so that a code delivered by SMS reaches onCodeReceived.
        IncomingSMSReceiver.setListener(this);


        return v;
    }

    /**
     * Sends a plain-text ACTION_SEND intent with the given recipients, subject and body. If one of
     * the activities that can handle it passes the package or name test below, the intent is aimed
     * at it explicitly; otherwise it stays implicit and the system resolves it. Any exception,
     * such as no handler being installed, is printed and the screen stays as it is.
     */
    public void sendEmail(String[] TO, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        try {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent, 0);
            // The loop keeps overwriting this, so the last match in query order wins.
            ResolveInfo best = null;
            // prefer the Gmail app when it is installed
            for (ResolveInfo info : activities)
                if (info.activityInfo.packageName.endsWith(".gm") ||
                        info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
            getActivity().startActivity(emailIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCodeReceived(final String code) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The views are null before onCreateView, so a code that arrives that early is
                    // dropped.
                    if (codeField1 != null && codeField2 != null && codeField3 != null && codeField4 != null) {
                        if (code == null || (code != null && code.isEmpty())) {
                            return;
                        }
                        codeField1.setText(String.valueOf(code.charAt(0)));
                        codeField2.setText(String.valueOf(code.charAt(1)));
                        codeField3.setText(String.valueOf(code.charAt(2)));
                        codeField4.setText(String.valueOf(code.charAt(3)));
                    }
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            //start a 20 sec timer
            startCallTimer();
            if (Preferences.getInstance(getActivity()).contains("niki-sdk-registered-phone-number")) {
                phoneText.setText(Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                sentSmsLabel.setText(getString(R.string.sentSMSCode));
            }
        } else {
            cancelCallTimer();
        }
    }

    /**
     * Submits only when isOtpComplete passes, and that check shows its own toast on failure.
     * Hiding the keyboard and starting the task are wrapped separately, so a failure while hiding
     * the keyboard does not stop validation.
     */
    private void submitOtp() {
        if (isOtpComplete()) {
            //hide soft keyboard
            try {
                if (codeField4 != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(codeField4.getWindowToken(), 0);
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
     * Builds the request body for validating the entered OTP, or for logging in
     * with the given token when it is not null.
     *
     * @return the request body, or null if it could not be built
     */
    private JSONObject buildRequestBody(String token) {
        // Both bodies share the version, the phone number, regId (the stored device id), deviceId
        // (the platform ANDROID_ID), the merchant key and metaData. Only the credential differs:
        // token for login, or the four joined digits for validation. Any exception is printed and
        // null is returned, which callers treat as nothing to send.
        try {
            JSONObject params = new JSONObject();
            params.put("version", "2.27");
            params.put("phoneNumber", Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
            String androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            params.put("regId", Preferences.getInstance(getActivity()).getString("niki-sdk-device-id"));
            params.put("deviceId", androidId);
            params.put("merchantId", Preferences.getInstance(getActivity()).getString("niki-sdk-unique-key"));
            if (token != null) {
                params.put("token", token);
            } else {
                params.put("otp", codeField1.getText().toString() + codeField2.getText().toString() + codeField3.getText().toString() + codeField4.getText().toString());
            }
            JSONObject metaData = new JSONObject();

            metaData.put("merchant", Preferences.getInstance(getActivity()).getString("niki-sdk-merchant-name"));
            metaData.put("accessToken", Preferences.getInstance(getActivity()).getString("niki-sdk-unique-key"));
            params.put("metaData", metaData);

            //generating checksum value
            Map<String, String> checkSumParams = new TreeMap<>();
            checkSumParams.put("deviceId", androidId);
            checkSumParams.put("phoneNumber", Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
            if (token != null) {
                checkSumParams.put("token", token);
            } else {
                checkSumParams.put("otp", codeField1.getText().toString().trim() + codeField2.getText().toString().trim() + codeField3.getText().toString().trim() + codeField4.getText().toString().trim());
            }
            // Each pair is appended with a trailing ampersand, and the check below strips the
            // final one.
            StringBuffer checkSumValueForGeneration = new StringBuffer();
            for (Map.Entry<String, String> entry : checkSumParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                checkSumValueForGeneration.append(key + "=" + value + "&");
            }
            // if StringBuff contains "&" then delete last "&"
            if (checkSumValueForGeneration.length() > 0 && checkSumValueForGeneration.charAt(checkSumValueForGeneration.length() - 1) == '&') {
                checkSumValueForGeneration.deleteCharAt(checkSumValueForGeneration.length() - 1);
            }
            // AppUtils.signWithSecret signs the joined string, and the result is sent as checksum
            // alongside the plain fields.
            String checkSum = AppUtils.signWithSecret(getActivity(), checkSumValueForGeneration.toString());
            params.put("checksum", checkSum);
            Logger.debug("generated checksum", checkSum);

            return params;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Requires all four boxes to exist, the first to be non-empty after trimming, and the trimmed
     * lengths to sum to exactly 4. For example, 1, 2, 3, 4 sums to 4 and passes, while 1, 2, 3
     * with an empty fourth sums to 3 and fails. Because lengths are summed, the test does not
     * itself require one character per box. On failure it shows a toast and returns false.
     */
    private boolean isOtpComplete() {
        if (codeField1 != null && codeField2 != null && codeField3 != null && codeField4 != null) {
            if (!codeField1.getText().toString().trim().isEmpty()
                    && codeField1.getText().toString().trim().length() +
                    codeField2.getText().toString().trim().length() +
                    codeField3.getText().toString().trim().length() +
                    codeField4.getText().toString().trim().length() == 4)
                return true;
        }
        Toast.makeText(getActivity(), "Invalid OTP", Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtWrongNumber) {
            //forget the number and go back to the first page
            Preferences.getInstance(getActivity()).remove("niki-sdk-registered-phone-number");
            ((NikiRegisterActivity) getActivity()).setCurrentPage(0);
            cancelCallTimer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCallTimer();
    }

    private void startCallTimer() {
        // Counts 20 seconds in 1-second ticks and writes the remaining seconds into the call label
        // through the CallText format, with 0 and the seconds as arguments. At 15400 ms left, the
        // label gets 15.
        callTimer = new CountDownTimer(20000, 1000) {

            public void onTick(long millisUntilFinished) {
                int secondsRemaining = (int) millisUntilFinished / 1000;
                callTimeText.setText(StringFormatter.format(getString(R.string.CallText), 0, secondsRemaining));
            }

            // When time runs out, the label switches to the calling text, the help link appears,
            // and OtpCallTask asks the server to deliver the code by call.
            public void onFinish() {
                callTimeText.setText(getString(R.string.Calling));
                otpErrorView.setVisibility(View.VISIBLE);
                new OtpCallTask().execute();
            }
        }.start();
    }

    private void cancelCallTimer() {
        // Does nothing when no timer was started; otherwise it cancels the timer and prints any
        // exception.
        if (callTimer != null) {
            try {
                callTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts only the stored phone number to the call endpoint in the background. The response is
     * not read, and a failure is only printed.
     */
    private class OtpCallTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("phoneNumber", Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                ApiClient.post(ApiEndpoints.INVITE_CODE_ON_CALL_URL, postParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Moves focus forward as boxes fill, moves it back on delete, and submits once the boxes
     * together hold four characters.
     */
    private class OtpTextWatcher implements TextWatcher {
        private View view;

        private OtpTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The focus checks run from box 1 to box 3, and the last match wins. With boxes 1 and
            // 2 each holding one character, focus lands on box 3.
            if (codeField1.getText().toString().length() == 1)     //size as per your requirement
            {
                codeField2.requestFocus();
            }
            if (codeField2.getText().toString().length() == 1)     //size as per your requirement
            {
                codeField3.requestFocus();
            }
            if (codeField3.getText().toString().length() == 1)     //size as per your requirement
            {
                codeField4.requestFocus();
            }

            // The delete-key handlers are set again on every text change, and each replaces the
            // previous listener on that box. Each clears its own box and steps focus back one.
            // Returning false lets the box handle the key too. Box 1 gets no handler.
            codeField4.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        codeField4.setText("");
                        codeField3.requestFocus();
                    }
                    return false;
                }
            });

            codeField3.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        codeField3.setText("");
                        codeField2.requestFocus();
                    }
                    return false;
                }
            });

            codeField2.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        codeField2.setText("");
                        codeField1.requestFocus();
                    }
                    return false;
                }
            });
        }

        public void afterTextChanged(Editable s) {
            // Submission depends on the combined trimmed length reaching exactly 4, so the edit
            // that completes the code starts validation without a button.
            if ((codeField1.getText().toString().trim()
                    + codeField2.getText().toString().trim()
                    + codeField3.getText().toString().trim()
                    + codeField4.getText().toString().trim()).length() == 4) {
                submitOtp();
            }
        }
    }

    /**
     * The request body is built in onPreExecute because it reads the boxes, which must happen on
     * the UI thread. The network post runs in doInBackground, and onPostExecute acts on the parsed
     * reply.
     */
    private class ValidateOtpTask extends AsyncTask<Void, Void, String> {
        JSONObject requestBody;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show progress bar
            progressLayout.setVisibility(View.VISIBLE);
            Logger.debug("************", "calling Validate OTP");

            requestBody = buildRequestBody(null);
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                //send the code to server for validation
                String response = null;
                // A null body means buildRequestBody failed, so nothing is sent; onPostExecute
                // then gets null and shows the error toast.
                if (requestBody == null) {
                    return response;
                }
                Logger.debug("************", "calling Validate OTP" + ApiEndpoints.OTP_VERIFICATION_URL);
                response = ApiClient.post(ApiEndpoints.OTP_VERIFICATION_URL, String.valueOf(requestBody));
                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The fragment may have been detached while the request ran, and in that case nothing
            // is updated.
            if (getActivity() == null) {
                return;
            }

            try {
                Logger.debug("************", "got response Validate OTP");
                if (response != null) {
                    // Gson maps the JSON reply onto Response, and its token is stored under Token
                    // before the error flag is checked.
                    Response validateOtpResponse = new Gson().fromJson(response, Response.class);
                    String token = validateOtpResponse.getToken();
                    Preferences.getInstance(getActivity()).putString("Token", token);
                    // There are three outcomes. With no error, a registered user goes on to login
                    // with the returned token, and an unregistered user is sent to page 2 for
                    // registration. With an error, the server's message is shown when present.
                    if (validateOtpResponse != null && !validateOtpResponse.isError()) {
                        //otp validated, now register if required
                        if (validateOtpResponse.isRegistered()) {
                            //already registered
                            //start Authentication Task
                            JSONObject params = buildRequestBody(token);
                            if (params != null) {
                                progressLayout.setVisibility(View.VISIBLE);
                                // The login body is this request with token in place of otp.
                                // LoginTask runs on the thread pool executor and reports through
                                // verificationCallback.
                                loginTask = new LoginTask(getContext(),
                                        verificationCallback,
                                        String.valueOf(params));
                                loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        } else {
                            //register the user
                            //move to registration page
                            if (getActivity() != null) {
                                progressLayout.setVisibility(View.GONE);
                                ((NikiRegisterActivity) getActivity()).setCurrentPage(2);
                            }
                        }
                    } else if (validateOtpResponse != null && validateOtpResponse.getMessage() != null) {
                        Toast.makeText(getActivity(),
                                validateOtpResponse.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(),
                            "Error validation OTP",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(),
                        "Error validation OTP",
                        Toast.LENGTH_SHORT).show();
            } finally {
                // a login started above keeps the progress up; its callback hides it
                if (loginTask == null || loginTask.getStatus() != AsyncTask.Status.RUNNING) {
                    // Progress stays visible only while a LoginTask is running, because
                    // verificationCallback hides it when login ends. Every other path, including
                    // errors and the switch to registration, ends with it hidden.
                    progressLayout.setVisibility(View.GONE);
                }
            }
        }
    }

}
