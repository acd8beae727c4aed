/*
 * Collects a user's name and email after the phone step and submits a signup request. The email
 * field cannot be typed into; focusing it, clicking it or the page becoming visible opens a Google
 * account chooser, and the chosen account name is written back in onActivityResult.
 * submitRegistration checks the form and builds a JSON payload from the fields and values in
 * PreferenceStore. It signs a sorted subset of that payload with an HMAC and runs SignupTask.
 * registerCallback then either toasts the error or marks the user logged in and opens the chat
 * activity, while two text links restart the phone step or request an OTP call.
 */
package com.dalrinex.registration;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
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
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.NetworkUtils;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiUrls;
import com.dalrinex.webservices.SignupTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = RegisterFragment.class.getSimpleName();
	/**
	 * These views are bound in onViewCreated, so they are null before that callback runs.
	 */
	private EditText nameInput, emailInput;
	private Button submitButton;
	private SignupTask registerTask;
	private LinearLayout progressLayout;
	private NikiCustomTextView errorStatus, otpCallText, wrongNumberText;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates here; every lookup and listener is set up in onViewCreated.
		return inflater.inflate(R.layout.niki_register, container, false);
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		Typeface txtTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedBook.ttf");
		progressLayout = (LinearLayout) v.findViewById(R.id.niki_progress_layout);
		nameInput = (EditText) v.findViewById(R.id.editTxtName);
		emailInput = (EditText) v.findViewById(R.id.editTxtEmail);
		emailInput.setOnClickListener(this);
		emailInput.setTypeface(txtTypeFace);
		nameInput.setTypeface(txtTypeFace);
		Typeface btnTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");
		submitButton = (Button) v.findViewById(R.id.btnSubmit);
		submitButton.setTypeface(btnTypeFace);
		submitButton.setOnClickListener(this);
		// TYPE_NULL stops the soft keyboard from editing the field, so the email can only arrive
		// through the account chooser.
		emailInput.setInputType(InputType.TYPE_NULL);
		errorStatus = (NikiCustomTextView) v.findViewById(R.id.errorStatusRegister);
		otpCallText = (NikiCustomTextView) v.findViewById(R.id.tvOTPOncall);
		otpCallText.setOnClickListener(this);
		wrongNumberText = (NikiCustomTextView) v.findViewById(R.id.tvWrongNumber);
		wrongNumberText.setOnClickListener(this);
		emailInput.setInputType(InputType.TYPE_NULL);
		emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if(emailInput.getText().toString().trim().length() == 0 ||(emailInput.getText().toString().trim().length() > 0))  {
						// The chooser opens only while the text is not a valid email, so focusing
						// the field again after a pick does not reopen it; the keyboard is hidden
						// in case focus raised it.
						if(!isValidEmail(emailInput.getText().toString())) {
							showAccountPicker();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(emailInput.getWindowToken(),0);
						}
					}
				}
			}
		});

		// A View holds one click listener, so this replaces the fragment set earlier; clicks on
		// the email field open the chooser and never reach onClick.
		emailInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountPicker();
			}
		});


		nameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (s.length() >=1) {
					nameInput.setError(null);
					if(emailInput.getText().toString().length() > 3) {
						submitButton.setEnabled(true);
					}
				}
				if(s.length() < 1) {
					submitButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// The error status is only made visible here, based on connectivity at the moment the view
		// is created.
		if(!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorStatus.setVisibility(View.VISIBLE);
		}
	}
   
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit) {
			submitRegistration();
		} else if(v.getId() == R.id.tvWrongNumber) {
			// Removing the stored phone number means the phone step starts with an empty field
			// instead of prefilling it.
			PreferenceStore.getInstance(getActivity()).remove("niki-sdk-registered-phone-number");
			((NikiRegisterActivity)getActivity()).showPage(-1);
		} else if(v.getId() == R.id.tvOTPOncall) {
			otpCallText.setText(getString(R.string.Calling));
			// The task's result is not used, and the "Calling" label is not reset by this class.
			new OtpCallTask().execute();
		}
	}

	private void showAccountPicker() {
		try{
			GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
			int googlePlayAvailable = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
			Logger.log("NikiRegisterActivity", "googleplay available returns " + googlePlayAvailable);
			// Without usable Play services, the system's error notification is shown in place of
			// the chooser.
			if (googlePlayAvailable != ConnectionResult.SUCCESS) {
				googleApiAvailability.showErrorNotification(getActivity(), googlePlayAvailable);
			}else {
				// The account types limit the list; passing false for always-prompt lets the
				// chooser return at once when only one account matches.
				Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google","com.google.android.gm.legacyimap"}, false,null, null, null, null);
				// Request code 1 is the one onActivityResult checks.
				startActivityForResult(googlePicker, 1);
			}
		}catch(Exception e) {
			// Any failure is only printed, so the chooser simply does not appear.
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			getActivity();
			// A cancelled chooser leaves the current email text as it was.
			if (resultCode == Activity.RESULT_OK) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				emailInput.setText(accountName);
				// This clears any "Enter valid email" error left by an earlier submit.
				emailInput.setError(null);
			}
		}
	}

	
	@SuppressWarnings("unchecked")
	private void submitRegistration() {
		try {
			// The trimmed name must be at least two characters, so "A " is rejected; the email
			// check runs only after the name passes.
			if (nameInput.getText().toString().trim().length() < 2) {
				nameInput.setError("Enter name");
				return;
			} else if (!isValidEmail(emailInput.getText().toString().trim())) {
				emailInput.setError("Enter valid email");
				return;
			}
			progressLayout.setVisibility(View.VISIBLE);
			JSONObject params = new JSONObject();
			// Phone number, device id, merchant key and token come from PreferenceStore;
			// ValidatePhoneFragment saves the phone number before this page is shown.
			params.put("regId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-device-id"));
			params.put("name", nameInput.getText().toString().trim());
			params.put("email", emailInput.getText().toString().trim());
			params.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
			params.put("deviceId", android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			params.put("isRegistered", false);
			params.put("version", "2.31");
			params.put("merchantId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
			params.put("token", PreferenceStore.getInstance(getActivity()).getString("Token"));
			JSONObject metaData =  new JSONObject();
			metaData.put("merchant", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-merchant-name"));
			metaData.put("accessToken", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
			params.put("metaData", metaData);

			// The checksum is computed over the key-sorted "key=value" pairs joined by '&'
			Map<String, String> sortedParams = new TreeMap<String, String>();
			// TreeMap sorts the keys, so the string is always
			// deviceId=...&phoneNumber=...&token=... whatever order they are put in. The other
			// payload fields are not covered by the checksum.
			sortedParams.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
			sortedParams.put("deviceId", android.provider.Settings.Secure.getString(getActivity().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID));
			sortedParams.put("token", PreferenceStore.getInstance(getActivity()).getString("Token"));
			StringBuffer checksumString = new StringBuffer();
			for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				checksumString.append(key + "=" + value + "&");
			}
			// This drops the trailing separator, e.g. "a=1&b=2&" becomes "a=1&b=2"; an empty
			// buffer is left as it is.
			if (checksumString.length() > 0 && checksumString.charAt(checksumString.length() - 1) == '&') {
				checksumString.deleteCharAt(checksumString.length() - 1);
			}
			String checksum = NetworkUtils.generateHmac(getActivity(), checksumString.toString());
			params.put("checksum", checksum);
			Logger.log("generated checksum", checksum);

			// The payload travels as its JSON string, and the outcome arrives through
			// registerCallback.
			registerTask = new SignupTask(getActivity(), registerCallback, String.valueOf(params));
			registerTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for null, and otherwise returns whether the whole text matches the platform's
	 * email pattern.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	ResultCallback registerCallback = new ResultCallback() {
		
		@Override
		public void onError(String text) {
			// The fragment may be detached by the time the task finishes; with no activity the
			// result is dropped and the progress view stays as it is.
			if (getActivity() != null) {
				progressLayout.setVisibility(View.GONE);
				Logger.log(TAG, text);
				Toast.makeText(getActivity(),
						text, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onComplete() {
			if (getActivity() != null) {
				Logger.log(TAG, "Registered");
				progressLayout.setVisibility(View.GONE);
				// The logged-in flag is saved before the chat activity starts, and finish removes
				// the registration activity from the back stack.
				PreferenceStore.getInstance(getActivity()).putBoolean("is-niki-sdk-user-logged-in", true);
				Intent intent = new Intent(getActivity(), NikiChatBaseActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A parent that pages fragments sets this hint when the page is shown, so arriving on this
		// page opens the chooser right away.
		if(isVisibleToUser) {
			showAccountPicker();
		}
	}


	/**
	 * Posts the stored phone number to the on-call invite URL in the background; the response is
	 * discarded and errors are only printed.
	 */
	private class OtpCallTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
				ApiClient.post(ApiUrls.inviteCodeOnCallUrl, postParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
