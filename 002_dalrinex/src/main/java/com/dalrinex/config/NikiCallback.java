/*
 * Receives payment-start and app-event JSON that NikiConfig relays when non-null.
 */
package com.dalrinex.config;

import org.json.JSONObject;

public interface NikiCallback {
    void onInitPayment(JSONObject value);
    void onAppEvent(JSONObject value);
}
