/*
 * Callback with two completion forms: one that delivers a code string and one that carries
 * nothing.
 */
package com.dalrinex.utils;

public interface OtpCallback {

    void onComplete(String code);

    void onComplete();
}
