/*
 * Serializable holder pairing a voucher code with a URL; both fields start null and are read and
 * set only through plain accessors.
 */
package com.dalrinex.models;

import java.io.Serializable;

public class Voucher implements Serializable {

    private String voucherCode, url;

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
