/*
 * Holds the settings for one SDK session: the access key and secret, the target environment, the
 * title, colour, icon and logo appearance, the help and menu switches, and two JSON payloads.
 * Instances come only from the nested Builder. Its build() rejects a null access key or secret and
 * then calls the protected constructor. newBuilder() goes the other way and loads every current
 * value into a fresh Builder, so a caller can derive a changed copy without touching this one.
 */
package com.dalrinex.config;

import com.dalrinex.utils.NetworkUtils;

import java.io.InvalidObjectException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session configuration for the sdk, created through {@link Builder}.
 */
public class SessionConfig implements Serializable {

    /**
     * Public as well as final, so callers can read it directly or through getBackIconResourceId().
     */
    public final int backIconResourceId;
    private final String accessKey;
    private final String secret;
    private final String merchantTitle;
    private final int titleColor;
    private final JSONObject userData;
    private final int menuIconResourceId;
    private final boolean parentTheme;
    private final JSONObject extra;
    /**
     * The BETA initializer never survives construction, because the constructor always assigns
     * whatever the Builder held, including null.
     */
    private SDKEnv sdkEnv = SDKEnv.BETA;
    /**
     * The fields from here down are not final, but only the constructor writes them.
     */
    private int logoResourceId;
    private int backgroundColor;
    private int logoGravity;
    private int helpColor;
    private boolean helpEnabled;
    private boolean menuEnabled;

    /**
     * Arguments are positional and many adjacent ones are ints or booleans. Swapping two of them,
     * such as titleColor and backIconResourceId, still compiles and silently mixes values, so
     * build() and this signature must keep the same order.
     */
    protected SessionConfig(String accessKey, String secret, SDKEnv sdkEnv, String merchantTitle, int titleColor,
                            int backIconResourceId, int menuIconResourceId, int logoResourceId, int backgroundColor,
                            boolean parentTheme, int logoGravity,
                            JSONObject userData, JSONObject extra, int helpColor, boolean helpEnabled, boolean menuEnabled) {
        this.accessKey = accessKey;
        this.secret = secret;
        this.sdkEnv = sdkEnv;
        this.merchantTitle = merchantTitle;
        this.titleColor = titleColor;
        this.backIconResourceId = backIconResourceId;
        this.menuIconResourceId = menuIconResourceId;
        this.userData = userData;
        this.parentTheme = parentTheme;
        this.extra = extra;
        this.backgroundColor = backgroundColor;
        this.logoResourceId = logoResourceId;
        this.logoGravity = logoGravity;
        this.helpColor = helpColor;
        this.helpEnabled = helpEnabled;
        this.menuEnabled = menuEnabled;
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

    public SDKEnv getSdkEnv() {
        return sdkEnv;
    }

    public int getHelpColor() {
        return helpColor;
    }

    public boolean isHelpEnabled() {
        return helpEnabled;
    }

    public boolean isMenuEnabled() { return this.menuEnabled; }

    /**
     * JSONObject is not serializable, so a config with either payload is written as a copy without
     * them plus their JSON text, and read back as a config with both.
     */
    private Object writeReplace() {
        return userData == null && extra == null ? this : new SerializedForm(this);
    }

    private static class SerializedForm implements Serializable {
        private final SessionConfig config;
        private final String userData;
        private final String extra;

        SerializedForm(SessionConfig config) {
            this.config = config.newBuilder().setUserData(null).setExtra(null).build();
            this.userData = config.userData == null ? null : config.userData.toString();
            this.extra = config.extra == null ? null : config.extra.toString();
        }

        private Object readResolve() throws InvalidObjectException {
            try {
                return config.newBuilder().setUserData(userData == null ? null : new JSONObject(userData))
                        .setExtra(extra == null ? null : new JSONObject(extra)).build();
            } catch (JSONException e) {
                throw new InvalidObjectException(e.getMessage());
            }
        }
    }

    /**
     * Copies all sixteen values into a new Builder. The JSON objects are passed by reference, so
     * the copy and this config share the same userData and extra instances. A field added to the
     * class must also be added here, or derived copies fall back to the Builder's default for it.
     */
    public Builder newBuilder() {
        return new Builder().setAccessKey(accessKey).setSecret(secret).setSdkEnv(sdkEnv).setMerchantTitle(merchantTitle)
                .setParentTheme(parentTheme).setTitleColor(titleColor).setBackIconResourceId(backIconResourceId)
                .setMenuIconResourceId(menuIconResourceId).setUserData(userData).setLogoResourceId(logoResourceId).
                        setBackgroundColor(backgroundColor).setLogoGravity(logoGravity).setExtra(extra)
                .setHelpColor(helpColor).setHelpEnabled(helpEnabled).setMenuEnabled(menuEnabled);
    }

    /**
     * Mutable and not synchronized; every setter stores its argument unchecked and returns this
     * for chaining. Unset values stay at Java defaults (0, false, null), except sdkEnv, which
     * starts as BETA, and menuEnabled, which starts as true.
     */
    public static class Builder {

        private String accessKey;

        private String secret;

        private String merchantTitle;

        private int titleColor;

        private int backIconResourceId;

        private int logoResourceId;

        private int backgroundColor;

        private int helpColor;

        private int logoGravity;

        private int menuIconResourceId;

        private JSONObject userData;

        private boolean parentTheme;

        private JSONObject extra;

        /**
         * Stays BETA unless setSdkEnv is called; setSdkEnv(null) stores null and build() does not
         * reject it.
         */
        private SDKEnv sdkEnv = SDKEnv.BETA;

        private boolean helpEnabled;

        /**
         * Defaults to true, while helpEnabled defaults to false, so the menu is shown and help
         * hidden unless the caller says otherwise.
         */
        private boolean menuEnabled = true;

        public Builder setLogoResourceId(int logoResourceId) {
            this.logoResourceId = logoResourceId;
            return this;
        }

        public Builder setLogoGravity(int logoGravity) {
            this.logoGravity = logoGravity;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setParentTheme(boolean parentTheme) {
            this.parentTheme = parentTheme;
            return this;
        }

        public Builder setExtra(JSONObject extra) {
            this.extra = extra;
            return this;
        }

        public Builder setMenuIconResourceId(int menuIconResourceId) {
            this.menuIconResourceId = menuIconResourceId;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public Builder setMerchantTitle(String merchantTitle) {
            this.merchantTitle = merchantTitle;
            return this;
        }

        public Builder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder setBackIconResourceId(int backIconResourceId) {
            this.backIconResourceId = backIconResourceId;
            return this;
        }

        public Builder setUserData(JSONObject userData) {
            this.userData = userData;
            return this;
        }

        public Builder setSdkEnv(SDKEnv sdkEnv) {
            this.sdkEnv = sdkEnv;
            return this;
        }

        public Builder setHelpColor(int helpColor) {
            this.helpColor = helpColor;
            return this;
        }

        public Builder setHelpEnabled(boolean helpEnabled) {
            this.helpEnabled = helpEnabled;
            return this;
        }

        public Builder setMenuEnabled(boolean menuEnabled) {
            this.menuEnabled = menuEnabled;
            return this;
        }

        /**
         * Only accessKey and secret are checked, and only for null, so an empty string passes;
         * every other value is handed to the constructor as it stands.
         */
        public SessionConfig build() {

            // requireNonNull throws NullPointerException carrying this message, so build() fails
            // before any config object exists.
            NetworkUtils.requireNonNull(accessKey, "Unique key can not be blank (Init acme with unique key)");

            NetworkUtils.requireNonNull(secret, "AppSecret key can not be blank (Init acme with appSecret)");

            return new SessionConfig(accessKey, secret, sdkEnv, merchantTitle, titleColor,
                    backIconResourceId, menuIconResourceId, logoResourceId, backgroundColor, parentTheme,
                    logoGravity, userData, extra, helpColor, helpEnabled, menuEnabled);
        }
    }
}
