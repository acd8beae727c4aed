/*
 * Plain bean holding a phone number and a merchant as Strings; unlike Voucher it is not
 * Serializable, and both fields start null.
 */
package com.dalrinex.models;

public class Wallet {

    private String phoneNumber, merchant;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }
}
