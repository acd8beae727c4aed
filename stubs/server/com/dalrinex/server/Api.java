/*
 * Stand-in for the SDK backend's REST paths other than chat (they cannot be had here): merchant
 * lookup and onboarding, registration with OTPs, the user's account details, addresses, wallets
 * and reminders, orders and their actions, promo codes, and the status and event uploads. Each
 * answer is computed from the request and the state in ServerState, in the shape the SDK parses
 * (../shared/gaps/F_server.md §3.2).
 */
package com.dalrinex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import static com.dalrinex.server.StandInServer.answer;
import static com.dalrinex.server.StandInServer.copy;
import static com.dalrinex.server.StandInServer.error;

class Api {

    private static final String SUPPORT_PHONE = "08000000000", SUPPORT_MAIL = "support@example.com";
    private static final int PAGE_SIZE = 5;

    private final ServerState state;

    Api(ServerState state) {
        this.state = state;
    }

    void routes(StandInServer s) {
        s.on("getMerchantDetailsByAccessKey", false, this::merchantDetails);
        s.on("getDomains/v1", false, this::domains);
        s.on("onboard/educate/", true, this::onboarding);
        s.on("register/checkRegistration", false, this::checkRegistration);
        s.on("register/otpVerification", false, this::verifyOtp);
        s.on("register/v1/registerCompletion", false, this::completeRegistration);
        s.on("register/getInviteCodeOnCall", false, this::otpOnCall);
        s.on("user/getUserPrefs", false, this::accountDetails);
        s.on("user/getListOfAddress", false, this::addresses);
        s.on("user/saveUserAddress", false, this::saveAddress);
        s.on("user/paytm", false, this::linkWallet);
        s.on("user/primaryProfile", false, this::profile);
        s.on("schedule/iyeReminder/set", false, this::setReminder);
        s.on("schedule/iyeReminder/toggle", false, this::toggleReminder);
        s.on("schedule/iyeReminder/delete", false, this::deleteReminders);
        s.on("myOrders/v1/summary", false, this::orders);
        s.on("myOrders/details", false, this::orderDetails);
        s.on("modifyOrder/updateDestinationForCab", false, this::updateDestination);
        s.on("orders/confirmCancel", false, this::cancelOrder);
        s.on("sendInvoice", false, this::sendInvoice);
        s.on("PromoCodes/getListOfMerchants", false, this::promoMerchants);
        s.on("PromoCodes/applyPromoCode", false, this::applyPromoCode);
        s.on("PromoCodes/saveAccessToken/uber", false, this::linkUber);
        s.on("Session/terminateSession", false, this::terminateSession);
        for (String path : new String[]{"Management/eventTrack", "Session/events/callback", "banks/getResponse"})
            s.on(path, false, this::event);
    }

    // ---- merchant and onboarding

    private Object merchantDetails(StandInServer.Req r) {
        ServerState.Merchant m = state.merchant(r.s("accessKey"));
        if (m == null) return error("Merchant not found");
        JsonObject o = merchantConfig(m);
        o.addProperty("status", "success");
        o.addProperty("merchantName", m.name);
        o.addProperty("serviceEndpoint", state.base.substring(0, state.base.length() - 1));
        if (m.welcome != null) o.addProperty("messageToApp", m.welcome);
        return o;
    }

    private Object domains(StandInServer.Req r) {
        ServerState.Merchant m = state.merchant(r.s("merchantId") != null ? r.s("merchantId") : r.s("accessKey"));
        ServerState.User u = state.user(r.s("userId"));
        if (m == null && u != null) m = state.merchant(u.merchantId);
        if (m == null) return error("Merchant not found");
        JsonObject o = merchantConfig(m);
        o.addProperty("status", "success");
        return o;
    }

    private static JsonObject merchantConfig(ServerState.Merchant m) {
        JsonObject o = new JsonObject();
        o.addProperty("notification", m.notification);
        o.addProperty("credits", m.credits);
        if (m.offerUrl != null) o.addProperty("offerUrl", m.offerUrl);
        o.addProperty("promocodes", m.promocodes);
        o.addProperty("improveMyExperience", m.improveMyExperience);
        o.addProperty("reachSupport", m.reachSupport);
        o.addProperty("menuEnabled", m.menuEnabled);
        o.addProperty("orders", m.orders);
        o.addProperty("userIdleTime", m.userIdleTime);
        o.add("domains", m.domains.deepCopy());
        return o;
    }

    private Object onboarding(StandInServer.Req r) {
        ServerState.Merchant m = state.merchant(r.rest);
        if (m == null) return new StandInServer.Reply(404, error("Merchant not found"));
        JsonObject o = new JsonObject();
        o.add("images", m.onboarding.deepCopy());
        return o;
    }

    // ---- registration

    private Object checkRegistration(StandInServer.Req r) {
        String phone = r.s("phoneNumber") == null ? "" : r.s("phoneNumber").trim();
        if (!phone.matches("\\d{10}")) return error("Please enter a valid 10 digit phone number");
        if (r.s("merchantId") != null && state.merchant(r.s("merchantId")) == null) return error("Merchant not found");
        state.issueOtp(phone, false);
        ServerState.User u = state.usersByPhone.get(phone);
        return registered(answer(true, (u != null ? "Welcome back " + u.name + ", we" : "We")
                + " have sent an OTP to " + phone), u != null);
    }

    private Object verifyOtp(StandInServer.Req r) {
        String phone = r.s("phoneNumber"), otp = r.s("otp") == null ? null : r.s("otp").trim();
        String expected = phone == null ? null : state.otps.get(phone);
        if (expected == null) return error("Please request an OTP first");
        if (!expected.equals(otp)) return error("The OTP you entered is incorrect");
        state.otps.remove(phone);
        String token = state.newToken();
        state.tokens.put(token, phone);
        ServerState.User u = state.usersByPhone.get(phone);
        JsonObject o = registered(answer(true, u != null ? "Welcome back " + u.name : "Phone number verified"), u != null);
        o.addProperty("token", token);
        return o;
    }

    /** Login (a token, no name), sign-up (a token and a name), or the host's auto sign-up (signed, no token). */
    private Object completeRegistration(StandInServer.Req r) {
        String phone = r.s("phoneNumber"), token = r.s("token"), name = r.s("name");
        if (phone == null) return error("Phone number missing");
        if (token != null && !phone.equals(state.tokens.get(token)))
            return error("Your verification has expired, please verify your phone again");
        if (token == null && (name == null || !r.p.has("checksum")))
            return error("Please verify your phone number first");
        ServerState.User u = state.usersByPhone.get(phone);
        if (name == null) {
            if (u == null) return error("No account for " + phone + ", please sign up");
        } else if (name.trim().isEmpty()) {
            return error("Please enter your name");
        } else if (u == null) {
            u = state.addUser(null, phone, name.trim(), r.s("email"), r.s("merchantId"));
        } else {
            u.name = name.trim();
            if (r.s("email") != null) u.email = r.s("email");
        }
        if (state.merchant(r.s("merchantId")) != null) u.merchantId = r.s("merchantId");
        JsonObject o = registered(answer(true, (name == null ? "Welcome back " : "Welcome ") + u.name), true);
        o.add("user", user(u));
        return o;
    }

    private Object otpOnCall(StandInServer.Req r) {
        String phone = r.s("phoneNumber");
        if (phone == null || !phone.trim().matches("\\d{10}")) return error("Please enter a valid 10 digit phone number");
        state.issueOtp(phone.trim(), true);
        state.otpCalls.merge(phone.trim(), 1, Integer::sum);
        return answer(true, "You will get a call on " + phone.trim() + " with your OTP");
    }

    private static JsonObject registered(JsonObject o, boolean registered) {
        o.addProperty("isRegistered", registered);
        return o;
    }

    private JsonObject user(ServerState.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("phoneNumber", u.phoneNumber);
        return o;
    }

    // ---- the user's account: details, profile, addresses, wallets, reminders

    private Object accountDetails(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        if (u == null) return error("Unknown user");
        JsonObject o = new JsonObject();
        o.addProperty("addressEnabled", true);
        JsonObject cabs = new JsonObject();
        cabs.addProperty("infoString", "Link your cab accounts to book and pay faster");
        JsonArray linkable = new JsonArray();
        for (JsonObject pm : state.promoMerchants.values()) {
            if (!pm.get("linkRequired").getAsBoolean()) continue;
            String name = pm.get("merchant").getAsString();
            boolean linked = u.linked.getOrDefault(name, false);
            JsonObject a = new JsonObject();
            a.addProperty("isLinked", linked);
            a.addProperty("loginLink", state.base + "PromoCodes/saveAccessToken/" + name.toLowerCase() + "?userId=" + u.userId);
            a.addProperty("icon", pm.get("logo").getAsString());
            a.addProperty("merchant", name);
            a.addProperty("details", linked ? "Linked" : "Not linked");
            linkable.add(a);
        }
        cabs.add("merchants", linkable);
        o.add("cabs", cabs);
        JsonObject reminders = new JsonObject();
        reminders.addProperty("infoString", u.reminders.isEmpty() ? "Set reminders for your bills and bookings"
                : "You have " + u.reminders.size() + " reminder" + (u.reminders.size() == 1 ? "" : "s"));
        reminders.add("reminderList", copy(u.reminders.values()));
        JsonArray subdomains = new JsonArray();
        ServerState.Merchant m = state.merchant(u.merchantId);
        if (m != null) for (JsonElement d : m.domains) subdomains.add(d.getAsJsonObject().get("name"));
        reminders.add("subDomainList", subdomains);
        o.add("reminders", reminders);
        JsonObject payment = new JsonObject();
        payment.addProperty("infoString", u.wallets.isEmpty() ? "Link a wallet to pay in chat" : "Your wallets");
        payment.add("wallets", copy(u.wallets.values()));
        o.add("payment", payment);
        JsonObject social = new JsonObject();
        social.addProperty("infoString", "Link your social accounts");
        social.add("merchants", new JsonArray());
        o.add("socialAccounts", social);
        o.add("addresses", copy(u.addresses));
        o.addProperty("score", 40 + 20 * ((u.addresses.isEmpty() ? 0 : 1) + (u.wallets.isEmpty() ? 0 : 1)
                + (u.reminders.isEmpty() ? 0 : 1)));
        return o;
    }

    private Object profile(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        if (u == null) return error("Unknown user");
        JsonObject p = user(u);
        p.addProperty("userType", state.ordersOf(u.userId).isEmpty() ? "new" : "repeat");
        JsonObject o = answer(true, null);
        o.add("profile", p);
        return o;
    }

    private Object addresses(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        return u == null ? new JsonArray() : copy(u.addresses);
    }

    private Object saveAddress(StandInServer.Req r) {
        String raw = r.s("rawUserAddress");
        if (raw == null) return error("No address given");
        JsonObject a = JsonParser.parseString(raw).getAsJsonObject();
        String userId = a.has("userId") && !a.get("userId").isJsonNull() ? a.get("userId").getAsString() : r.s("userId");
        ServerState.User u = state.user(userId);
        if (u == null) return error("Unknown user");
        if (!a.has("addressLine1") || a.get("addressLine1").isJsonNull()) return error("Please enter the address");
        if (!a.has("tag") || a.get("tag").isJsonNull()) a.addProperty("tag", "Other");
        a.addProperty("userId", u.userId);
        String tag = a.get("tag").getAsString();
        if (tag.equalsIgnoreCase("Home") || tag.equalsIgnoreCase("Office"))
            u.addresses.removeIf(x -> x.get("tag").getAsString().equalsIgnoreCase(tag));
        u.addresses.add(a);
        return answer(true, "Address saved as " + tag);
    }

    /** Answers in plain text, which the SDK shows as it is. */
    private Object linkWallet(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        if (u == null) return "Unknown user";
        String phone = r.s("phoneNumber") == null ? "" : r.s("phoneNumber").trim();
        if (!phone.matches("\\d{10}")) return "Please enter a valid 10 digit phone number";
        String type = r.s("walletType") != null ? r.s("walletType") : "paytm";
        JsonObject w = new JsonObject();
        w.addProperty("phoneNumber", phone);
        w.addProperty("merchant", type);
        u.wallets.put(type.toLowerCase(), w);
        return "Your " + type + " wallet " + phone + " is linked";
    }

    private Object setReminder(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        if (u == null) return error("Unknown user");
        String title = r.s("title"), id = r.s("reminderId");
        if (title == null || title.trim().isEmpty()) return error("Please give the reminder a title");
        long time;
        try {
            time = Long.parseLong(r.s("scheduleTime").trim());
        } catch (RuntimeException e) {
            return error("Please pick a time for the reminder");
        }
        if (id != null && !u.reminders.containsKey(id)) return error("Reminder not found");
        JsonObject rem = state.saveReminder(u, id, title.trim(), r.s("domain"), r.s("subdomain"), time,
                r.s("daysOfReminder"), r.s("repeatFrequency"));
        return answer(true, "Reminder " + (id == null ? "saved" : "updated") + ": " + rem.get("title").getAsString());
    }

    private Object toggleReminder(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        JsonObject rem = u == null ? null : u.reminders.get(String.valueOf(r.s("reminderId")));
        if (rem == null) return error("Reminder not found");
        boolean on = r.bool("isEnable", false);
        rem.addProperty("isActive", on);
        return answer(true, "Reminder " + rem.get("title").getAsString() + " turned " + (on ? "on" : "off"));
    }

    private Object deleteReminders(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        if (u == null) return error("Unknown user");
        JsonElement ids = r.p.get("reminderIds");
        JsonArray list = ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray();
        int removed = 0;
        for (JsonElement id : list) if (u.reminders.remove(id.getAsString()) != null) removed++;
        if (removed == 0) return error("No such reminder");
        return answer(true, removed + " reminder" + (removed == 1 ? "" : "s") + " deleted");
    }

    // ---- orders

    private Object orders(StandInServer.Req r) {
        List<JsonObject> all = state.ordersOf(String.valueOf(r.s("userId")));
        int page = (int) Math.max(1, r.num("page", 1));
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE), to = Math.min(all.size(), from + PAGE_SIZE);
        JsonObject o = answer(true, null);
        o.addProperty("lastPage", to >= all.size());
        o.add("ordersList", copy(all.subList(from, to)));
        return o;
    }

    private Object orderDetails(StandInServer.Req r) {
        JsonObject order = state.orders.get(String.valueOf(r.s("sessionId")));
        if (order == null) return new StandInServer.Reply(404, error("No such order"));
        JsonObject d = order.deepCopy();
        String id = order.get("orderId").getAsString(), domain = order.get("domain").getAsString();
        String status = order.get("status").getAsString();
        boolean open = !status.equals("cancelled") && !status.equals("failed");
        ServerState.User u = state.user(order.get("userId").getAsString());
        ServerState.Merchant m = u == null ? null : state.merchant(u.merchantId);
        d.addProperty("orderStatus", status);
        d.addProperty("completedTime", order.get("time").getAsLong());
        JsonObject powered = new JsonObject();
        powered.addProperty("merchant", m != null ? m.name : "");
        powered.addProperty("color", "#1E88E5");
        d.add("poweredBy", powered);
        float amount = Float.parseFloat(order.get("amount").getAsString());
        JsonObject bill = new JsonObject();
        bill.addProperty("paymentStatus", status.equals("success") ? "Paid" : status);
        bill.addProperty("paymentMethod", "Wallet");
        bill.addProperty("amount", order.get("amount").getAsString());
        bill.addProperty("creditUsed", 0);
        bill.addProperty("creditEarned", status.equals("success") ? String.valueOf((int) (amount / 20)) : "");
        bill.addProperty("appliedPromocode", "");
        d.add("billingInfo", bill);
        JsonArray buttons = new JsonArray();
        String cancelUrl = state.base + "orders/confirmCancel?orderId=" + id;
        switch (domain) {
            case "Cab":
                if (open) {
                    orderButton(buttons, "updateDestination", "Change destination", "");
                    orderButton(buttons, "cancelCab", "Cancel ride", cancelUrl);
                }
                orderButton(buttons, "showOnMaps", "Show on map", "");
                break;
            case "Bus":
                if (open) orderButton(buttons, "cancelBus", "Cancel tickets", cancelUrl);
                if (order.has("source")) orderButton(buttons, "bookReturn", "Book return",
                        "Book a bus from " + order.get("destination").getAsString() + " to " + order.get("source").getAsString());
                break;
            case "Hotel":
                if (open) orderButton(buttons, "cancelHotel", "Cancel booking", cancelUrl);
                break;
            default:
                if (order.has("deal")) {
                    JsonArray places = new JsonArray();
                    for (String[] p : new String[][]{{"12.9716", "77.5946", "City Cinemas MG Road", "1 MG Road"},
                            {"12.9352", "77.6245", "City Cinemas Koramangala", "80 Ft Road"}}) {
                        JsonObject l = new JsonObject();
                        l.addProperty("latitude", Double.parseDouble(p[0]));
                        l.addProperty("longitude", Double.parseDouble(p[1]));
                        l.addProperty("location", p[2]);
                        l.addProperty("address", p[3]);
                        places.add(l);
                    }
                    orderButton(buttons, "redeemableLocations", "Where to redeem", places.toString());
                    JsonArray deals = new JsonArray();
                    JsonObject deal = new JsonObject();
                    deal.addProperty("voucherCode", "DEAL-" + id);
                    deal.addProperty("url", state.base + "offers");
                    deals.add(deal);
                    d.add("deals", deals);
                    d.addProperty("dealTitle", order.get("deal").getAsString());
                    d.addProperty("dealSummary", "Show the code " + "DEAL-" + id + " at the counter");
                    d.addProperty("ticketCount", 2);
                }
        }
        orderButton(buttons, "call", "Call support", SUPPORT_PHONE);
        orderButton(buttons, "email", "Email support", SUPPORT_MAIL);
        d.add("buttons", buttons);
        return d;
    }

    private static void orderButton(JsonArray buttons, String action, String name, String value) {
        JsonObject b = new JsonObject();
        b.addProperty("action", action);
        b.addProperty("name", name);
        b.addProperty("value", value);
        buttons.add(b);
    }

    private Object updateDestination(StandInServer.Req r) {
        JsonObject order = state.orders.get(String.valueOf(r.s("orderId")));
        if (order == null || !order.get("domain").getAsString().equals("Cab")) return error("No such cab ride");
        if (order.get("status").getAsString().equals("cancelled")) return error("This ride was cancelled");
        double lat, lng;
        try {
            lat = Double.parseDouble(r.s("latitude"));
            lng = Double.parseDouble(r.s("longitude"));
        } catch (RuntimeException e) {
            return error("Please pick a destination");
        }
        order.addProperty("latitude", String.valueOf(lat));
        order.addProperty("longitude", String.valueOf(lng));
        order.addProperty("destination", lat + ", " + lng);
        return answer(true, "Your driver is taking you to " + lat + ", " + lng);
    }

    private Object cancelOrder(StandInServer.Req r) {
        JsonObject order = state.orders.get(String.valueOf(r.s("orderId")));
        if (order == null) return error("No such order");
        if (order.get("status").getAsString().equals("cancelled")) return error("This order is already cancelled");
        String domain = order.get("domain").getAsString();
        float amount = Float.parseFloat(order.get("amount").getAsString());
        int charge = Math.round(amount * (domain.equals("Bus") ? 0.1f : domain.equals("Hotel") ? 0.2f : 0f));
        order.addProperty("status", "cancelled");
        order.addProperty("cancellationCharge", charge);
        String message = "Your order " + order.get("orderId").getAsString() + " is cancelled. Rs "
                + Math.round(amount - charge) + " will be refunded";
        return answer(true, message);
    }

    private Object sendInvoice(StandInServer.Req r) {
        JsonObject order = state.orders.get(String.valueOf(r.s("sessionId")));
        if (order == null) return error("No such order");
        ServerState.User u = state.user(order.get("userId").getAsString());
        state.invoices.add(order.get("orderId").getAsString());
        return answer(true, "Invoice sent to " + (u != null ? u.email : "your email"));
    }

    // ---- promo codes

    private Object promoMerchants(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        JsonArray list = new JsonArray();
        for (JsonObject pm : state.promoMerchants.values()) {
            JsonObject o = pm.deepCopy();
            o.remove("linkRequired");
            JsonArray applied = new JsonArray();
            if (u != null)
                for (JsonObject a : u.appliedCodes)
                    if (a.get("merchant").getAsString().equals(pm.get("merchant").getAsString())) applied.add(a.get("promocode"));
            o.add("appliedPromoCode", applied);
            list.add(o);
        }
        return list;
    }

    private Object applyPromoCode(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId"));
        String code = r.s("promocode") == null ? "" : r.s("promocode").trim();
        JsonObject c = state.promoCodes.get(code.toUpperCase());
        String merchant = r.s("merchant");
        if (u == null) return promo(false, "Unknown user");
        if (c == null) return promo(false, code + " is not a valid promo code");
        String owner = c.get("merchant").getAsString();
        if (merchant != null && !merchant.isEmpty() && !merchant.equalsIgnoreCase(owner)) return promo(false, code + " is not valid on " + merchant);
        if (c.get("validTill").getAsLong() < System.currentTimeMillis()) return promo(false, code + " has expired");
        JsonObject pm = state.promoMerchants.get(owner);
        if (pm != null && pm.get("linkRequired").getAsBoolean() && !u.linked.getOrDefault(owner, false)) {
            JsonObject o = promo(false, "Link your " + owner + " account to use " + code);
            o.addProperty("isAuthorized", false);
            return o;
        }
        for (JsonObject a : u.appliedCodes)
            if (a.get("promocode").getAsString().equalsIgnoreCase(code)) return promo(false, code + " is already applied");
        JsonObject a = c.deepCopy();
        a.remove("validTill");
        a.addProperty("appliedOn", System.currentTimeMillis());
        a.addProperty("sessionId", r.s("sessionId"));
        u.appliedCodes.add(a);
        return promo(true, code + " applied: " + c.get("description").getAsString());
    }

    private static JsonObject promo(boolean ok, String message) {
        JsonObject o = answer(ok, message);
        o.addProperty("status", ok);
        return o;
    }

    private Object linkUber(StandInServer.Req r) {
        ServerState.User u = state.user(r.s("userId") != null ? r.s("userId") : r.s("state"));
        if (u == null) return error("Unknown user");
        u.linked.put("Uber", true);
        return answer(true, "Your Uber account is linked");
    }

    // ---- session end and the status and event uploads

    private Object terminateSession(StandInServer.Req r) {
        ServerState.Session s = state.sessions.get(String.valueOf(r.s("sessionId")));
        if (s == null) return error("Unknown session");
        s.active = false;
        return answer(true, "Session ended");
    }

    private Object event(StandInServer.Req r) {
        return answer(true, "Recorded");
    }
}
