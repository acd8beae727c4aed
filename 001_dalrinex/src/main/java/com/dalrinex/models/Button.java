/*
 * Holds one recommendation button: its label and payload (value), an action name that the adapters
 * compare with "weblink" ignoring case, free-form meta, expiry flags, and the ids of its message
 * and recommendation.
 */
package com.dalrinex.models;

public class Button implements java.io.Serializable {

    /**
     * Boxed, so it is null until a constructor or setId supplies it.
     */
    private Long id;
    private String value;
    private String action;
    private String meta;
    /**
     * Both flags start as false for objects built by the first two constructors; the full
     * constructor overwrites them with whatever is passed, null included.
     */
    private Boolean isExpirable = false;
    private Boolean isExpired = false;
    private String messageId;
    private String recId;

    public Button() {
    }

    public Button(Long id) {
        this.id = id;
    }

    /**
     * Assigns each argument as given, with no checks or defaults.
     */
    public Button(Long id, String value, String action, String meta, Boolean isExpirable, Boolean isExpired, String messageId, String recId) {
        this.id = id;
        this.value = value;
        this.action = action;
        this.meta = meta;
        this.isExpirable = isExpirable;
        this.isExpired = isExpired;
        this.messageId = messageId;
        this.recId = recId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public Boolean getIsExpirable() {
        return isExpirable;
    }

    public void setIsExpirable(Boolean isExpirable) {
        this.isExpirable = isExpirable;
    }

    /**
     * Returns a boxed Boolean; callers that unbox it need a non-null value.
     */
    public Boolean getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(Boolean isExpired) {
        this.isExpired = isExpired;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }
}
