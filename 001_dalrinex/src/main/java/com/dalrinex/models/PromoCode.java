/*
 * Read-only record of a promo code's logo, merchant, applicability, domain and subdomain, plus the
 * applied codes; with no setters in the class, unset fields read null.
 */
package com.dalrinex.models;

import java.util.List;

public class PromoCode {

    private String logo;
    private String merchant;
    private String applicableFor;
    private String domain;
    private String subdomain;
    /**
     * The getter hands out this list itself, not a copy, and it is null rather than empty when
     * absent.
     */
    private List<String> appliedPromoCode;

    public String getLogo() {
        return logo;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getApplicableFor() {
        return applicableFor;
    }

    public String getDomain() {
        return domain;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public List<String> getAppliedPromoCode() {
        return appliedPromoCode;
    }
}
