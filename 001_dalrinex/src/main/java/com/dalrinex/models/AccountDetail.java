/*
 * Plain data holder for one account-detail entry, which may carry a text string, a section title,
 * a type code and optional merchant, reminder and wallet objects, read and written only through
 * its getters and setters.
 */
package com.dalrinex.models;

public class AccountDetail {
    private String infoString;
    private Merchant merchants;
    /**
     * Starts at 0 unless setType is called; no other value is assigned here.
     */
    private int type = 0;
    private String sectionTitle;
    private Reminder reminder;
    private Wallet wallet;


    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public String getInfoString() {
        return infoString;
    }

    public void setInfoString(String infoString) {
        this.infoString = infoString;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Merchant getMerchants() {
        return merchants;
    }

    public void setMerchants(Merchant merchants) {
        this.merchants = merchants;
    }

    public Reminder getReminder() {
        return reminder;
    }

    public void setReminder(Reminder reminder) {
        this.reminder = reminder;
    }

    public Wallet getWallet() {
        return wallet;
    }

    public void setWallet(Wallet wallet) {
        this.wallet = wallet;
    }
}
