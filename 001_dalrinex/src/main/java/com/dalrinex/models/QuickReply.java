package com.dalrinex.models;

public class QuickReply {

    private String value;
    private String action;
    private String meta;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public QuickReply() {
    }

    public QuickReply(String value, String action, String meta) {
        this.value = value;
        this.action = action;
        this.meta = meta;
    }
}
