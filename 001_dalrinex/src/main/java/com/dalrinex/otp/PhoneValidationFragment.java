/*
 * Lets the user enter a ten-digit phone number and asks the backend to send a one-time password
 * for it. onCreateView wires the submit button and the keyboard Done action to requestOtp. If a
 * phone number is already stored in Preferences, it calls requestOtp at once; if not, it sets a
 * flag saying an OTP is required. requestOtp starts a RegistrationCheckTask on the thread pool,
 * and otpCallback takes the result and moves the host NikiRegisterActivity to page 1. When the
 * stored user data already holds a name, email and phone number, requestOtp skips the request and
 * moves to page 2. The stored phone number is shared with RegisterFragment, which sends it at
 * signup.
 */
package com.dalrinex.otp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrinex.R;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.AppUtils;
import com.dalrinex.webservices.RegistrationCheckTask;
import com.dalrinex.webservices.RegistrationCheckTask.RegistrationCallback;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class PhoneValidationFragment extends Fragment implements View.OnClickListener
{

    private final static String TAG = PhoneValidationFragment.class.getSimpleName();

    private EditText phoneInput;
    private EditText countryCodeInput;
    private ImageView submitButton;
    /**
     * Holds the task most recently started by requestOtp. Each request builds a new instance
     * because an AsyncTask can be executed only once.
     */
    private RegistrationCheckTask otpTask;
    /**
     * Made visible when a request starts. It is hidden again by every callback path and by the
     * complete-profile branch of requestOtp.
     */
    private ProgressBar progressBar;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.niki_validate_registration, container, false);
            phoneInput = (EditText) view.findViewById(R.id.edtTxtPhone);
            // Focus moves to the phone field before it is prefilled, so the keyboard shown at the
            // end of onCreateView targets this field.
            phoneInput.requestFocus();
        // Prefills the number that requestOtp saved earlier. This runs before the TextWatcher
        // below is attached, so the prefilled text does not recolour the submit button.
        if(Preferences.getInstance(getActivity()).contains("niki-sdk-registered-phone-number"))
        {
            phoneInput.setText(Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
        }
        progressBar = (ProgressBar)view.findViewById(R.id.progressBarPhone);
        submitButton = (ImageView) view.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        countryCodeInput = (EditText) view.findViewById(R.id.countryCodeHolder);
        // One typeface from the app assets is shared by both inputs. It is loaded again each time
        // the view is created.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");
        phoneInput.setTypeface(type);
        countryCodeInput.setTypeface(type);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Done on the soft keyboard submits just like the button, but it skips the network
               // check that onClick makes. Returning false lets the default editor-action handling
               // run as well.
               if(actionId == EditorInfo.IME_ACTION_DONE)
               {
                   requestOtp();
               }
                return false;
            }
        });
        // A stored number means an OTP was already requested for this user, so a new view requests
        // it again without a tap.
        if(Preferences.getInstance(getActivity()).getString("niki-sdk-registered-phone-number")!=null)
        {
            requestOtp();
        }
        else
        {
            // With no stored number, this sets the OTP-required flag. This fragment only writes
            // the flag and never reads it.
            Preferences.getInstance(getActivity()).putBoolean("niki-sdk-merchant-otp-required",true);
        }
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The button colour follows the length. Exactly 10 characters turns it blue and
                // attaches one 500 ms full turn about its centre. Any other length, such as 9 or
                // 11, turns it grey.
                if (s != null) {
                    if (s.length() == 10) {
                        // Clears any earlier spin before a new animation is attached.
                        submitButton.clearAnimation();
                        submitButton.setBackgroundResource(R.drawable.circular_button_blue);
                        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setDuration(500);
                        anim.setRepeatCount(0);
                        submitButton.setAnimation(anim);
                    }
                    else
                    {
                        submitButton.setBackgroundResource(R.drawable.circular_button_grey);
                    }
                    // Only the first character is checked here. Typing '5' into an empty field
                    // shows the toast, while '7', '8' or '9' pass. The text is not cleared, and
                    // later characters are not checked.
                    if ((s.length() == 1) && (s.charAt(0) != '7') &&
                            (s.charAt(0) != '8') && (s.charAt(0) != '9'))
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Invalid phone number", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs after phoneInput is assigned, so the null guard in showKeyboard passes.
        showKeyboard(getActivity());
        return view;
    }
    /**
     * Focuses phoneInput and asks the input method to show the keyboard. The passed activity is
     * only null-checked, and the service is fetched through getActivity(). Any exception is
     * printed and ignored.
     */
    public void showKeyboard(final Activity context) {
        try {
            if (context != null && phoneInput != null) {
                phoneInput.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks one of three paths from the stored user-data JSON. If the profile has name, email and
     * phoneNumber, it skips the OTP and goes to page 2. If the profile lacks any of them, it sends
     * a signed request that also carries version and merchantId. If there is no stored data, it
     * sends a request with only phoneNumber. Invalid JSON ends in the outer catch, and nothing is
     * shown.
     */
    private void requestOtp() {

        try {
            String userData = Preferences.getInstance(getActivity()).getString("niki-sdk-user-data");
            JSONObject existingUserObject;
            if (userData != null) {
                existingUserObject = new JSONObject(userData);

                if (existingUserObject != null) {
                    if (existingUserObject.has("name") && existingUserObject.has("email") && existingUserObject.has("phoneNumber")) {
                        // Guards against a detached fragment. This branch sends no request.
                        if(getActivity()!=null)
                        {
                            Logger.debug(TAG, "Error");
                            progressBar.setVisibility(View.GONE);
                            ((NikiRegisterActivity)getActivity()).setCurrentPage(2);
                        }
                    } else if (isValidPhoneNumber()) {
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            if (phoneInput != null) {
                                // Hides the keyboard before the request. A failure here is printed
                                // and does not stop the request.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try
                        {
                            JSONObject param = new JSONObject();
                            param.put("phoneNumber",phoneInput.getText().toString().trim());
                            param.put("version", "2.27");
                            param.put("merchantId", Preferences.getInstance(getActivity()).getString("niki-sdk-unique-key"));
                            // Keys go through a TreeMap so they are joined in sorted order as
                            // key=value with '&', and then the trailing '&' is removed. With one
                            // key and 9876543210 typed, the signed text is phoneNumber=9876543210.
                            Map<String, String> treemap = new TreeMap<>();
                            treemap.put("phoneNumber", phoneInput.getText().toString().trim());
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
                            // AppUtils.signWithSecret derives the checksum from that text. The
                            // server gets the checksum together with the same trimmed number in
                            // param.
                            String checksum = AppUtils.signWithSecret(getActivity(), stringBuffer.toString());
                            Logger.debug("Before checksum",checksum);
                            param.put("checksum",checksum);
                            Logger.debug("After checksum",checksum);
                            Logger.debug("Checksum string", stringBuffer.toString());
                            Logger.debug("generated checksum", checksum);
                            // The raw text is saved, not the trimmed one. onCreateView prefills
                            // this saved value, and RegisterFragment sends it at signup.
                            Preferences.getInstance(getActivity()).putString("niki-sdk-registered-phone-number",phoneInput.getText().toString());
                            otpTask = new RegistrationCheckTask(otpCallback,param.toString());
                            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing
                            // it behind other AsyncTasks on the default serial executor.
                            otpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                }
            } else {
                // With no stored user data, validation and keyboard hiding work as above. The body
                // carries only phoneNumber, with no checksum.
                if (isValidPhoneNumber()) {
                    progressBar.setVisibility(View.VISIBLE);
                    try {
                        if (phoneInput != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {

                        JSONObject param = new JSONObject();
                        param.put("phoneNumber", phoneInput.getText().toString().trim());
                        Preferences.getInstance(getActivity()).putString("niki-sdk-registered-phone-number", phoneInput.getText().toString());
                        otpTask = new RegistrationCheckTask(otpCallback,param.toString());
                        otpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Otp Callback
     */
    RegistrationCallback otpCallback = new RegistrationCallback() {
        // Every method checks getActivity() because the fragment may be detached by the time the
        // task finishes. The non-null host is cast to NikiRegisterActivity.
        @Override
        public void onRegistered(String otpMsg) {

            if(getActivity()!=null)
            {
                Logger.debug(TAG,"success");
                progressBar.setVisibility(View.GONE);
                // Shows the message text returned by the server, then advances to page 1.
                Toast.makeText(getActivity(),otpMsg,Toast.LENGTH_LONG).show();
                ((NikiRegisterActivity)getActivity()).setCurrentPage(1);
            }
        }
        @Override
        public void onError(String error) {

            if(getActivity()!=null)
            {
                // Shows a fixed message instead of the error text and stays on this page, so the
                // user can submit again.
                Toast.makeText(getActivity(),"Error in login",Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNotRegistered() {

            // Reaching "not registered" also advances to page 1, but with no toast. Both outcomes
            // lead to the same next page.
            if(getActivity()!=null)
            {
                Logger.debug(TAG,"Error");
                progressBar.setVisibility(View.GONE);
                ((NikiRegisterActivity)getActivity()).setCurrentPage(1);
            }
        }
    };

    /**
     * Returns true only when the trimmed text is exactly 10 characters, which already rules out
     * empty text. Characters are not checked, so "123456789a" passes. On failure it shows its own
     * toast.
     */
    private boolean isValidPhoneNumber() {
        if (phoneInput != null && !phoneInput.getText().toString().trim().isEmpty()&& phoneInput.getText().toString().trim().length()==10) {
            return true;
        }
        Toast.makeText(getActivity(),"Invalid phone number",Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnSubmit) {
            // With no network, a tap does nothing and shows no message.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                requestOtp();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
