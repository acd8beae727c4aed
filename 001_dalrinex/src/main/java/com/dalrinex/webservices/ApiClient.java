/*
 * post and get build the body or the query string with encode, then hand method, URL, body and
 * content type to execute, the only place a connection is opened. Only the two constants are
 * shared between calls. A null body means nothing is written, which is how get sends no payload.
 */
package com.dalrinex.webservices;

import com.dalrinex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the SDK's backend. Every call blocks until the answer is in, so it runs off the main
 * thread (AsyncTask, IntentService). It returns the response body, or null when the request
 * fails or the server answers with an error status. Parameters in a map go form-encoded (in the
 * query string for get), a String body goes as JSON.
 */
public class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();
    /**
     * In milliseconds, and used for both connecting and reading, so a call can wait about 30 s on
     * each.
     */
    private static final int TIMEOUT = 30000;

    public static String post(String url, HashMap<String, String> params) {
        return execute("POST", url, encode(params), "application/x-www-form-urlencoded");
    }

    public static String post(String url, String json) {
        return execute("POST", url, json, "application/json");
    }

    public static String get(String url, HashMap<String, String> params) {
        String query = encode(params);
        if (query.length() > 0) {
            // Adds & when the URL already has a query and ? otherwise: "/list?lang=en" with "q=1"
            // becomes "/list?lang=en&q=1". An empty or null map leaves the URL unchanged.
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return execute("GET", url, null, null);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (query.length() > 0) {
                        query.append('&');
                    }
                    // Keys and values are URL-encoded as UTF-8, so {"q": "a b"} gives "q=a+b" and
                    // a null value gives "q=". HashMap order is unspecified, so the pairs can come
                    // out in any order.
                    query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
                    if (param.getValue() != null) {
                        query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return query.toString();
    }

    private static String execute(String method, String url, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is logged and turned into null, so callers get the
            // same null for an error status as for a failed connection.
            if (status < 200 || status >= 300) {
                Logger.error(TAG, method + " " + url + " answered " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1, then decodes the whole body at
            // once, so a UTF-8 character split across two chunks stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            Logger.error(TAG, method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null returns, so the connection is
                // always released.
                connection.disconnect();
            }
        }
    }
}
