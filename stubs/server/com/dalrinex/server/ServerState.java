/*
 * Stand-in for the SDK's backend data (it cannot be had here): the merchants with their access
 * key and secret, users, OTPs, chat sessions and messages, domains and suggestions, orders,
 * promo codes, reminders, addresses and wallets,
 * all in memory. The constructor seeds one merchant and one user with orders; tests add more
 * through the public methods.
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

    public static class Merchant {
        public String accessKey, secret, name, credits = "50", offerUrl, welcome;
        public boolean notification = true, promocodes = true, improveMyExperience = true,
                reachSupport = true, menuEnabled = true, orders = true;
        public long userIdleTime = 90000;
        /** {name, id, logo, defaultSuggestions:[String]} */
        public final JsonArray domains = new JsonArray();
        /** {link, title, subtitle} */
        public final JsonArray onboarding = new JsonArray();
    }

    public static class User {
        public String userId, phoneNumber, name, email, merchantId;
        public final List<JsonObject> addresses = new ArrayList<>();
        public final Map<String, JsonObject> reminders = new LinkedHashMap<>();
        public final Map<String, JsonObject> wallets = new LinkedHashMap<>();
        /** promo merchant name -> linked account */
        public final Map<String, Boolean> linked = new HashMap<>();
        public final List<JsonObject> appliedCodes = new ArrayList<>();
    }

    public static class Session {
        public String sessionId, userId, merchantId, domain;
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
    /** code (upper case) -> {promocode, merchant, description, validTill, linkRequired} */
    public final Map<String, JsonObject> promoCodes = new LinkedHashMap<>();
    public final List<String> invoices = new ArrayList<>();
    /** every request as {path, params} in arrival order */
    public final List<JsonObject> received = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private int seq = 1000;

    public ServerState(String base) {
        this.base = base;
        Merchant m = addMerchant(ACCESS_KEY, SECRET, MERCHANT_NAME);
        m.offerUrl = base + "offers";
        m.welcome = "Hi, I am your assistant at " + MERCHANT_NAME + ". How can I help you?";
        addDomain(m, "d1", "Cab", "Book a cab", "Track my ride");
        addDomain(m, "d2", "Recharge", "Recharge my phone", "Check my balance");
        addDomain(m, "d3", "Hotel", "Book a hotel", "Hotels near me");
        addDomain(m, "d4", "Burger", "Order a burger", "Repeat my last order");
        for (String[] page : new String[][]{{"chat", "Chat to get things done", "Cabs, recharges, hotels and food"},
                {"orders", "All your orders in one place", "Track, cancel or repeat"},
                {"offers", "Offers for you", "Apply promo codes as you chat"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("link", image(page[0]));
            o.addProperty("title", page[1]);
            o.addProperty("subtitle", page[2]);
            m.onboarding.add(o);
        }
        addPromoMerchant("Uber", "Cab", "Cab rides", true);
        addPromoMerchant("FoodHub", "Burger", "Food orders above 200", false);
        addPromoMerchant("RechargeNow", "Recharge", "Prepaid recharges", false);
        addPromoCode("RIDE50", "Uber", "50% off your next ride", Long.MAX_VALUE);
        addPromoCode("BURGER20", "FoodHub", "20% off your burger order", Long.MAX_VALUE);
        addPromoCode("RECH10", "RechargeNow", "10% cashback on recharge", Long.MAX_VALUE);
        addPromoCode("OLD5", "FoodHub", "5% off", 1L);

        User u = addUser(USER_ID, USER_PHONE, "Asha Rao", "asha@example.com", ACCESS_KEY);
        long day = 86400000L, now = System.currentTimeMillis();
        JsonObject cab = addOrder(u.userId, "Cab", "Cab ride to Airport", "250", "success", now - day);
        cab.addProperty("source", "MG Road");
        cab.addProperty("destination", "Airport");
        cab.addProperty("pickupLocation", "MG Road");
        cab.addProperty("cabType", "Sedan");
        cab.addProperty("latitude", "12.9756");
        cab.addProperty("longitude", "77.6050");
        addOrder(u.userId, "Recharge", "Prepaid recharge", "199", "success", now - 2 * day)
                .addProperty("operator", "Airtel");
        JsonObject bus = addOrder(u.userId, "Bus", "Bus to Mysore", "600", "pending", now - 3 * day);
        bus.addProperty("source", "Bangalore");
        bus.addProperty("destination", "Mysore");
        JsonArray pax = new JsonArray();
        for (String[] p : new String[][]{{"Asha Rao", "12"}, {"Ravi Rao", "13"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p[0]);
            o.addProperty("seatNumber", p[1]);
            pax.add(o);
        }
        bus.add("passengerList", pax);
        JsonObject hotel = addOrder(u.userId, "Hotel", "Hotel stay", "3200", "success", now - 4 * day);
        hotel.addProperty("hotelName", "Lake View Inn");
        hotel.addProperty("checkInDate", "12 Jan");
        hotel.addProperty("checkOutDate", "14 Jan");
        JsonObject burger = addOrder(u.userId, "Burger", "Burger meal", "320", "failed", now - 5 * day);
        JsonArray items = new JsonArray();
        items.add(item("BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries", "1"));
        items.add(item("BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries", "2"));
        burger.add("items", items);
        burger.addProperty("deliveryLocation", "Indiranagar");
        JsonObject movie = addOrder(u.userId, "Movie", "Movie tickets", "400", "success", now - 6 * day);
        movie.addProperty("movie", "The Long Road");
        movie.addProperty("theatre", "City Cinemas");
        movie.addProperty("deal", "Free popcorn");
        movie.addProperty("dealBy", "City Cinemas");
        JsonObject address = new JsonObject();
        address.addProperty("addressLine1", "12 Lake Road");
        address.addProperty("city", "Bangalore");
        address.addProperty("state", "Karnataka");
        address.addProperty("pinCode", "560001");
        address.addProperty("tag", "Home");
        address.addProperty("userId", u.userId);
        u.addresses.add(address);
        saveReminder(u, null, "Pay electricity bill", "utility", "Electricity",
                now + day, "0000000", "monthly");
    }

    public synchronized Merchant addMerchant(String accessKey, String secret, String name) {
        Merchant m = new Merchant();
        m.accessKey = accessKey;
        m.secret = secret;
        m.name = name;
        merchants.put(accessKey, m);
        return m;
    }

    public synchronized JsonObject addDomain(Merchant m, String id, String name, String... suggestions) {
        JsonObject d = new JsonObject();
        d.addProperty("name", name);
        d.addProperty("id", id);
        d.addProperty("logo", image(name.toLowerCase()));
        JsonArray s = new JsonArray();
        for (String x : suggestions) s.add(x);
        d.add("defaultSuggestions", s);
        m.domains.add(d);
        return d;
    }

    public synchronized User addUser(String userId, String phone, String name, String email, String merchantId) {
        User u = new User();
        u.userId = userId != null ? userId : "u" + (++seq);
        u.phoneNumber = phone;
        u.name = name;
        u.email = email;
        u.merchantId = merchantId;
        usersById.put(u.userId, u);
        usersByPhone.put(phone, u);
        return u;
    }

    public synchronized JsonObject addOrder(String userId, String domain, String subdomain, String amount,
                                            String status, long time) {
        JsonObject o = new JsonObject();
        String id = "ORD" + (++seq);
        o.addProperty("orderId", id);
        o.addProperty("userId", userId);
        o.addProperty("domain", domain);
        o.addProperty("subdomain", subdomain);
        o.addProperty("amount", amount);
        o.addProperty("status", status);
        o.addProperty("time", time);
        o.addProperty("icon", image(domain.toLowerCase()));
        o.addProperty("repeatMessage", "Repeat my " + subdomain.toLowerCase());
        User u = usersById.get(userId);
        if (u != null) o.addProperty("phoneNumber", u.phoneNumber);
        orders.put(id, o);
        return o;
    }

    public synchronized JsonObject addPromoMerchant(String merchant, String domain, String applicableFor,
                                                    boolean linkRequired) {
        JsonObject p = new JsonObject();
        p.addProperty("merchant", merchant);
        p.addProperty("logo", image(merchant.toLowerCase()));
        p.addProperty("applicableFor", applicableFor);
        p.addProperty("domain", domain);
        p.addProperty("subdomain", applicableFor);
        p.addProperty("linkRequired", linkRequired);
        promoMerchants.put(merchant, p);
        return p;
    }

    public synchronized JsonObject addPromoCode(String code, String merchant, String description, long validTill) {
        JsonObject c = new JsonObject();
        c.addProperty("promocode", code);
        c.addProperty("merchant", merchant);
        c.addProperty("description", description);
        c.addProperty("validTill", validTill);
        promoCodes.put(code.toUpperCase(), c);
        return c;
    }

    /** Inserts (reminderId null) or updates a reminder; returns it. */
    public synchronized JsonObject saveReminder(User u, String reminderId, String title, String domain,
                                                String subdomain, long scheduleTime, String days, String frequency) {
        JsonObject r = reminderId != null ? u.reminders.get(reminderId) : null;
        if (r == null) {
            r = new JsonObject();
            r.addProperty("reminderId", reminderId != null ? reminderId : "r" + (++seq));
            u.reminders.put(r.get("reminderId").getAsString(), r);
        }
        r.addProperty("title", title);
        if (domain != null) r.addProperty("domain", domain);
        r.addProperty("subdomain", subdomain);
        r.addProperty("scheduleTime", scheduleTime);
        r.addProperty("daysOfReminder", days != null ? days : "0000000");
        r.addProperty("repeatFrequency", frequency != null ? frequency : "once");
        r.addProperty("isActive", true);
        return r;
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
        return prefix + (++seq);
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
        for (JsonObject o : orders.values())
            if (o.get("userId").getAsString().equals(userId)) list.add(o);
        list.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        return list;
    }

    /** Requests that reached a path, in order, for tests to check what the SDK sent. */
    public synchronized List<JsonObject> received(String path) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : received)
            if (r.get("path").getAsString().equals(path)) list.add(r.getAsJsonObject("params"));
        return list;
    }

    String image(String name) {
        return base + "images/" + name + ".png";
    }

    static JsonObject item(String name, String quantity) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("quantity", quantity);
        return o;
    }
}
