/*
 * Read-only summary of one order: identifying strings, details for cab, event, hotel, movie and
 * deal orders, a long time value and a list of items. Every field is private, and no constructor
 * or setter in the class assigns any of them, so values must be filled by code outside it. Strings
 * and the list that were not filled read null, and time reads 0.
 */
package com.dalrinex.models;

import java.util.List;

public class Order {

    private String subdomain;
    private String orderId;
    /**
     * The amount is kept as text, not a number, so callers must parse it and handle null or
     * non-numeric values before doing arithmetic.
     */
    private String amount;
    private String phoneNumber;
    private String customerId;
    private String operator;
    private String dateNtime;
    private String eventDate;
    private String cabType;
    private String eventName;
    private String source;
    private String destination;
    private String pickupLocation;
    private String icon;
    private String status;
    private String repeatMessage;
    private String deliveryLocation;
    private String hotelName;
    private String checkInDate;
    private String checkOutDate;
    private String uniqueId;
    private String otherParam1;
    private String otherParam2;
    private String theatre;
    private String movie;
    private String deal;
    private String dealBy;
    /**
     * A primitive long, so an absent value reads 0 rather than null, and callers cannot tell a
     * missing time from zero.
     */
    private long time;
    /**
     * The getter returns this field itself, not a copy, so a caller who changes the list changes
     * what later callers see; it reads null, not empty, when never filled.
     */
    private List<Item> items;

    public String getSubdomain() {
        return subdomain;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getAmount() {
        return amount;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getOperator() {
        return operator;
    }

    public String getDateNtime() {
        return dateNtime;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getCabType() {
        return cabType;
    }

    public String getEventName() {
        return eventName;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getPickupLocation() {
        return pickupLocation;
    }

    public String getIcon() {
        return icon;
    }

    public String getStatus() {
        return status;
    }

    public String getRepeatMessage() {
        return repeatMessage;
    }

    public String getDeliveryLocation() {
        return deliveryLocation;
    }

    public String getHotelName() {
        return hotelName;
    }

    public String getCheckInDate() {
        return checkInDate;
    }

    public String getCheckOutDate() {
        return checkOutDate;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getOtherParam1() {
        return otherParam1;
    }

    public String getOtherParam2() {
        return otherParam2;
    }

    public String getTheatre() {
        return theatre;
    }

    public String getMovie() {
        return movie;
    }

    public String getDeal() {
        return deal;
    }

    public String getDealBy() {
        return dealBy;
    }

    public long getTime() {
        return time;
    }

    public List<Item> getItems() {
        return items;
    }
}
