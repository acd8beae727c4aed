package com.dalrinex.config;

import com.dalrinex.util.AppUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class SessionConfig implements Serializable {
    private final String accessKey;
    private final String secret;
    private final String merchantTitle;
    private final int titleColor;
    private final JSONObject userData;
    public final int backIconResourceId;
    private final int menuIconResourceId;
    private int logoResourceId;
    private int backgroundColor;
    private final boolean parentTheme;
    private final JSONObject extra;
    private int logoGravity;

    protected SessionConfig(String accessKey, String secret, String merchantTitle, int titleColor, int backIconResourceId, int menuIconResourceId, int logoResourceId, int backgroundColor, boolean parentTheme, int logoGravity, JSONObject userData, JSONObject extraJsonObj) {
        this.accessKey = accessKey;
        this.secret = secret;
        this.merchantTitle = merchantTitle;
        this.titleColor = titleColor;
        this.backIconResourceId = backIconResourceId;
        this.menuIconResourceId = menuIconResourceId;
        this.userData = userData;
        this.parentTheme = parentTheme;
        this.extra = extraJsonObj;
        this.backgroundColor = backgroundColor;
        this.logoResourceId = logoResourceId;
        this.logoGravity = logoGravity;
    }

    public String getAccessKey() {
        return accessKey;
    }


    public String getSecret() {
        return secret;
    }

    public String getMerchantTitle() {
        return merchantTitle;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getLogoResourceId() {
        return logoResourceId;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public JSONObject getUserData() {
        return userData;
    }

    public int getBackIconResourceId() {
        return backIconResourceId;
    }

    public int getMenuIconResourceId() {
        return menuIconResourceId;
    }

    public boolean isParentTheme() {
        return parentTheme;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public int getLogoGravity() {
        return logoGravity;
    }

    public static class Builder {
        private String accessKey;
        private String secret;
        private String merchantTitle;
        private int titleColor;
        private int backIconResourceId;
        private int menuIconResourceId;
        private JSONObject userData;
        private int logoResourceId;
        private int backgroundColor;
        private boolean parentTheme;
        private JSONObject extra;
        private int logoGravity;

        public Builder setLogoResourceId(int val) {
            logoResourceId = val;
            return this;
        }

        public Builder setLogoGravity(int val) {
            logoGravity = val;
            return this;
        }

        public Builder setBackgroundColor(int val) {
            backgroundColor = val;
            return this;
        }

        public Builder setParentTheme(boolean val) {
            parentTheme = val;
            return this;
        }

        public Builder setExtra(JSONObject extra) {
            this.extra = extra;
            return this;
        }

        public Builder setMenuIconResourceId(int val) {
            menuIconResourceId = val;
            return this;
        }

        public Builder setAccessKey(String val) {
            accessKey = val;
            return this;
        }

        public Builder setSecret(String val) {
            secret = val;
            return this;
        }

        public Builder setMerchantTitle(String val) {
            merchantTitle = val;
            return this;
        }

        public Builder setTitleColor(int val) {
            titleColor = val;
            return this;
        }

        public Builder setBackIconResourceId(int val) {
            backIconResourceId = val;
            return this;
        }

        public Builder setUserData(JSONObject val) {
            userData = val;
            return this;
        }

        public SessionConfig build() {
            AppUtils.checkNotBlank(accessKey, "Unique key can not be blank (Init niki with unique key)");
            AppUtils.checkNotBlank(secret, "AppSecret key can not be blank (Init niki with appSecret)");
            return new SessionConfig(accessKey, secret, merchantTitle, titleColor, backIconResourceId, menuIconResourceId, logoResourceId, backgroundColor, parentTheme, logoGravity, userData, extra);
        }
    }

    public Builder newBuilder() {
        return new Builder().setAccessKey(accessKey)
                .setSecret(secret)
                .setMerchantTitle(merchantTitle)
                .setParentTheme(parentTheme)
                .setTitleColor(titleColor)
                .setBackIconResourceId(backIconResourceId)
                .setMenuIconResourceId(menuIconResourceId)
                .setUserData(userData)
                .setLogoResourceId(logoResourceId)
                .setBackgroundColor(backgroundColor)
                .setLogoGravity(logoGravity)
                .setExtra(extra);
    }

}
