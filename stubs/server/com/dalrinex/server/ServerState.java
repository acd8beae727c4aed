/*
 * Stand-in for the SDK's backend data (it cannot be had here): the merchants with their access
 * key and secret, users, OTPs, chat sessions and messages, domains and suggestions, orders,
 * promo codes, reminders, addresses and wallets, all in memory. The constructor seeds one merchant
 * and one user with orders; tests add more through the public methods.
 */
package com.dalrinex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerState {

    public static final String ACCESS_KEY = "demo-access-key";
    public static final String SECRET = "demo-secret";
    public static final String MERCHANT_NAME = "Acme Shop";
    public static final String USER_ID = "u1";
    public static final String USER_PHONE = "9876543210";

    /** The cab ride the assistant offers and books: where it starts, and where it is tracked. */
    public static final String RIDE_PICKUP = "MG Road";
    public static final String RIDE_DROP = "Airport";
    public static final String RIDE_CAB_TYPE = "Sedan";
    public static final String RIDE_FARE = "250";
    public static final String RIDE_LATITUDE = "12.9756";
    public static final String RIDE_LONGITUDE = "77.6050";

    public static class Merchant {
        public String accessKey;
        public String secret;
        public String name;
        public String credits = "50";
        public String offerUrl;
        /** Sent by the merchant lookup as messageToApp; the chat session does not repeat it. */
        public String welcome;
        public boolean notification = true;
        public boolean promocodes = true;
        public boolean improveMyExperience = true;
        public boolean reachSupport = true;
        public boolean menuEnabled = true;
        public boolean orders = true;
        public boolean addressEnabled = true;
        public long userIdleTime = 90000;
        /** {name, id, logo, defaultSuggestions:[String]} */
        public final JsonArray domains = new JsonArray();
        /** {link, title, subtitle} */
        public final JsonArray onboarding = new JsonArray();
        /** The social accounts its users can link, by name. */
        public final List<String> socialAccounts = new ArrayList<>();
    }

    public static class User {
        public String userId;
        public String phoneNumber;
        public String name;
        public String email;
        public String merchantId;
        public final List<JsonObject> addresses = new ArrayList<>();
        public final Map<String, JsonObject> reminders = new LinkedHashMap<>();
        public final Map<String, JsonObject> wallets = new LinkedHashMap<>();
        /** account name (a promo merchant or a social account) -> linked */
        public final Map<String, Boolean> linked = new HashMap<>();
        public final List<JsonObject> appliedCodes = new ArrayList<>();
    }

    public static class Session {
        public String sessionId;
        public String userId;
        public String merchantId;
        public String domain;
        public boolean active = true;
        public final List<JsonObject> messages = new ArrayList<>();
    }

    public final String base;
    public final Map<String, Merchant> merchants = new LinkedHashMap<>();
    public final Map<String, User> usersById = new LinkedHashMap<>();
    public final Map<String, User> usersByPhone = new HashMap<>();
    public final Map<String, String> otps = new HashMap<>();
    public final Map<String, Integer> otpCalls = new HashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** {merchant, logo, applicableFor, domain, subdomain, linkRequired} */
    public final Map<String, JsonObject> promoMerchants = new LinkedHashMap<>();
    /** code (upper case) -> {promocode, merchant, description, validTill} */
    public final Map<String, JsonObject> promoCodes = new LinkedHashMap<>();
    public final List<String> invoices = new ArrayList<>();
    /** every request as {path, params} in arrival order */
    public final List<JsonObject> received = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private int sequence = 1000;

    public ServerState(String base) {
        this.base = base;
        Merchant merchant = addMerchant(ACCESS_KEY, SECRET, MERCHANT_NAME);
        merchant.offerUrl = base + "offers";
        merchant.welcome = "Hi, I am your assistant at " + MERCHANT_NAME + ". How can I help you?";
        merchant.socialAccounts.add("Facebook");
        merchant.socialAccounts.add("Twitter");
        addDomain(merchant, "d1", "Cab", "Book a cab", "Track my ride");
        addDomain(merchant, "d2", "Recharge", "Recharge my phone", "Check my balance");
        addDomain(merchant, "d3", "Hotel", "Book a hotel", "Hotels near me");
        addDomain(merchant, "d4", "Burger", "Order a burger", "Repeat my last order");
        for (String[] page : new String[][]{{"chat", "Chat to get things done", "Cabs, recharges, hotels and food"},
                {"orders", "All your orders in one place", "Track, cancel or repeat"},
                {"offers", "Offers for you", "Apply promo codes as you chat"}}) {
            JsonObject onboardingPage = new JsonObject();
            onboardingPage.addProperty("link", image(page[0]));
            onboardingPage.addProperty("title", page[1]);
            onboardingPage.addProperty("subtitle", page[2]);
            merchant.onboarding.add(onboardingPage);
        }
        addPromoMerchant("Uber", "Cab", "Cab rides", true);
        addPromoMerchant("FoodHub", "Burger", "Food orders above 200", false);
        addPromoMerchant("RechargeNow", "Recharge", "Prepaid recharges", false);
        addPromoCode("RIDE50", "Uber", "50% off your next ride", Long.MAX_VALUE);
        addPromoCode("BURGER20", "FoodHub", "20% off your burger order", Long.MAX_VALUE);
        addPromoCode("RECH10", "RechargeNow", "10% cashback on recharge", Long.MAX_VALUE);
        addPromoCode("OLD5", "FoodHub", "5% off", 1L);

        User user = addUser(USER_ID, USER_PHONE, "Asha Rao", "asha@example.com", ACCESS_KEY);
        long day = 86400000L;
        long now = System.currentTimeMillis();
        addCabRide(user.userId, "success", now - day);
        JsonObject recharge = addOrder(user.userId, "Recharge", "Prepaid recharge", "199", "success", now - 2 * day);
        recharge.addProperty("operator", "Airtel");
        recharge.addProperty("appliedPromocode", "RECH10");
        JsonObject bus = addOrder(user.userId, "Bus", "Bus to Mysore", "600", "pending", now - 3 * day);
        bus.addProperty("source", "Bangalore");
        bus.addProperty("destination", "Mysore");
        JsonArray passengers = new JsonArray();
        for (String[] seat : new String[][]{{"Asha Rao", "12"}, {"Ravi Rao", "13"}}) {
            JsonObject passenger = new JsonObject();
            passenger.addProperty("name", seat[0]);
            passenger.addProperty("seatNumber", seat[1]);
            passengers.add(passenger);
        }
        bus.add("passengerList", passengers);
        JsonObject hotel = addOrder(user.userId, "Hotel", "Hotel stay", "3200", "success", now - 4 * day);
        hotel.addProperty("hotelName", "Lake View Inn");
        hotel.addProperty("checkInDate", "12 Jan");
        hotel.addProperty("checkOutDate", "14 Jan");
        JsonObject burger = addOrder(user.userId, "Burger", "Burger meal", "320", "failed", now - 5 * day);
        JsonArray items = new JsonArray();
        items.add(item("BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries", "1"));
        items.add(item("BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries", "2"));
        burger.add("items", items);
        burger.addProperty("deliveryLocation", "Indiranagar");
        JsonObject movie = addOrder(user.userId, "Movie", "Movie tickets", "400", "success", now - 6 * day);
        movie.addProperty("movie", "The Long Road");
        movie.addProperty("theatre", "City Cinemas");
        movie.addProperty("dealBy", "City Cinemas");
        addDeal(movie, "Free popcorn", 2, new String[]{"12.9716", "77.5946", "City Cinemas MG Road", "1 MG Road"},
                new String[]{"12.9352", "77.6245", "City Cinemas Koramangala", "80 Ft Road"});
        JsonObject address = new JsonObject();
        address.addProperty("addressLine1", "12 Lake Road");
        address.addProperty("city", "Bangalore");
        address.addProperty("state", "Karnataka");
        address.addProperty("pinCode", "560001");
        address.addProperty("tag", "Home");
        address.addProperty("userId", user.userId);
        user.addresses.add(address);
        saveReminder(user, null, "Pay electricity bill", "utility", "Electricity",
                now + day, "0000000", "monthly");
    }

    public synchronized Merchant addMerchant(String accessKey, String secret, String name) {
        Merchant merchant = new Merchant();
        merchant.accessKey = accessKey;
        merchant.secret = secret;
        merchant.name = name;
        merchants.put(accessKey, merchant);
        return merchant;
    }

    public synchronized JsonObject addDomain(Merchant merchant, String id, String name, String... suggestions) {
        JsonObject domain = new JsonObject();
        domain.addProperty("name", name);
        domain.addProperty("id", id);
        domain.addProperty("logo", image(name.toLowerCase()));
        JsonArray defaultSuggestions = new JsonArray();
        for (String suggestion : suggestions) {
            defaultSuggestions.add(suggestion);
        }
        domain.add("defaultSuggestions", defaultSuggestions);
        merchant.domains.add(domain);
        return domain;
    }

    public synchronized User addUser(String userId, String phone, String name, String email, String merchantId) {
        User user = new User();
        user.userId = userId != null ? userId : "u" + (++sequence);
        user.phoneNumber = phone;
        user.name = name;
        user.email = email;
        user.merchantId = merchantId;
        usersById.put(user.userId, user);
        usersByPhone.put(phone, user);
        return user;
    }

    public synchronized JsonObject addOrder(String userId, String domain, String subdomain, String amount,
                                            String status, long time) {
        JsonObject order = new JsonObject();
        String id = "ORD" + (++sequence);
        order.addProperty("orderId", id);
        order.addProperty("userId", userId);
        order.addProperty("domain", domain);
        order.addProperty("subdomain", subdomain);
        order.addProperty("amount", amount);
        order.addProperty("status", status);
        order.addProperty("time", time);
        order.addProperty("icon", image(domain.toLowerCase()));
        order.addProperty("repeatMessage", "Repeat my " + subdomain.toLowerCase());
        User user = usersById.get(userId);
        if (user != null) {
            order.addProperty("phoneNumber", user.phoneNumber);
        }
        orders.put(id, order);
        return order;
    }

    /** The offered cab ride, booked: from RIDE_PICKUP to RIDE_DROP, with the coordinates it is tracked at. */
    public synchronized JsonObject addCabRide(String userId, String status, long time) {
        JsonObject ride = addOrder(userId, "Cab", "Cab ride to " + RIDE_DROP, RIDE_FARE, status, time);
        ride.addProperty("source", RIDE_PICKUP);
        ride.addProperty("destination", RIDE_DROP);
        ride.addProperty("pickupLocation", RIDE_PICKUP);
        ride.addProperty("cabType", RIDE_CAB_TYPE);
        ride.addProperty("latitude", RIDE_LATITUDE);
        ride.addProperty("longitude", RIDE_LONGITUDE);
        return ride;
    }

    /** Gives an order a deal: its title, its ticket count and the places, {latitude, longitude, name, address}, it is redeemed at. */
    public synchronized void addDeal(JsonObject order, String title, int ticketCount, String[]... places) {
        JsonArray locations = new JsonArray();
        for (String[] place : places) {
            JsonObject location = new JsonObject();
            location.addProperty("latitude", Double.parseDouble(place[0]));
            location.addProperty("longitude", Double.parseDouble(place[1]));
            location.addProperty("location", place[2]);
            location.addProperty("address", place[3]);
            locations.add(location);
        }
        order.addProperty("deal", title);
        order.addProperty("ticketCount", ticketCount);
        order.add("redemptionLocations", locations);
    }

    public synchronized JsonObject addPromoMerchant(String merchant, String domain, String applicableFor,
                                                    boolean linkRequired) {
        JsonObject promoMerchant = new JsonObject();
        promoMerchant.addProperty("merchant", merchant);
        promoMerchant.addProperty("logo", image(merchant.toLowerCase()));
        promoMerchant.addProperty("applicableFor", applicableFor);
        promoMerchant.addProperty("domain", domain);
        promoMerchant.addProperty("subdomain", applicableFor);
        promoMerchant.addProperty("linkRequired", linkRequired);
        promoMerchants.put(merchant, promoMerchant);
        return promoMerchant;
    }

    public synchronized JsonObject addPromoCode(String code, String merchant, String description, long validTill) {
        JsonObject promoCode = new JsonObject();
        promoCode.addProperty("promocode", code);
        promoCode.addProperty("merchant", merchant);
        promoCode.addProperty("description", description);
        promoCode.addProperty("validTill", validTill);
        promoCodes.put(code.toUpperCase(), promoCode);
        return promoCode;
    }

    /** Inserts (reminderId null) or updates a reminder; returns it. */
    public synchronized JsonObject saveReminder(User user, String reminderId, String title, String domain,
                                                String subdomain, long scheduleTime, String days, String frequency) {
        JsonObject reminder = reminderId != null ? user.reminders.get(reminderId) : null;
        if (reminder == null) {
            reminder = new JsonObject();
            reminder.addProperty("reminderId", reminderId != null ? reminderId : "r" + (++sequence));
            user.reminders.put(reminder.get("reminderId").getAsString(), reminder);
        }
        reminder.addProperty("title", title);
        if (domain != null) {
            reminder.addProperty("domain", domain);
        }
        reminder.addProperty("subdomain", subdomain);
        reminder.addProperty("scheduleTime", scheduleTime);
        reminder.addProperty("daysOfReminder", days != null ? days : "0000000");
        reminder.addProperty("repeatFrequency", frequency != null ? frequency : "once");
        reminder.addProperty("isActive", true);
        return reminder;
    }

    /** The OTP last issued to this phone, for tests; null when none is pending. */
    public synchronized String otp(String phone) {
        return otps.get(phone);
    }

    /** Issues a fresh 4-digit OTP, or keeps the pending one (a call repeats the SMS code). */
    synchronized String issueOtp(String phone, boolean keepPending) {
        String otp = otps.get(phone);
        if (otp == null || !keepPending) {
            otp = String.format("%04d", random.nextInt(10000));
            otps.put(phone, otp);
        }
        return otp;
    }

    synchronized String newId(String prefix) {
        return prefix + (++sequence);
    }

    synchronized String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    public synchronized Merchant merchant(String accessKey) {
        return accessKey == null ? null : merchants.get(accessKey);
    }

    public synchronized User user(String userId) {
        return userId == null ? null : usersById.get(userId);
    }

    public synchronized List<JsonObject> ordersOf(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject order : orders.values()) {
            if (order.get("userId").getAsString().equals(userId)) {
                list.add(order);
            }
        }
        list.sort((first, second) -> Long.compare(second.get("time").getAsLong(), first.get("time").getAsLong()));
        return list;
    }

    /** Requests that reached a path, in order, for tests to check what the SDK sent. */
    public synchronized List<JsonObject> received(String path) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject request : received) {
            if (request.get("path").getAsString().equals(path)) {
                list.add(request.getAsJsonObject("params"));
            }
        }
        return list;
    }

    String image(String name) {
        return base + "images/" + name + ".png";
    }

    static JsonObject item(String name, String quantity) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("quantity", quantity);
        return item;
    }
}
