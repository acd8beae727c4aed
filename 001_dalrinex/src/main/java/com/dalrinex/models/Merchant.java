/*
 * Plain holder for one merchant entry: whether it is linked, a login link, an icon, the merchant
 * string and details text.
 */
package com.dalrinex.models;

public class Merchant {

    /**
     * Read and written through isLinked() and setLinked(), so the boolean's accessors do not
     * follow the field name's get/set form.
     */
    private boolean isLinked;
    private String loginLink;
    private String icon;
    private String merchant;
    private String details;

    public boolean isLinked() {
        return isLinked;
    }

    public void setLinked(boolean isLinked) {
        this.isLinked = isLinked;
    }

    public String getLoginLink() {
        return loginLink;
    }

    public void setLoginLink(String loginLink) {
        this.loginLink = loginLink;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
