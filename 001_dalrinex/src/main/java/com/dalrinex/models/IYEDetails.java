/*
 * Mutable holder that groups an address-enabled flag, lists of Reminder and Address objects and an
 * integer score; it only stores and returns them, starting at false, null, null and 0 until the
 * setters are called.
 */
package com.dalrinex.models;

import java.util.List;

public class IYEDetails {

    private boolean addressEnabled;
    private List<Reminder> reminders;
    private List<Address> addressList;
    private int score;

    public boolean isAddressEnabled() {
        return addressEnabled;
    }

    public void setAddressEnabled(boolean addressEnabled) {
        this.addressEnabled = addressEnabled;
    }

    public List<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public List<Address> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<Address> addressList) {
        this.addressList = addressList;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
