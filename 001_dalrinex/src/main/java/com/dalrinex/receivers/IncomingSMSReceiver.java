/*
 * Reads incoming SMS broadcasts and decodes each PDU into a message. When the sender address
 * contains one of three groups of keywords, it pulls a numeric code from the body and hands it to
 * a single static OtpListener. The sender group decides the extraction rule: the first uses
 * AppUtils.extractShortCode, the second a six-digit match, and the third six digits with a
 * four-digit fallback. Codes are dropped when no listener is registered, and any exception ends
 * handling of that broadcast with a log line.
 */
package com.dalrinex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dalrinex.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncomingSMSReceiver extends BroadcastReceiver {

	/**
	 * Reused for every PDU in the loop, so it only holds the latest decoded message.
	 */
	private SmsMessage smsMessage;
	/**
	 * Static, so one registration serves every receiver instance; passing null stops delivery.
	 */
	private static OtpListener listener;
	
	public static void setListener(OtpListener listener) {
        IncomingSMSReceiver.listener = listener;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			Bundle extras = intent.getExtras();
			if (extras != null) {
				Object[] smsExtra = (Object[]) extras.get("pdus");

				for (int i = 0; i < smsExtra.length; ++i) {

					// API 23 and later take the explicit "3gpp" format, while older releases only
					// have the one-argument decoder.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						smsMessage = SmsMessage.createFromPdu((byte[]) smsExtra[i], "3gpp");
					} else {
						smsMessage = SmsMessage.createFromPdu((byte[]) smsExtra[i]);
					}
					
					String address = smsMessage.getDisplayOriginatingAddress();
					String body = smsMessage.getDisplayMessageBody();

					if (address.toLowerCase().contains("nikiai")) {
						String code = AppUtils.extractShortCode(body);
						if (code != null && listener != null) {
							listener.onCodeReceived(code);
						}
					} else if (address.toLowerCase().contains("paytm")) {
						String code = extractSixDigitCode(body);
						if (code != null && listener != null) {
							listener.onCodeReceived(code);
						}
					} else if (address.toUpperCase().contains("VKFCHRGE")
							|| address.toUpperCase().contains("FREECHARGE")
							|| address.toUpperCase().contains("CHARGE")
							|| address.toUpperCase().contains("FCHRGE")) {

						// Six digits are tried first, so "Code 1234, ref 567890" yields "567890",
						// not "1234".
						String code = extractSixDigitCode(body);
						if (code == null) {
							code = extractFourDigitCode(body);
						}
						if (code != null && listener != null) {
							listener.onCodeReceived(code);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("SmsReceiver", "Exception smsReceiver" + e);
		}
	}


	public static String extractSixDigitCode(String message) {
		try {
			// The six-digit run must end at a word boundary: in "12345678" the scan settles on
			// "345678", because only that window is followed by the end.
			Pattern pattern = Pattern.compile("(\\d{6})\\b");
			Matcher matcher = pattern.matcher(message);
			if (matcher.find()) {
				return matcher.group(1).trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String extractFourDigitCode(String message) {
		try {
			Pattern pattern = Pattern.compile("(\\d{4})\\b");
			Matcher matcher = pattern.matcher(message);
			if (matcher.find()) {
				return matcher.group(1).trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public interface OtpListener {
		void onCodeReceived(String code);
    }
}
