/*
 * Turns connectivity-change broadcasts into calls on a static NetworkListener: onConnected when
 * the attached NetworkInfo reports CONNECTED, and onDisconnected when the no-connectivity extra is
 * true.
 */
package com.dalrinex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrinex.util.Logger;

public class InternetConnectionListener extends BroadcastReceiver {

	/**
	 * Shared by all instances; while it is null, changes are only logged.
	 */
	private static NetworkListener listener;
	
	public static void setListener(NetworkListener listener) {
        InternetConnectionListener.listener = listener;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Logger.debug("app", "Network connectivity change");
			if (intent.getExtras() != null) {
				NetworkInfo ni = (NetworkInfo) intent.getExtras().get(
						ConnectivityManager.EXTRA_NETWORK_INFO);
				// A null NetworkInfo or any other state, such as CONNECTING, triggers nothing
				// here.
				if (ni != null && NetworkInfo.State.CONNECTED == ni.getState()) {
					Logger.info("app", "Network " + ni.getTypeName() + " connected");
					if (listener != null) {
						listener.onConnected();
					}
				}
			}

			// Checked separately from the NetworkInfo branch; the extra defaults to false when
			// absent, so only an explicit true reports disconnection.
			if (intent.getExtras().getBoolean(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				Logger.debug("app", "There's no network connectivity");
				if (listener != null) {
					listener.onDisconnected();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface NetworkListener {

        void onConnected();

        void onDisconnected();
    }
}
