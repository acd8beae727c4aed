/*
 * Carries one notification as a plain object whose fields match the NOTIFICATION columns that
 * NotificationDao reads and writes. Every field has a reference or wrapper type, so any of them
 * may be null. NotificationDao stores a null as SQL NULL and reads NULL back as null. The id stays
 * null until the object is inserted; NotificationDao then copies the new row id into it through
 * setId.
 */
package com.dalrinex.models;

public class Notification {

    /**
     * Null means the object has not been stored yet, which is exactly what NotificationDao.hasKey
     * checks.
     */
    private Long id;
    private String title;
    private String message;
    private String action;
    private String image;
    private String url;
    private String sessionId;
    private String type;
    private String statusCode;
    private String domain;
    /**
     * A Boolean rather than a boolean, so false and null stay distinct; the DAO writes them as 0
     * and NULL.
     */
    private Boolean isRead;
    private Long notificationTime;
    /**
     * Same three-state Boolean as isRead, stored as 1, 0 or NULL.
     */
    private Boolean actionTaken;
    private Long offerValidity;
    private String ticketId;

    /**
     * Leaves every field null.
     */
    public Notification() {
    }

    /**
     * Sets only the key and leaves all other fields null.
     */
    public Notification(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column order NotificationDao.readEntity passes in, from _id
     * through TICKET_ID. Swapping two parameters of the same type here would silently mix columns.
     */
    public Notification(Long id, String title, String message, String action, String image, String url, String sessionId, String type, String statusCode, String domain, Boolean isRead, Long notificationTime, Boolean actionTaken, Long offerValidity, String ticketId) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.action = action;
        this.image = image;
        this.url = url;
        this.sessionId = sessionId;
        this.type = type;
        this.statusCode = statusCode;
        this.domain = domain;
        this.isRead = isRead;
        this.notificationTime = notificationTime;
        this.actionTaken = actionTaken;
        this.offerValidity = offerValidity;
        this.ticketId = ticketId;
    }

    public Long getId() {
        return id;
    }

    /**
     * Also called by NotificationDao after an insert, with the row id SQLite assigned.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Long getNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(Long notificationTime) {
        this.notificationTime = notificationTime;
    }

    public Boolean getActionTaken() {
        return actionTaken;
    }

    public void setActionTaken(Boolean actionTaken) {
        this.actionTaken = actionTaken;
    }

    public Long getOfferValidity() {
        return offerValidity;
    }

    public void setOfferValidity(Long offerValidity) {
        this.offerValidity = offerValidity;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
