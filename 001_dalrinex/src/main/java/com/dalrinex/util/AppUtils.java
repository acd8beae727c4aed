/*
 * Independent static helpers: a connectivity check, short-code parsing, a package lookup, a store
 * link, clipboard copy, date formatting and HMAC-SHA256 signing with a secret stored in
 * Preferences. No state is shared between them. formatMonth and formatDay expect epoch seconds.
 * formatTimeLeft accepts either seconds or milliseconds.
 */
package com.dalrinex.util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.widget.Toast;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, for example with every radio off, yields null and therefore false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * A method to extract short code from the message.For example if the message or the reply received or coming as "(Code: <SHORT_CODE>) <CODE_MESSAGE>", the method returns <SHORT_CODE>.
     *
     * @param message is the message which contains short code.
     * @return Short code, returns null otherwise.
     */
    public static String extractShortCode(String message) {
        String shortCode = null;
        // Only the first colon counts, and message must be non-null. Trace of "(Code: AB12) text":
        // the colon is at 5, skipping ": " gives 7, and substring(7, 11) returns "AB12". A message
        // with no colon returns null.
        int index = message.indexOf(":");
        if (index != -1) {
            index += 2;//adding +2 to escape the colon(:) and space
            // Fewer than four characters after ": " gives null. For "x: ab" (length 5) the start
            // is 3, and 3 + 4 = 7 exceeds 5.
            if (index + 4 > message.length()) {
                return null;
            }
            String substr = message.substring(index, index + 4);
            shortCode = substr;
        }
        return shortCode;
    }
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flag 0 asks for no extra metadata. The lookup only serves as an existence test.
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void copyToClipboard(Context context, String str) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("CodeCopied", str);
        clipboard.setPrimaryClip(clip);
        
        Toast.makeText(context,"Code copied to clipboard!",Toast.LENGTH_LONG).show();


    }

    public static void openPlayStore(Context context){
        String appPackageName="com.techbins.niki";

        try {
            // The market: scheme needs an installed store app. If no activity handles it, the same
            // listing is opened as a web URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appPackageName)));
        }
    }

    public static String formatTimeLeft(long timestamp) {
        // Values below 10^12 are taken as epoch seconds and scaled to milliseconds. Any current
        // millisecond timestamp is above that bound.
        if(timestamp < 1000000000000L) {
            timestamp *= 1000L;
        }
        long now = System.currentTimeMillis();
        long diff = timestamp - now;
        // Past or non-positive times give null rather than a negative countdown.
        if (timestamp < now || timestamp <= 0L) {
            return null;
        }
        // Results are floored. 45 min gives "45m left", 70 min falls in the 50–89 min band and
        // gives "1hr left", 5h30m gives "5h left", 30h gives "1d left", and 75h gives "3d left".
        if (diff < 50 * 60 * 1000L) { // less than 50 min
            return (diff / (60 * 1000L)) + "m left";
        }
        if (diff < 90 * 60 * 1000L) { // less than 90 min
            return "1hr left";
        }
        if (diff < 24 * 60 * 60 * 1000L) { // less than 24hr
            return (diff / (60 * 60 * 1000L)) + "h left";
        }
        if (diff < 2 * 24 * 60 * 60 * 1000L) { // less than 2days
            return "1d left";
        }
        return (diff / (24 * 60 * 60 * 1000L)) + "d left";
    }

    public static String formatMonth(long timestamp) {
        // Abbreviated month name in the device locale, so the text differs by language.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
        Date date = new Date(timestamp * 1000); // epoch seconds to millis
        return sdf.format(date);
    }

    public static String formatDay(long timestamp) {
        // Two-digit day of month in the default time zone, e.g. "07".
        SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());
        Date date = new Date(timestamp * 1000); // epoch seconds to millis
        return sdf.format(date);
    }

    /**
     * Returns the Base64 HMAC-SHA256 of the JSON, keyed with the stored secret. Both strings use
     * the platform default charset. If the secret is missing (null), the resulting exception is
     * caught and null is returned, so callers must handle null.
     */
    public static String signWithSecret(Context context, String json) {
        Mac sha256_HMAC = null;
        String base64Encoded = null;
        try {
            String secretKey = Preferences.getInstance(context).getString("niki-sdk-secret-key");
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // NO_WRAP keeps the signature on a single line with no trailing newline.
            String hash = Base64.encodeToString(sha256_HMAC.doFinal(json.getBytes()), Base64.NO_WRAP);
            base64Encoded = hash;
            Logger.debug("Hash while generating", hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64Encoded;
    }

    @NonNull
    public static <T> T requireNonNull(T obj, @NonNull String message) {
        // Returns the argument unchanged when it is non-null, so the check can be used inline in
        // an expression.
        if (obj == null) throw new NullPointerException(message);
        return obj;
    }
}
