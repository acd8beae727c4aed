/*
 * Stand-in for the SDK backend's chat service (it cannot be had here): sessions, the messages in
 * them, acknowledgements of them, and the assistant's replies, which it computes from the user's text and
 * the user's data (orders, promo codes, reminders, the merchant's domains and their suggestions).
 *
 * Session/v1/createSession  {userId[, sessionId to resume]} -> {success, sessionId, domain, messages}
 * Session/v1/getResponse    {sessionId, message[, msgId]}  -> {success, sessionId, domain, messages: replies}
 * Session/getAck/{msgId}                                  -> {success, msgId}
 * Session/v1/status         {sessionId or userId[, since]} -> {success, sessionId, domain, messages after since}
 * Each message carries the Message model's fields (messageId, sessionId, message, type 0 = assistant /
 * 1 = user, messageType, timeStamp, category, isRecommendation, buttonList; latitude/longitude for a
 * map, listicle for a list, recommendationList for cards); a button is {value, action, meta, isExpirable, isExpired,
 * messageId, recId}. What the user says: "my orders", "promo", "reminders", a domain's name, "hi",
 * "track my ride", "hotels near me", "book <hotel>", "recharge my phone", an order's repeat message,
 * "order a burger" (a multi-select, messageType 4) and the comma-joined options picked from it;
 * anything else is echoed with the domains as buttons.
 */
package com.dalrinex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class ChatBot {

    private final ServerState state;

    ChatBot(ServerState state) {
        this.state = state;
    }

    void routes(StandInServer s) {
        s.on("Session/v1/createSession", false, this::createSession);
        s.on("Session/v1/getResponse", false, this::getResponse);
        s.on("Session/getAck/", true, this::ack);
        s.on("Session/v1/status", false, this::status);
    }

    private Object createSession(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        if (u == null) return StandInServer.error("Unknown user");
        ServerState.Session s = state.sessions.get(String.valueOf(r.s("sessionId")));
        if (s == null || !s.userId.equals(u.userId)) {
            s = new ServerState.Session();
            s.sessionId = state.newId("s");
            s.userId = u.userId;
            s.merchantId = u.merchantId != null ? u.merchantId : r.s("merchantId");
            state.sessions.put(s.sessionId, s);
            ServerState.Merchant m = state.merchant(s.merchantId);
            String welcome = m != null && m.welcome != null ? m.welcome : "Hi " + u.name + ", how can I help you?";
            domainButtons(s, message(s, 0, welcome, null));
        }
        s.active = true;
        JsonObject o = StandInServer.answer(true, "Session started");
        o.addProperty("sessionId", s.sessionId);
        o.addProperty("domain", s.domain);
        o.add("messages", StandInServer.copy(s.messages));
        return o;
    }

    private Object getResponse(StandInServer.Req r) {
        ServerState.Session s = state.sessions.get(String.valueOf(r.s("sessionId")));
        if (s == null) return StandInServer.error("Unknown session, please start a new one");
        String text = r.s("message");
        if (text == null || text.trim().isEmpty()) return StandInServer.error("Empty message");
        s.active = true;
        message(s, 1, text, r.s("msgId"));
        List<JsonObject> replies = reply(s, text.trim());
        JsonObject o = StandInServer.answer(true, null);
        o.addProperty("sessionId", s.sessionId);
        o.addProperty("domain", s.domain);
        o.add("messages", StandInServer.copy(replies));
        return o;
    }

    private Object ack(StandInServer.Req r) {
        String id = r.rest;
        for (ServerState.Session s : state.sessions.values()) {
            for (JsonObject m : s.messages) {
                if (m.get("messageId").getAsString().equals(id)) {
                    JsonObject o = StandInServer.answer(true, "Acknowledged");
                                return o;
                }
            }
        }
        return StandInServer.error("Unknown message " + id);
    }

    private Object status(StandInServer.Req r) {
        ServerState.Session s = state.sessions.get(String.valueOf(r.s("sessionId")));
        if (s == null && r.s("userId") != null)
            for (ServerState.Session x : state.sessions.values()) if (x.userId.equals(r.s("userId"))) s = x;
        if (s == null) return StandInServer.error("Unknown session");
        long since = r.num("since", 0);
        List<JsonObject> after = new ArrayList<>();
        for (JsonObject m : s.messages) if (m.get("timeStamp").getAsLong() > since) after.add(m);
        JsonObject o = StandInServer.answer(true, null);
        o.addProperty("sessionId", s.sessionId);
        o.addProperty("domain", s.domain);
        o.add("messages", StandInServer.copy(after));
        return o;
    }

    /** The assistant's answer to the user's text. */
    private List<JsonObject> reply(ServerState.Session s, String text) {
        String t = text.toLowerCase();
        ServerState.User u = state.user(s.userId);
        ServerState.Merchant m = state.merchant(s.merchantId);
        List<JsonObject> out = new ArrayList<>();
        JsonObject repeat = null;
        for (JsonObject o : state.ordersOf(u.userId))
            if (repeat == null && (o.get("repeatMessage").getAsString().equalsIgnoreCase(text)
                    || t.equals("repeat my last order"))) repeat = o;
        JsonObject hotel = null;
        for (String[] h : HOTELS) if (t.startsWith("book " + h[0].toLowerCase())) hotel = hotelJson(h);
        if (repeat != null || hotel != null) {
            JsonObject from = repeat != null ? repeat : hotel;
            JsonObject o = state.addOrder(u.userId, repeat != null ? repeat.get("domain").getAsString() : "Hotel",
                    repeat != null ? repeat.get("subdomain").getAsString() : "Stay at " + hotel.get("title").getAsString(),
                    from.get("amount").getAsString(), "pending", System.currentTimeMillis());
            if (hotel != null) o.addProperty("hotelName", hotel.get("title").getAsString());
            if (repeat != null && repeat.has("items")) o.add("items", repeat.get("items").deepCopy());
            out.add(message(s, 0, "Done: " + o.get("subdomain").getAsString() + " for Rs " + o.get("amount").getAsString()
                    + ", order " + o.get("orderId").getAsString() + ". You will find it in your orders.", null));
        } else if (menuItems(t) != null) {
            JsonArray items = new JsonArray();
            int amount = 0;
            for (String[] pick : menuItems(t)) {
                items.add(ServerState.item(pick[0], "1"));
                amount += Integer.parseInt(pick[1]);
            }
            JsonObject o = state.addOrder(u.userId, "Burger", "Burger meal", String.valueOf(amount), "pending",
                    System.currentTimeMillis());
            o.add("items", items);
            out.add(message(s, 0, "Your burger meal for Rs " + amount + " is on its way, order "
                    + o.get("orderId").getAsString() + ".", null));
        } else if (t.contains("order a burger")) {
            JsonArray options = new JsonArray();
            for (String[] item : MENU) options.add(item[0]);
            JsonObject msg = message(s, 0, "Pick what you would like:", null);
            msg.addProperty("messageType", 4);
            msg.addProperty("listicle", options.toString());
            button(msg, "Add to order", "tap", null);
            out.add(msg);
        } else if (t.contains("track")) {
            JsonObject ride = null;
            for (JsonObject o : state.ordersOf(u.userId))
                if (ride == null && o.get("domain").getAsString().equals("Cab") && o.has("latitude")) ride = o;
            JsonObject msg = message(s, 0, ride == null ? "You have no ride to track." : "Your ride "
                    + ride.get("orderId").getAsString() + " is here:", null);
            if (ride != null) {
                msg.addProperty("latitude", Double.parseDouble(ride.get("latitude").getAsString()));
                msg.addProperty("longitude", Double.parseDouble(ride.get("longitude").getAsString()));
            }
            out.add(msg);
        } else if (t.contains("hotels") || t.contains("book a hotel")) {
            List<String[]> hotels = new ArrayList<>(List.of(HOTELS));
            int key = t.contains("near") ? 2 : 1;
            hotels.sort((a, b) -> Double.compare(Double.parseDouble(a[key]), Double.parseDouble(b[key])));
            JsonObject msg = message(s, 0, t.contains("near") ? "Hotels nearest to you:" : "Hotels by price:", null);
            msg.addProperty("messageType", 1);
            msg.addProperty("isRecommendation", true);
            JsonArray recs = new JsonArray();
            for (String[] h : hotels) recs.add(hotelJson(h));
            for (JsonElement e : recs) {
                JsonObject rec = e.getAsJsonObject();
                rec.addProperty("messageId", msg.get("messageId").getAsString());
                button(rec, "Book " + rec.get("title").getAsString(), "tap", null);
            }
            msg.add("recommendationList", recs);
            out.add(msg);
        } else if (t.contains("recharge") && !t.equals("recharge")) {
            JsonArray plans = new JsonArray();
            for (String[] p : PLANS) plans.add("Rs " + p[0] + ": " + p[1]);
            JsonObject msg = message(s, 0, "Plans for your number " + u.phoneNumber + ":", null);
            msg.addProperty("messageType", 2);
            msg.addProperty("listicle", plans.toString());
            msg.addProperty("listicleCount", 2);
            out.add(msg);
        } else if (t.contains("orders") || t.contains("my order")) {
            List<JsonObject> orders = state.ordersOf(u.userId);
            StringBuilder sb = new StringBuilder(orders.isEmpty() ? "You have no orders yet."
                    : "You have " + orders.size() + " order" + (orders.size() == 1 ? "" : "s") + ":");
            for (JsonObject o : orders)
                sb.append("<br>").append(o.get("orderId").getAsString()).append(": ")
                        .append(o.get("subdomain").getAsString()).append(", Rs ").append(o.get("amount").getAsString())
                        .append(" (").append(o.get("status").getAsString()).append(")");
            JsonObject msg = message(s, 0, sb.toString(), null);
            for (int i = 0; i < orders.size() && i < 3; i++)
                button(msg, orders.get(i).get("repeatMessage").getAsString(), "tap", null);
            out.add(msg);
        } else if (t.contains("promo") || t.contains("offer") || t.contains("coupon")) {
            StringBuilder sb = new StringBuilder("Codes you can use:");
            for (JsonObject c : state.promoCodes.values())
                if (c.get("validTill").getAsLong() > System.currentTimeMillis())
                    sb.append("<br>").append(c.get("promocode").getAsString()).append(" on ")
                            .append(c.get("merchant").getAsString()).append(": ").append(c.get("description").getAsString());
            JsonObject msg = message(s, 0, sb.toString(), null);
            button(msg, "Apply a code", "promocode", null);
            out.add(msg);
        } else if (t.contains("remind")) {
            StringBuilder sb = new StringBuilder(u.reminders.isEmpty() ? "You have no reminders." : "Your reminders:");
            for (JsonObject rem : u.reminders.values())
                sb.append("<br>").append(rem.get("title").getAsString())
                        .append(rem.get("isActive").getAsBoolean() ? "" : " (off)");
            out.add(message(s, 0, sb.toString(), null));
        } else {
            JsonObject domain = null;
            if (m != null)
                for (JsonElement d : m.domains)
                    if (t.contains(d.getAsJsonObject().get("name").getAsString().toLowerCase())) domain = d.getAsJsonObject();
            if (domain != null) {
                s.domain = domain.get("name").getAsString();
                JsonObject msg = message(s, 0, "Sure, let's sort out your " + s.domain + ". You can say:", null);
                for (JsonElement x : domain.getAsJsonArray("defaultSuggestions")) button(msg, x.getAsString(), "tap", null);
                out.add(msg);
            } else if (t.matches("(hi|hello|hey|help|menu|start)\\b.*")) {
                out.add(domainButtons(s, message(s, 0, "Hello " + u.name + "! What would you like to do?", null)));
            } else {
                out.add(domainButtons(s, message(s, 0, "You said: \"" + text.replace("&", "&amp;")
                        .replace("<", "&lt;").replace(">", "&gt;") + "\". I can help with these:", null)));
            }
        }
        return out;
    }

    /** The hotels the assistant offers: name, price a night, distance in km. */
    private static final String[][] HOTELS = {{"Lake View Inn", "3200", "4.5"}, {"City Lodge", "1800", "1.2"},
            {"Palm Residency", "2500", "2.8"}};
    /** Prepaid plans: price, what it gives. */
    private static final String[][] PLANS = {{"199", "1.5 GB a day, 28 days"}, {"399", "2 GB a day, 56 days"},
            {"599", "2 GB a day, 84 days"}, {"49", "3 GB, 1 day"}};

    /** The burger menu offered as a multi-select: item, price. */
    private static final String[][] MENU = {{"Veggie Burger", "120"}, {"Chicken Burger", "150"}, {"Fries", "70"},
            {"Pepsi", "50"}};

    /** The menu items a comma-joined multi-select answer names, or null when it is not one. */
    private static List<String[]> menuItems(String t) {
        List<String[]> picked = new ArrayList<>();
        for (String part : t.split("\\s*,\\s*")) {
            String[] found = null;
            for (String[] m : MENU) if (m[0].equalsIgnoreCase(part.trim())) found = m;
            if (found == null) return null;
            picked.add(found);
        }
        return picked;
    }

    private JsonObject hotelJson(String[] h) {
        JsonObject o = new JsonObject();
        o.addProperty("recId", state.newId("rec"));
        o.addProperty("header", "Hotel");
        o.addProperty("title", h[0]);
        o.addProperty("amount", h[1]);
        o.addProperty("tariff", "Rs " + h[1] + " a night");
        o.addProperty("distance", h[2] + " km");
        o.addProperty("imageUrl", state.image(h[0].toLowerCase().replace(' ', '-')));
        o.add("buttonList", new JsonArray());
        JsonArray details = new JsonArray();
        for (String detail : new String[]{"tariff:  Rs " + h[1] + " a night", "distance:  " + h[2] + " km"}) {
            JsonObject d = new JsonObject();
            d.addProperty("detail", detail);
            details.add(d);
        }
        o.add("recDetailList", details);
        return o;
    }

    private JsonObject domainButtons(ServerState.Session s, JsonObject msg) {
        ServerState.Merchant m = state.merchant(s.merchantId);
        if (m != null)
            for (JsonElement d : m.domains)
                button(msg, d.getAsJsonObject().get("name").getAsString(), "tap", d.getAsJsonObject().get("id").getAsString());
        return msg;
    }

    private JsonObject message(ServerState.Session s, int type, String text, String id) {
        JsonObject o = new JsonObject();
        id = id != null ? id : state.newId("m");
        o.addProperty("messageId", id);
        o.addProperty("msgId", id);
        o.addProperty("sessionId", s.sessionId);
        o.addProperty("message", text);
        o.addProperty("type", type);
        o.addProperty("messageType", 0);
        o.addProperty("timeStamp", System.currentTimeMillis());
        o.addProperty("category", s.domain);
        o.addProperty("isRecommendation", false);
        o.add("buttonList", new JsonArray());
        s.messages.add(o);
        return o;
    }

    private static void button(JsonObject msg, String value, String action, String meta) {
        JsonObject b = new JsonObject();
        b.addProperty("value", value);
        b.addProperty("action", action);
        b.addProperty("meta", meta != null ? meta : value);
        b.addProperty("isExpirable", true);
        b.addProperty("isExpired", false);
        b.addProperty("messageId", msg.get("messageId").getAsString());
        b.addProperty("recId", msg.get("messageId").getAsString());
        msg.getAsJsonArray("buttonList").add(b);
    }
}
