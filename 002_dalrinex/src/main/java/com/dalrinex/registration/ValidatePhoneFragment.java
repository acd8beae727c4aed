/*
 * Phone-number step of registration: it reads a number, signs it and asks the server whether that
 * number is already registered. The Submit image or the keyboard's Done action calls submitPhone.
 * It builds a JSON payload with an HMAC checksum over the phone number, saves the number to
 * PreferenceStore and runs RegistrationCheckTask on the thread pool. validationCallback then moves
 * the parent activity to page 1, or toasts an error. If stored user data already holds name, email
 * and phoneNumber, no request is made and page 2 is shown instead. A text watcher gives live
 * feedback on length and first digit.
 */
package com.dalrinex.registration;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.NetworkUtils;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.RegistrationCheckTask;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ValidatePhoneFragment extends Fragment implements
		View.OnClickListener {

	private static final String TAG = ValidatePhoneFragment.class.getSimpleName();
	private EditText phoneInput, countryCodeInput;
	private ImageView submitImage;
	private ProgressBar progressBar;
	private RegistrationCheckTask validationTask;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.niki_validate_registration,
				container, false);
		// Unlike RegisterFragment, views are bound and wired here in onCreateView.
		phoneInput = (EditText) v.findViewById(R.id.edtTxtPhone);
		phoneInput.requestFocus();
		progressBar = (ProgressBar) v.findViewById(R.id.progressBarPhone);
		submitImage = (ImageView) v.findViewById(R.id.btnSubmit);
		submitImage.setOnClickListener(this);
		countryCodeInput = (EditText) v.findViewById(R.id.countryCodeHolder);
		Typeface txtTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");
		phoneInput.setTypeface(txtTypeFace);
		countryCodeInput.setTypeface(txtTypeFace);
		phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Done calls submitPhone directly, without the network check that onClick performs;
			// returning false lets the editor still run its default handling.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitPhone();
				}
				return false;
			}
		});

		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s != null) {
					// At exactly 10 characters the button turns blue and spins once for 500 ms
					// about its centre; any other length, such as 9 or 11, turns it grey.
					if(s.length() == 10) {
						submitImage.clearAnimation();
						submitImage.setBackgroundResource(R.drawable.circular_button_blue);
						RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						rotateAnimation.setDuration(500);
						rotateAnimation.setRepeatCount(0);
						submitImage.setAnimation(rotateAnimation);
					} else {
						submitImage.setBackgroundResource(R.drawable.circular_button_grey);
					}
					// Only the first character is checked, and only when the length is 1, so
					// typing "5" shows the toast while "9" does not; the text itself is kept.
					if(s.length() == 1) {
						if(s.charAt(0) != '7' && s.charAt(0) != '8' && s.charAt(0) != '9') {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(),"Invalid phone number", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// A number saved by an earlier attempt is prefilled; RegisterFragment's "wrong number"
		// link removes it, so the field then starts empty.
		if(PreferenceStore.getInstance(getActivity()).contains("niki-sdk-registered-phone-number")) {
			phoneInput.setText(PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
		}

		focusPhoneInput(getActivity());
		return v;
	}

	public void focusPhoneInput(final Activity activity) {
		try {
            // With no activity or no bound field nothing happens, and any failure is only printed.
            if (activity != null && phoneInput != null) {
	            phoneInput.requestFocus();
	            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void submitPhone() {
		try {
			// Null stored data takes the else branch. Data that is not valid JSON throws into the
			// outer catch, so nothing is sent and the progress bar is not shown.
			String userData = PreferenceStore.getInstance(getActivity()).getString("niki-sdk-user-data");
			if(userData != null) {
				JSONObject data = new JSONObject(userData);
				if(data != null) {
					// With all three keys present, the number typed is not checked or sent, and
					// the flow jumps straight to page 2.
					if (data.has("name") && data.has("email") && data.has("phoneNumber")) {
						if (getActivity() != null) {
							Logger.log(TAG, "Error");
							progressBar.setVisibility(View.GONE);
							((NikiRegisterActivity)getActivity()).showPage(2);
						}
					} else if(isPhoneNumberValid()){
						progressBar.setVisibility(View.VISIBLE);

						try {
							if(phoneInput != null) {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);

							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						try {
							JSONObject params = new JSONObject();
							params.put("phoneNumber", phoneInput.getText().toString().trim());
							params.put("version", "2.31");
							params.put("merchantId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
							// A single-entry map gives the signed string "phoneNumber=<digits>",
							// e.g. "phoneNumber=9876543210"; version and merchantId are not
							// covered by the checksum.
							Map<String, String> map = new TreeMap<String, String>();
							map.put("phoneNumber", phoneInput.getText().toString().trim());
							StringBuffer checksumString = new StringBuffer();
							for (Map.Entry<String, String> entry : map.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								checksumString.append(key + "=" + value + "&");
							}

							if (checksumString.length() > 0 && checksumString.charAt(checksumString.length() - 1) == '&') {
								checksumString.deleteCharAt(checksumString.length() - 1);
							}
							String checksum = NetworkUtils.generateHmac(getActivity(), checksumString.toString());
							Logger.log("Before checksum", checksum);
							params.put("checksum", checksum);
							Logger.log("After checksum", checksum);
							Logger.log("Checksum string", checksumString.toString());
							Logger.log("Params", String.valueOf(params));
							Logger.log("generated checksum", checksum);
							// The number is saved before the request is sent, so RegisterFragment
							// can read it on the next page.
							PreferenceStore.getInstance(getActivity()).putString("niki-sdk-registered-phone-number", phoneInput.getText().toString());
							validationTask = new RegistrationCheckTask(validationCallback, String.valueOf(params));
							// The thread-pool executor keeps this request from waiting behind
							// other AsyncTasks on the default serial executor.
							validationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				if(isPhoneNumberValid()) {
					progressBar.setVisibility(View.VISIBLE);
					try {
						if(phoneInput != null) {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);

						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					try {
						JSONObject params = new JSONObject();
						params.put("phoneNumber", phoneInput.getText().toString().trim());
						params.put("version", "2.31");
						params.put("merchantId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
						Map<String, String> map = new TreeMap<String, String>();
						map.put("phoneNumber", phoneInput.getText().toString().trim());
						StringBuffer checksumString = new StringBuffer();
						for (Map.Entry<String, String> entry : map.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							checksumString.append(key + "=" + value + "&");
						}

						if (checksumString.length() > 0 && checksumString.charAt(checksumString.length() - 1) == '&') {
							checksumString.deleteCharAt(checksumString.length() - 1);
						}
						String checksum = NetworkUtils.generateHmac(getActivity(), checksumString.toString());
						Logger.log("Before checksum", checksum);
						params.put("checksum", checksum);
						Logger.log("After checksum", checksum);
						Logger.log("Checksum string", checksumString.toString());
						Logger.log("Params", String.valueOf(params));
						Logger.log("generated checksum", checksum);
						PreferenceStore.getInstance(getActivity()).putString("niki-sdk-registered-phone-number", phoneInput.getText().toString());
						validationTask = new RegistrationCheckTask(validationCallback, String.valueOf(params));
						validationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isPhoneNumberValid(){
		// Valid means the trimmed text is exactly 10 characters, so "98765 4321" (10 chars) passes
		// and "98765 43210" (11 chars) fails. Every failure shows a toast.
		if(phoneInput != null && !phoneInput.getText().toString().trim().isEmpty() && phoneInput.getText().toString().trim().length() == 10) {
			return true;
		}
		Toast.makeText(getActivity(),"Invalid phone number", Toast.LENGTH_LONG).show();
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit) {
			// When offline the click does nothing and shows nothing; a valid number is checked
			// again inside submitPhone.
			if(NetworkUtils.isNetworkAvailable(getActivity())){
				if(isPhoneNumberValid()) {
					submitPhone();
				}
			}
		}
	}
	
   RegistrationCheckTask.RegistrationCallback validationCallback = new RegistrationCheckTask.RegistrationCallback() {
		
		@Override
		public void onRegistered(String otp) {
			// The value passed in is only shown as a toast before moving to page 1.
			if (getActivity() != null) {
				Logger.log(TAG, "success");
				progressBar.setVisibility(View.GONE);
				Toast.makeText(getActivity(),
						otp, Toast.LENGTH_LONG).show();
				((NikiRegisterActivity)getActivity()).showPage(1);
			}
			
		}
		
		@Override
		public void onError(String error) {
			// The error text from the task is ignored, and the user sees a fixed message.
			if (getActivity() != null) {
				Toast.makeText(getActivity(),
						"Error in login", Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
			}
		}

       @Override
       public void onNotRegistered() {
           // Not being registered also leads to page 1, like success but without the toast.
           if (getActivity() != null) {
                Logger.log(TAG, "Error***");
               progressBar.setVisibility(View.GONE);
               ((NikiRegisterActivity)getActivity()).showPage(1);
           }
       }
   };

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
