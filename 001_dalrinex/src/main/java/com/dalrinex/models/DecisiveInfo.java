/*
 * A serializable pair of HTML text and icon URL with its own id and a recId; TimeSlotPagerAdapter
 * renders the text through Html.fromHtml and loads the icon through the image loader.
 */
package com.dalrinex.models;

public class DecisiveInfo implements java.io.Serializable {

    private Long id;
    private String text;
    private String icon;
    private String recId;

    public DecisiveInfo() {
    }

    public DecisiveInfo(Long id) {
        this.id = id;
    }

    /**
     * Sets every field as passed; the no-argument and id-only constructors leave text and icon
     * null.
     */
    public DecisiveInfo(Long id, String text, String icon, String recId) {
        this.id = id;
        this.text = text;
        this.icon = icon;
        this.recId = recId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }
}
