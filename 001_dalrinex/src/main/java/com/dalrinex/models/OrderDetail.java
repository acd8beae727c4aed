/*
 * Read-only full view of one order, wider than the summary: status and identifiers, details per
 * kind of order (travel, events, hotels, cabs, movies, deals), pickup coordinates, counts and
 * charges. It also holds nested objects for the merchant tag, the boarding point and billing, plus
 * lists of items, action buttons, passengers and deals. Like its nested classes it has only
 * getters and no code that assigns fields, so values come from outside the class. Reference fields
 * left unset read null, so callers must check before using a nested object or list.
 */
package com.dalrinex.models;

import java.util.List;

public class OrderDetail {

    private String repeatMessage;
    private String domain;
    private String orderStatus;
    private String oyoInvoiceId;
    private String orderId;
    private String operator;
    private String customerId;
    private String travelAgent;
    private String eventName;
    private String eventVenue;
    private String eventDate;
    private String eventDuration;
    private String travelTime;
    private String pickupTime;
    private String hotelName;
    private String cabType;
    private String pickupLocation;
    private String pickupAddress;
    private String deliveryLocation;
    private String hotelAddress;
    private String checkInDate;
    private String checkOutDate;
    private String drop;
    private String noOfGuests;
    private String uniqueId;
    private String otherParam1;
    private String otherParam2;
    private String theatre;
    private String movie;
    private String bookingId;
    private String screen;
    private String seats;
    private String showTime;
    private String fulfieldBy;
    private String dealBy;
    private String dealTitle;
    private String dealSummary;
    private String source;
    private String destination;
    private String externalOrderId;
    /**
     * Coordinates are held as strings, so anything that uses them as numbers has to parse them and
     * cope with null or malformed text first.
     */
    private String latitude;
    private String longitude;
    /**
     * completedTime, ticketCount and cancellationCharge are primitives, so when unset they read 0,
     * 0 and 0.0, and a real zero cannot be told apart from a missing value.
     */
    private long completedTime;
    private int ticketCount;
    /**
     * Stored as a float, so it carries only about seven significant digits and values such as 0.1
     * are not exact; format it for display rather than comparing it for equality.
     */
    private float cancellationCharge;
    /**
     * The nested objects below read null when absent, so the results of getPoweredBy,
     * getBordingPointDetail and getBillingInfo need a null check before their own getters are
     * called.
     */
    private PoweredBy poweredBy;
    private BordingPointDetail bordingPointDetail;
    private BillingInfo billingInfo;
    /**
     * Each list getter returns its field itself, not a copy, so a caller who edits a list changes
     * what later callers see; an absent list reads null rather than empty.
     */
    private List<Item> items;
    private List<OrderButton> buttons;
    private List<Passenger> passengerList;
    private List<Voucher> deals;

    public String getRepeatMessage() {
        return repeatMessage;
    }

    public String getDomain() {
        return domain;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getOyoInvoiceId() {
        return oyoInvoiceId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOperator() {
        return operator;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getTravelAgent() {
        return travelAgent;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventVenue() {
        return eventVenue;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getEventDuration() {
        return eventDuration;
    }

    public String getTravelTime() {
        return travelTime;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public String getHotelName() {
        return hotelName;
    }

    public String getCabType() {
        return cabType;
    }

    public String getPickupLocation() {
        return pickupLocation;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDeliveryLocation() {
        return deliveryLocation;
    }

    public String getHotelAddress() {
        return hotelAddress;
    }

    public String getCheckInDate() {
        return checkInDate;
    }

    public String getCheckOutDate() {
        return checkOutDate;
    }

    public String getDrop() {
        return drop;
    }

    public String getNoOfGuests() {
        return noOfGuests;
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

    public String getBookingId() {
        return bookingId;
    }

    public String getScreen() {
        return screen;
    }

    public String getSeats() {
        return seats;
    }

    public String getShowTime() {
        return showTime;
    }

    public String getFulfieldBy() {
        return fulfieldBy;
    }

    public String getDealBy() {
        return dealBy;
    }

    public String getDealTitle() {
        return dealTitle;
    }

    public String getDealSummary() {
        return dealSummary;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getExternalOrderId() {
        return externalOrderId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public int getTicketCount() {
        return ticketCount;
    }

    public float getCancellationCharge() {
        return cancellationCharge;
    }

    public PoweredBy getPoweredBy() {
        return poweredBy;
    }

    public BordingPointDetail getBordingPointDetail() {
        return bordingPointDetail;
    }

    public BillingInfo getBillingInfo() {
        return billingInfo;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<OrderButton> getButtons() {
        return buttons;
    }

    public List<Passenger> getPassengerList() {
        return passengerList;
    }

    public List<Voucher> getDeals() {
        return deals;
    }

    /**
     * Pairs a merchant name with a color string; nothing here checks the color's format, so
     * parsing it is up to the caller.
     */
    public static class PoweredBy {

        private String merchant;
        private String color;

        public String getMerchant() {
            return merchant;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * Time, address and landmark of a boarding point, all kept as plain text with no parsing or
     * checks.
     */
    public static class BordingPointDetail {

        private String time;
        private String address;
        private String landMark;

        public String getTime() {
            return time;
        }

        public String getAddress() {
            return address;
        }

        public String getLandMark() {
            return landMark;
        }
    }

    /**
     * Mixes types: amount and creditEarned are strings, while creditUsed is a float that reads 0
     * when unset, so combining them needs the strings parsed first.
     */
    public static class BillingInfo {

        private String paymentStatus;
        private String paymentMethod;
        private String amount;
        private float creditUsed;
        private String creditEarned;
        private String appliedPromocode;

        public String getPaymentStatus() {
            return paymentStatus;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public String getAmount() {
            return amount;
        }

        public float getCreditUsed() {
            return creditUsed;
        }

        public String getCreditEarned() {
            return creditEarned;
        }

        public String getAppliedPromocode() {
            return appliedPromocode;
        }
    }

    /**
     * Describes one button by action, name and value strings; nothing here interprets the action,
     * so its meaning rests with the code that reads it.
     */
    public static class OrderButton {

        private String action;
        private String name;
        private String value;

        public String getAction() {
            return action;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * One passenger's name and seat number, both strings that read null when absent.
     */
    public static class Passenger {

        private String name;
        private String seatNumber;

        public String getName() {
            return name;
        }

        public String getSeatNumber() {
            return seatNumber;
        }
    }
}
