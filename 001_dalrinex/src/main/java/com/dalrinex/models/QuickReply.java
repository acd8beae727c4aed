/*
 * The constructor is the only place that sets value, action and meta, and only getters follow, so
 * an instance keeps the three strings it was built with.
 */
package com.dalrinex.models;

public class QuickReply {

    private String value;
    private String action;
    private String meta;

    public String getValue() {
        return value;
    }

    public String getAction() {
        return action;
    }

    public String getMeta() {
        return meta;
    }

    public QuickReply(String value, String action, String meta) {
        this.value = value;
        this.action = action;
        this.meta = meta;
    }
}
