/*
 * A serializable set of address fields with plain getters and setters and no validation; every
 * location value, pin code and coordinates included, is kept as a String, alongside an isSelected
 * flag.
 */
package com.dalrinex.models;

import java.io.Serializable;

/**
 * Being Serializable lets an address travel in an Intent or Bundle extra; every field is a String
 * or a boolean.
 */
public class Address implements Serializable {

    private String addressLine1;
    private String addressLine2;
    private String location;
    private String city;
    private String state;
    private String landmark;
    /**
     * As a String the pin code keeps any leading zeros, which a numeric type would drop.
     */
    private String pinCode;
    private String tag;
    private String userId;
    private String phoneNumber;
    /**
     * Coordinates are strings; nothing here parses them or checks their range, so callers must
     * convert them.
     */
    private String latitude;
    private String longitude;
    /**
     * Defaults to false; the getter is isSelected() while the setter is setIsSelected(), so the
     * pair does not share one isX/setX name.
     */
    private boolean isSelected;

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
