/*
 * Stateless static helpers for connectivity and installed-package checks, and for starting
 * clipboard, dialler, share, email and store intents. It also formats time left, month and day,
 * signs messages with HMAC-SHA256 using the stored secret, checks for null (used by
 * SessionConfig.Builder), parses link query parameters, extracts URLs and converts dp to pixels.
 * The only shared state it touches is PreferenceStore, read for the signing key, and
 * AnalyticsTracker, called after a share.
 */
package com.dalrinex.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import com.dalrinex.models.LinkData;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static android.text.format.DateUtils.MINUTE_IN_MILLIS;

/**
 * Sdk relevant model cross sectional utils.
 */
public class NetworkUtils {

    /**
     * Check if devices network channel is available
     *
     * @param context Activity context
     * @return Boolean object if connection is available
     */
    public static boolean isNetworkAvailable(Context context) {

        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that into false.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        // Get Network Info from the Manager
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Check Availability
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Check if the selected app exists on the device or not
     *
     * @param context     Activity context
     * @param packageName App name String to be checked
     * @return Boolean value showing if the app exists in the current user device
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags of 0 ask only for whether the package exists; a missing package throws
            // NameNotFoundException, which becomes false.
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }


    /**
     * Copy selected item to clipboard
     *
     * @param context Activity context
     * @param data    Data to be copied to clipboard
     */
    public static void copyToClipboard(Context context, String data) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("CodeCopied", data);
        clipboard.setPrimaryClip(clip);

        // The toast is shown on every copy; Toast.makeText needs a thread with a Looper, normally
        // the main thread.
        Toast.makeText(context, "Code copied to clipboard!", Toast.LENGTH_LONG).show();
    }


    /**
     * Opens the play store page of the app, falling back to the web store.
     *
     * @param context Activity context
     */
    public static void openPlayStore(Context context) {
        try {
            // Tries the market: scheme first. The web URL is used only when no activity handles
            // it, and that second start is not guarded, so its ActivityNotFoundException reaches
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.acme")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.acme")));
        }
    }

    /**
     * This function would return a string representation of the time left
     * in the format "Xd left" for days, "Xh left" for hours and "Xm left" for minutes
     * based on the given timestamp and current time.
     *
     * @param timestamp Timestamp value to be formated
     * @return Time left for the timestamp, or null if it is not in the future
     */
    public static String formatTimeLeft(long timestamp) {
        // Timestamps given in seconds are converted to milliseconds
        if (timestamp < 1000000000000L) {
            // Values below 10^12 are treated as seconds; for example, 1700000000 becomes
            // 1700000000000 ms.
            timestamp = timestamp * 1000;
        }
        long now = System.currentTimeMillis();
        // A time at or before now gives null, never a zero or negative count.
        if (timestamp < now || timestamp <= 0) {
            return null;
        }
        final long diff = timestamp - now;
        // Bands: 30 minutes gives "30m left", and 50 to just under 90 minutes gives "1hr left".
        // Below 24 hours, whole hours are truncated, so 100 minutes gives "1h left" and 5.9 hours
        // gives "5h left". From 24 to 48 hours gives "1d left", and 72 hours gives "3d left".
        if (diff < 50 * MINUTE_IN_MILLIS) {
            return diff / MINUTE_IN_MILLIS + "m left";
        } else if (diff < 90 * MINUTE_IN_MILLIS) {
            return "1hr left";
        } else if (diff < 24 * HOUR_IN_MILLIS) {
            return diff / HOUR_IN_MILLIS + "h left";
        } else if (diff < 48 * HOUR_IN_MILLIS) {
            return "1d left";
        } else {
            return (diff / DAY_IN_MILLIS) + "d left";
        }
    }

    /**
     * Simplify current month and format it to String format as MMM
     *
     * @param timeStamp Date epoch to be simplified to String
     * @return Month in String format
     */
    public static String formatMonth(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
        // Expects seconds, multiplying by 1000; the short month name follows the default locale
        // and time zone.
        return sdf.format(new Date(timeStamp * 1000));
    }


    /**
     * Takes seconds like formatMonth and returns the two-digit day of the month in the default
     * time zone.
     */
    public static String formatDay(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());
        return sdf.format(new Date(timeStamp * 1000));
    }

    /**
     * Generate Hmac for secured api call for pubnub
     *
     * @param context Activity context
     * @param message Unique pubnub token
     * @return encoded string to be used as auth header
     */
    public static String generateHmac(Context context, String message) {
        try {
            // Get an hmac_sha256 key from the raw key bytes
            String Key = PreferenceStore.getInstance(context).getString("niki-sdk-secret-key");
            // Get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Key.getBytes(), "HmacSHA256"));
            // Compute the hmac on input data bytes
            String hash = Base64.encodeToString(mac.doFinal(message.getBytes()), Base64.NO_WRAP);
            Logger.debug("Hash while generating", "hash generated");
            return hash;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public static <T> T requireNonNull(T obj, @NonNull String message) {
        if (obj == null)
            throw new NullPointerException(message);
        return obj;
    }

    /**
     * Read the query parameters of an app link into a LinkData Object
     *
     * @param str String value
     * @return LinkData
     */
    public static LinkData parseLinkData(String str) {
        try {
            LinkData ld = new LinkData();
            if (str == null)
                return null;
            Uri uri = Uri.parse(str);
            // The contains checks scan the whole string, not just the query. A word such as
            // "action" elsewhere in the link calls the setter with null, while absent names leave
            // that field untouched. getQueryParameter throws on non-hierarchical URIs such as
            // "mailto:x"; the catch turns that into null.
            if (str.contains("meta")) {
                ld.setMeta(uri.getQueryParameter("meta"));
            }
            if (str.contains("action")) {
                ld.setAction(uri.getQueryParameter("action"));
            }
            if (str.contains("msg")) {
                ld.setMessage(uri.getQueryParameter("msg"));
            }
            if (str.contains("ref_code")) {
                ld.setRef_code(uri.getQueryParameter("ref_code"));
            }
            if (str.contains("utm_source")) {
                ld.setUtm_source(uri.getQueryParameter("utm_source"));
            }
            if (str.contains("utm_medium")) {
                ld.setUtm_medium(uri.getQueryParameter("utm_medium"));
            }
            if (str.contains("utm_campaign")) {
                ld.setUtm_campaign(uri.getQueryParameter("utm_campaign"));
            }
            return ld;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extract url from the string value passed in
     *
     * @param text textMessage to check containing urls
     * @return String value with url extracted
     */
    public static String[] extractUrls(String text) {
        // Matches are collected in the order they appear in the text; text with no URL gives an
        // empty array.
        List<String> containedUrls = new ArrayList<>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            String urlStr = m.group();
            Logger.debug("Url Extractor", "URL extracted: " + urlStr);
            containedUrls.add(urlStr);
        }
        return containedUrls.toArray(new String[containedUrls.size()]);

    }

    /**
     * Function to convert DPI to Pixels in layout.
     *
     * @param sizeDp  Size parameter to be converted to pixels
     * @param context Activity context
     * @return Pixel value of the size passed in
     */
    public static int dpToPx(float sizeDp, Context context) {
        Resources r = context.getResources();
        // applyDimension returns a float, and the cast truncates toward zero; for example, 10 dp
        // at density 2.625 is 26.25, which becomes 26.
        int sizePx =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, sizeDp, r.getDisplayMetrics());
        return sizePx;
    }

    /**
     * Open a dialler with the call number filled in
     *
     * @param context     Activity context
     * @param callNumber  Phone number String
     */
    public static void dialNumber(Context context, String callNumber) {
        try {
            Uri number = Uri.parse("tel:" + callNumber);
            // ACTION_DIAL only opens the dialler with the number filled in and places no call, so
            // no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            context.startActivity(callIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Start share chooser intent with the link provided
     *
     * @param context     Activity context
     * @param link        Link String
     */
    public static void shareText(Context context, String link) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);      // Build the intent
            shareIntent.setType("text/plain");                        //set the type
            shareIntent.putExtra(Intent.EXTRA_TEXT, link); //add the message
            context.startActivity(Intent.createChooser(shareIntent, "Share"));
            // The tap is tracked only after the chooser starts without throwing, since an
            // exception from startActivity skips this line.
            AnalyticsTracker.trackButtonTap(context, "Share item");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open email app to pre-fill values and send email.
     *
     * @param context     Activity context
     * @param email       Email string
     */
    public static void sendEmail(Context context, String email) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            // EXTRA_EMAIL takes an array of recipient addresses, here just one. The subject is
            // fixed, and any failure to start the chooser is swallowed without logging.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Enquiry");
            context.startActivity(Intent.createChooser(intent, "Contact merchant"));
        } catch (Exception e) {
        }
    }
}
