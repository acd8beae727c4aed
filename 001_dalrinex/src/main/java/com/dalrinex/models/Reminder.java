/*
 * Mutable reminder record that can travel through Java serialization, carrying its schedule time,
 * days, repeat frequency, domain and subdomain, id, title, and active and selected flags.
 */
package com.dalrinex.models;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding or removing
 * fields makes earlier serialized forms unreadable.
 */
public class Reminder implements Serializable {

    /**
     * Kept as a raw long; this class fixes no unit or epoch for it.
     */
    private long scheduleTime;
    /**
     * Days and repeat frequency are free-form Strings; nothing here checks their format.
     */
    private String daysOfReminder;
    private String domain;
    private String reminderId;
    private String repeatFrequency;
    private String subdomain;
    private String title;
    /**
     * Both flags start false, so a new Reminder is inactive and unselected until set.
     */
    private boolean isActive = false;
    private boolean isSelected = false;


    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public String getRepeatFrequency() {
        return repeatFrequency;
    }

    public void setRepeatFrequency(String repeatFrequency) {
        this.repeatFrequency = repeatFrequency;
    }

    public String getReminderId() {
        return reminderId;
    }

    public void setReminderId(String reminderId) {
        this.reminderId = reminderId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDaysOfReminder() {
        return daysOfReminder;
    }

    public void setDaysOfReminder(String daysOfReminder) {
        this.daysOfReminder = daysOfReminder;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
