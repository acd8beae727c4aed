/*
 * Stand-in for the SDK backend's chat service (it cannot be had here): sessions, the messages in
 * them and the assistant's replies, which it computes from the user's text and the user's data
 * (orders, promo codes, reminders, the merchant's domains and their suggestions).
 *
 * Session/v1/createSession  {userId[, sessionId to resume]} -> {success, sessionId, domain, messages}
 * Session/v1/getResponse    {sessionId, message[, msgId]}  -> {success, sessionId, domain, messages: replies}
 * Session/getAck/{msgId}                                  -> {success} for a known message (nothing is recorded)
 * Session/v1/status         {sessionId or userId[, since]} -> {success, sessionId, domain, messages after since}
 * A new session opens with the merchant's domains as buttons; the merchant's welcome is not repeated
 * there, as the merchant lookup brings it (messageToApp). Each message carries the Message model's
 * fields (messageId, sessionId, message, type 0 = assistant / 1 = user, messageType, timeStamp,
 * category, isRecommendation, buttonList; latitude/longitude for a map, listicle for a list, its
 * options or quick replies, recommendationList for cards); a button is {value, action, meta,
 * isExpirable, isExpired, messageId, recId}. What the user says: "my orders", "promo", "reminders", a
 * domain's name, "hi", "book a cab" (a yes/no quick-reply row, messageType 8, whose yes books the
 * ride), "track my ride" (a map of the newest ride), "hotels near me", "book <hotel>", "recharge my
 * phone" (a listicle with more plans than it shows at first), an order's repeat message,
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

    /** The quick replies to the offer of a cab ride. */
    private static final String BOOK_RIDE = "Yes, book the cab";
    private static final String DECLINE_RIDE = "No, not now";

    /** What a repeated order takes from the one it repeats: a meal's items; a trip's route, cab and where it is tracked. */
    private static final String[] REPEATED_FIELDS = {"items", "source", "destination", "pickupLocation", "cabType",
            "latitude", "longitude"};

    /** The hotels the assistant offers: name, price a night, distance in km. */
    private static final String[][] HOTELS = {{"Lake View Inn", "3200", "4.5"}, {"City Lodge", "1800", "1.2"},
            {"Palm Residency", "2500", "2.8"}};

    /** Prepaid plans: price, what it gives. */
    private static final String[][] PLANS = {{"199", "1.5 GB a day, 28 days"}, {"399", "2 GB a day, 56 days"},
            {"599", "2 GB a day, 84 days"}, {"49", "3 GB, 1 day"}, {"99", "200 MB a day, 14 days"},
            {"999", "3 GB a day, 84 days"}};

    /** The burger menu offered as a multi-select: item, price. */
    private static final String[][] MENU = {{"Veggie Burger", "120"}, {"Chicken Burger", "150"}, {"Fries", "70"},
            {"Pepsi", "50"}};

    private final ServerState state;

    ChatBot(ServerState state) {
        this.state = state;
    }

    void routes(StandInServer server) {
        server.on("Session/v1/createSession", false, this::createSession);
        server.on("Session/v1/getResponse", false, this::getResponse);
        server.on("Session/getAck/", true, this::ack);
        server.on("Session/v1/status", false, this::status);
    }

    private Object createSession(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        if (user == null) {
            return StandInServer.error("Unknown user");
        }
        ServerState.Session session = state.sessions.get(String.valueOf(request.string("sessionId")));
        if (session == null || !session.userId.equals(user.userId)) {
            session = new ServerState.Session();
            session.sessionId = state.newId("s");
            session.userId = user.userId;
            session.merchantId = user.merchantId != null ? user.merchantId : request.string("merchantId");
            state.sessions.put(session.sessionId, session);
            ServerState.Merchant merchant = state.merchant(session.merchantId);
            String opening = merchant != null && merchant.welcome != null ? "What would you like to do, " + user.name + "?"
                    : "Hi " + user.name + ", how can I help you?";
            domainButtons(session, message(session, 0, opening, null));
        }
        session.active = true;
        JsonObject answer = StandInServer.answer(true, "Session started");
        answer.addProperty("sessionId", session.sessionId);
        answer.addProperty("domain", session.domain);
        answer.add("messages", StandInServer.copy(session.messages));
        return answer;
    }

    private Object getResponse(StandInServer.Request request) {
        ServerState.Session session = state.sessions.get(String.valueOf(request.string("sessionId")));
        if (session == null) {
            return StandInServer.error("Unknown session, please start a new one");
        }
        String text = request.string("message");
        if (text == null || text.trim().isEmpty()) {
            return StandInServer.error("Empty message");
        }
        session.active = true;
        message(session, 1, text, request.string("msgId"));
        List<JsonObject> replies = reply(session, text.trim());
        JsonObject answer = StandInServer.answer(true, null);
        answer.addProperty("sessionId", session.sessionId);
        answer.addProperty("domain", session.domain);
        answer.add("messages", StandInServer.copy(replies));
        return answer;
    }

    private Object ack(StandInServer.Request request) {
        String id = request.rest;
        for (ServerState.Session session : state.sessions.values()) {
            for (JsonObject message : session.messages) {
                if (message.get("messageId").getAsString().equals(id)) {
                    return StandInServer.answer(true, "Acknowledged");
                }
            }
        }
        return StandInServer.error("Unknown message " + id);
    }

    private Object status(StandInServer.Request request) {
        ServerState.Session session = state.sessions.get(String.valueOf(request.string("sessionId")));
        if (session == null && request.string("userId") != null) {
            for (ServerState.Session candidate : state.sessions.values()) {
                if (candidate.userId.equals(request.string("userId"))) {
                    session = candidate;
                }
            }
        }
        if (session == null) {
            return StandInServer.error("Unknown session");
        }
        long since = request.number("since", 0);
        List<JsonObject> after = new ArrayList<>();
        for (JsonObject message : session.messages) {
            if (message.get("timeStamp").getAsLong() > since) {
                after.add(message);
            }
        }
        JsonObject answer = StandInServer.answer(true, null);
        answer.addProperty("sessionId", session.sessionId);
        answer.addProperty("domain", session.domain);
        answer.add("messages", StandInServer.copy(after));
        return answer;
    }

    /** The assistant's answer to the user's text. */
    private List<JsonObject> reply(ServerState.Session session, String text) {
        String lower = text.toLowerCase();
        ServerState.User user = state.user(session.userId);
        ServerState.Merchant merchant = state.merchant(session.merchantId);
        List<JsonObject> out = new ArrayList<>();
        JsonObject repeat = null;
        for (JsonObject order : state.ordersOf(user.userId)) {
            if (repeat == null && (order.get("repeatMessage").getAsString().equalsIgnoreCase(text)
                    || lower.equals("repeat my last order"))) {
                repeat = order;
            }
        }
        JsonObject hotel = null;
        for (String[] hotelRow : HOTELS) {
            if (lower.startsWith("book " + hotelRow[0].toLowerCase())) {
                hotel = hotelJson(hotelRow);
            }
        }
        if (repeat != null || hotel != null) {
            JsonObject from = repeat != null ? repeat : hotel;
            JsonObject order = state.addOrder(user.userId, repeat != null ? repeat.get("domain").getAsString() : "Hotel",
                    repeat != null ? repeat.get("subdomain").getAsString() : "Stay at " + hotel.get("title").getAsString(),
                    from.get("amount").getAsString(), "pending", System.currentTimeMillis());
            if (hotel != null) {
                order.addProperty("hotelName", hotel.get("title").getAsString());
            }
            for (String field : REPEATED_FIELDS) {
                if (repeat != null && repeat.has(field)) {
                    order.add(field, repeat.get(field).deepCopy());
                }
            }
            out.add(message(session, 0, "Done: " + order.get("subdomain").getAsString() + " for Rs "
                    + order.get("amount").getAsString() + ", order " + order.get("orderId").getAsString()
                    + ". You will find it in your orders.", null));
        } else if (menuItems(lower) != null) {
            JsonArray items = new JsonArray();
            int amount = 0;
            for (String[] pick : menuItems(lower)) {
                items.add(ServerState.item(pick[0], "1"));
                amount += Integer.parseInt(pick[1]);
            }
            JsonObject order = state.addOrder(user.userId, "Burger", "Burger meal", String.valueOf(amount), "pending",
                    System.currentTimeMillis());
            order.add("items", items);
            out.add(message(session, 0, "Your burger meal for Rs " + amount + " is on its way, order "
                    + order.get("orderId").getAsString() + ".", null));
        } else if (lower.contains("order a burger")) {
            JsonArray options = new JsonArray();
            for (String[] menuItem : MENU) {
                options.add(menuItem[0]);
            }
            JsonObject multiSelect = message(session, 0, "Pick what you would like:", null);
            multiSelect.addProperty("messageType", 4);
            multiSelect.addProperty("listicle", options.toString());
            button(multiSelect, "Add to order", "tap", null);
            out.add(multiSelect);
        } else if (lower.equals(BOOK_RIDE.toLowerCase())) {
            JsonObject ride = state.addCabRide(user.userId, "pending", System.currentTimeMillis());
            out.add(message(session, 0, "Your " + ServerState.RIDE_CAB_TYPE + " is booked, order "
                    + ride.get("orderId").getAsString() + ". Say \"track my ride\" to see where it is.", null));
        } else if (lower.equals(DECLINE_RIDE.toLowerCase())) {
            out.add(message(session, 0, "All right, no cab for now.", null));
        } else if (lower.contains("book") && lower.contains("cab")) {
            session.domain = "Cab";
            out.add(message(session, 0, "Sure, let's sort out your Cab. Shall I book a " + ServerState.RIDE_CAB_TYPE
                    + " from " + ServerState.RIDE_PICKUP + " to the " + ServerState.RIDE_DROP + " for Rs "
                    + ServerState.RIDE_FARE + "?", null));
            JsonArray answers = new JsonArray();
            for (String answer : new String[]{BOOK_RIDE, DECLINE_RIDE}) {
                JsonObject quickReply = new JsonObject();
                quickReply.addProperty("value", answer);
                quickReply.addProperty("action", "tap");
                quickReply.addProperty("meta", answer);
                answers.add(quickReply);
            }
            JsonObject quickReplies = message(session, 0, null, null);
            quickReplies.addProperty("messageType", 8);
            quickReplies.addProperty("listicle", answers.toString());
            out.add(quickReplies);
        } else if (lower.contains("track")) {
            JsonObject ride = null;
            for (JsonObject order : state.ordersOf(user.userId)) {
                if (ride == null && order.get("domain").getAsString().equals("Cab") && order.has("latitude")) {
                    ride = order;
                }
            }
            JsonObject map = message(session, 0, ride == null ? "You have no ride to track." : "Your ride "
                    + ride.get("orderId").getAsString() + " is here:", null);
            if (ride != null) {
                map.addProperty("latitude", Double.parseDouble(ride.get("latitude").getAsString()));
                map.addProperty("longitude", Double.parseDouble(ride.get("longitude").getAsString()));
            }
            out.add(map);
        } else if (lower.contains("hotels") || lower.contains("book a hotel")) {
            List<String[]> hotels = new ArrayList<>(List.of(HOTELS));
            int sortColumn = lower.contains("near") ? 2 : 1;
            hotels.sort((first, second) -> Double.compare(Double.parseDouble(first[sortColumn]),
                    Double.parseDouble(second[sortColumn])));
            JsonObject cards = message(session, 0, lower.contains("near") ? "Hotels nearest to you:" : "Hotels by price:", null);
            cards.addProperty("messageType", 1);
            cards.addProperty("isRecommendation", true);
            JsonArray recommendations = new JsonArray();
            for (String[] hotelRow : hotels) {
                JsonObject recommendation = hotelJson(hotelRow);
                recommendation.addProperty("messageId", cards.get("messageId").getAsString());
                button(recommendation, "Book " + recommendation.get("title").getAsString(), "tap", null);
                recommendations.add(recommendation);
            }
            cards.add("recommendationList", recommendations);
            out.add(cards);
        } else if (lower.contains("recharge") && !lower.equals("recharge")) {
            JsonArray plans = new JsonArray();
            for (String[] plan : PLANS) {
                plans.add("Rs " + plan[0] + ": " + plan[1]);
            }
            JsonObject listicle = message(session, 0, "Plans for your number " + user.phoneNumber + ":", null);
            listicle.addProperty("messageType", 2);
            listicle.addProperty("listicle", plans.toString());
            // half the plans at first: the chat offers "show more" when fewer than all but two show
            listicle.addProperty("listicleCount", plans.size() / 2);
            out.add(listicle);
        } else if (lower.contains("orders") || lower.contains("my order")) {
            List<JsonObject> orders = state.ordersOf(user.userId);
            StringBuilder list = new StringBuilder(orders.isEmpty() ? "You have no orders yet."
                    : "You have " + orders.size() + " order" + (orders.size() == 1 ? "" : "s") + ":");
            for (JsonObject order : orders) {
                list.append("<br>").append(order.get("orderId").getAsString()).append(": ")
                        .append(order.get("subdomain").getAsString()).append(", Rs ").append(order.get("amount").getAsString())
                        .append(" (").append(order.get("status").getAsString()).append(")");
            }
            JsonObject summary = message(session, 0, list.toString(), null);
            for (int i = 0; i < orders.size() && i < 3; i++) {
                button(summary, orders.get(i).get("repeatMessage").getAsString(), "tap", null);
            }
            out.add(summary);
        } else if (lower.contains("promo") || lower.contains("offer") || lower.contains("coupon")) {
            StringBuilder list = new StringBuilder("Codes you can use:");
            for (JsonObject code : state.promoCodes.values()) {
                if (code.get("validTill").getAsLong() > System.currentTimeMillis()) {
                    list.append("<br>").append(code.get("promocode").getAsString()).append(" on ")
                            .append(code.get("merchant").getAsString()).append(": ")
                            .append(code.get("description").getAsString());
                }
            }
            JsonObject codes = message(session, 0, list.toString(), null);
            button(codes, "Apply a code", "promocode", null);
            out.add(codes);
        } else if (lower.contains("remind")) {
            StringBuilder list = new StringBuilder(user.reminders.isEmpty() ? "You have no reminders." : "Your reminders:");
            for (JsonObject reminder : user.reminders.values()) {
                list.append("<br>").append(reminder.get("title").getAsString())
                        .append(reminder.get("isActive").getAsBoolean() ? "" : " (off)");
            }
            out.add(message(session, 0, list.toString(), null));
        } else {
            JsonObject domain = null;
            if (merchant != null) {
                for (JsonElement candidate : merchant.domains) {
                    if (lower.contains(candidate.getAsJsonObject().get("name").getAsString().toLowerCase())) {
                        domain = candidate.getAsJsonObject();
                    }
                }
            }
            if (domain != null) {
                session.domain = domain.get("name").getAsString();
                JsonObject suggestions = message(session, 0, "Sure, let's sort out your " + session.domain + ". You can say:", null);
                for (JsonElement suggestion : domain.getAsJsonArray("defaultSuggestions")) {
                    button(suggestions, suggestion.getAsString(), "tap", null);
                }
                out.add(suggestions);
            } else if (lower.matches("(hi|hello|hey|help|menu|start)\\b.*")) {
                out.add(domainButtons(session, message(session, 0, "Hello " + user.name + "! What would you like to do?", null)));
            } else {
                out.add(domainButtons(session, message(session, 0, "You said: \"" + text.replace("&", "&amp;")
                        .replace("<", "&lt;").replace(">", "&gt;") + "\". I can help with these:", null)));
            }
        }
        return out;
    }

    /** The menu items a comma-joined multi-select answer names, or null when it is not one. */
    private static List<String[]> menuItems(String text) {
        List<String[]> picked = new ArrayList<>();
        for (String part : text.split("\\s*,\\s*")) {
            String[] found = null;
            for (String[] menuItem : MENU) {
                if (menuItem[0].equalsIgnoreCase(part.trim())) {
                    found = menuItem;
                }
            }
            if (found == null) {
                return null;
            }
            picked.add(found);
        }
        return picked;
    }

    private JsonObject hotelJson(String[] hotelRow) {
        JsonObject hotel = new JsonObject();
        hotel.addProperty("recId", state.newId("rec"));
        hotel.addProperty("header", "Hotel");
        hotel.addProperty("title", hotelRow[0]);
        hotel.addProperty("amount", hotelRow[1]);
        hotel.addProperty("tariff", "Rs " + hotelRow[1] + " a night");
        hotel.addProperty("distance", hotelRow[2] + " km");
        hotel.addProperty("imageUrl", state.image(hotelRow[0].toLowerCase().replace(' ', '-')));
        hotel.add("buttonList", new JsonArray());
        JsonArray details = new JsonArray();
        for (String line : new String[]{"tariff:  Rs " + hotelRow[1] + " a night", "distance:  " + hotelRow[2] + " km"}) {
            JsonObject detail = new JsonObject();
            detail.addProperty("detail", line);
            details.add(detail);
        }
        hotel.add("recDetailList", details);
        return hotel;
    }

    private JsonObject domainButtons(ServerState.Session session, JsonObject message) {
        ServerState.Merchant merchant = state.merchant(session.merchantId);
        if (merchant != null) {
            for (JsonElement domain : merchant.domains) {
                button(message, domain.getAsJsonObject().get("name").getAsString(), "tap",
                        domain.getAsJsonObject().get("id").getAsString());
            }
        }
        return message;
    }

    /** A new message in the session, later than the one before it, so that the chat keeps their order. */
    private JsonObject message(ServerState.Session session, int type, String text, String id) {
        JsonObject message = new JsonObject();
        String messageId = id != null ? id : state.newId("m");
        long time = System.currentTimeMillis();
        if (!session.messages.isEmpty()) {
            time = Math.max(time, session.messages.get(session.messages.size() - 1).get("timeStamp").getAsLong() + 1);
        }
        message.addProperty("messageId", messageId);
        message.addProperty("msgId", messageId);
        message.addProperty("sessionId", session.sessionId);
        message.addProperty("message", text);
        message.addProperty("type", type);
        message.addProperty("messageType", 0);
        message.addProperty("timeStamp", time);
        message.addProperty("category", session.domain);
        message.addProperty("isRecommendation", false);
        message.add("buttonList", new JsonArray());
        session.messages.add(message);
        return message;
    }

    private static void button(JsonObject message, String value, String action, String meta) {
        JsonObject button = new JsonObject();
        button.addProperty("value", value);
        button.addProperty("action", action);
        button.addProperty("meta", meta != null ? meta : value);
        button.addProperty("isExpirable", true);
        button.addProperty("isExpired", false);
        button.addProperty("messageId", message.get("messageId").getAsString());
        button.addProperty("recId", message.get("messageId").getAsString());
        message.getAsJsonArray("buttonList").add(button);
    }
}
