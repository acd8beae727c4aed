/*
 * Holds meta, action and message strings plus a referral code and three UTM values, all null until
 * set. The last four can be set but this class offers no getters for them.
 */
package com.dalrinex.models;

public class LinkData {

    private String meta;
    private String action;
    private String message;
    private String ref_code;
    private String utm_source;
    private String utm_medium;
    private String utm_campaign;

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRef_code(String ref_code) {
        this.ref_code = ref_code;
    }

    public void setUtm_source(String utm_source) {
        this.utm_source = utm_source;
    }

    public void setUtm_medium(String utm_medium) {
        this.utm_medium = utm_medium;
    }

    public void setUtm_campaign(String utm_campaign) {
        this.utm_campaign = utm_campaign;
    }
}
