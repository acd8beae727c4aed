/*
 * Serializable record of an id, a detail text and a recId, with a setter for each. The no-argument
 * constructor leaves all three null, the one-argument form sets only id, and the three-argument
 * form sets all of them.
 */
package com.dalrinex.models;

public class RecDetail implements java.io.Serializable {

    private Long id;
    private String detail;
    private String recId;

    public RecDetail() {
    }

    public RecDetail(Long id) {
        this.id = id;
    }

    public RecDetail(Long id, String detail, String recId) {
        this.id = id;
        this.detail = detail;
        this.recId = recId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }
}
