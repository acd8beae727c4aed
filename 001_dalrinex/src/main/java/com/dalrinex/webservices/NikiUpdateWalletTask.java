/*
 * Handles wallet-number update requests on an IntentService worker thread. When a network is
 * available and both the "wallet" and "phone" extras are present, it posts a JSON body of phone
 * number, stored user id and wallet type to the wallet endpoint. The outcome is shown as a toast
 * on the main thread, and an analytics event is recorded.
 */
package com.dalrinex.webservices;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalrinex.util.Analytics;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Preferences;

import org.json.JSONObject;

public class NikiUpdateWalletTask extends IntentService {

	// the toasts go to the main thread: this service's own thread ends when a request is handled
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public NikiUpdateWalletTask() {
		super(NikiUpdateWalletTask.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (AppUtils.isNetworkAvailable(this)) {

				String walletType = intent.getStringExtra("wallet");
				String phoneNumber = intent.getStringExtra("phone");
				// If either extra is missing, nothing is sent, and no toast or event appears.
				if (walletType != null && phoneNumber != null) {

					JSONObject params = new JSONObject();
					params.put("phoneNumber", phoneNumber);
					params.put("userId", Preferences.getInstance(NikiUpdateWalletTask.this).getString("niki-sdk-user-id"));
					params.put("walletType", walletType);

					String response = ApiClient
							.post(ApiEndpoints.PAYTM_URL,
									String.valueOf(params));

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// A non-null reply is shown verbatim as the toast text; null yields a
							// message naming the wallet type.
							if (response != null) {
								Toast.makeText(NikiUpdateWalletTask.this, response,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										NikiUpdateWalletTask.this,
										walletType
												+ " number could not be updated",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
					// Recorded after the toast is queued, whether or not the reply was null.
					Analytics.trackButtonTap(NikiUpdateWalletTask.this, walletType
							+ " number updated");
				}
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(NikiUpdateWalletTask.this, "No Network connection", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
