/*
 * Stand-in for the SDK backend's REST paths other than chat (they cannot be had here): merchant
 * lookup and onboarding, registration with OTPs, the user's account details, addresses, wallets
 * and reminders, orders and their actions, promo codes, and the status and event uploads. Each
 * answer is computed from the request and the state in ServerState, with the field names the
 * SDK's parsers read there; a refusal is a 200 answer whose error fields say so
 * (StandInServer.error), and only an unknown path, merchant (onboarding) or order (detail) is a 404.
 */
package com.dalrinex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import static com.dalrinex.server.StandInServer.answer;
import static com.dalrinex.server.StandInServer.copy;
import static com.dalrinex.server.StandInServer.error;

class Api {

    private static final String SUPPORT_PHONE = "08000000000";
    private static final String SUPPORT_MAIL = "support@example.com";
    private static final int PAGE_SIZE = 5;

    private final ServerState state;

    Api(ServerState state) {
        this.state = state;
    }

    void routes(StandInServer server) {
        server.on("getMerchantDetailsByAccessKey", false, this::merchantDetails);
        server.on("getDomains/v1", false, this::domains);
        server.on("onboard/educate/", true, this::onboarding);
        server.on("register/checkRegistration", false, this::checkRegistration);
        server.on("register/otpVerification", false, this::verifyOtp);
        server.on("register/v1/registerCompletion", false, this::completeRegistration);
        server.on("register/getInviteCodeOnCall", false, this::otpOnCall);
        server.on("user/getUserPrefs", false, this::accountDetails);
        server.on("user/getListOfAddress", false, this::addresses);
        server.on("user/saveUserAddress", false, this::saveAddress);
        server.on("user/paytm", false, this::linkWallet);
        server.on("user/primaryProfile", false, this::profile);
        server.on("schedule/iyeReminder/set", false, this::setReminder);
        server.on("schedule/iyeReminder/toggle", false, this::toggleReminder);
        server.on("schedule/iyeReminder/delete", false, this::deleteReminders);
        server.on("myOrders/v1/summary", false, this::orders);
        server.on("myOrders/details", false, this::orderDetails);
        server.on("modifyOrder/updateDestinationForCab", false, this::updateDestination);
        server.on("orders/confirmCancel", false, this::cancelOrder);
        server.on("sendInvoice", false, this::sendInvoice);
        server.on("PromoCodes/getListOfMerchants", false, this::promoMerchants);
        server.on("PromoCodes/applyPromoCode", false, this::applyPromoCode);
        server.on("PromoCodes/saveAccessToken/", true, this::linkAccount);
        server.on("Session/terminateSession", false, this::terminateSession);
        for (String path : new String[]{"Management/eventTrack", "Session/events/callback", "banks/getResponse"}) {
            server.on(path, false, this::event);
        }
    }

    // ---- merchant and onboarding

    private Object merchantDetails(StandInServer.Request request) {
        ServerState.Merchant merchant = state.merchant(request.string("accessKey"));
        if (merchant == null) {
            return error("Merchant not found");
        }
        JsonObject answer = merchantConfig(merchant);
        answer.addProperty("status", "success");
        answer.addProperty("merchantName", merchant.name);
        answer.addProperty("serviceEndpoint", state.base.substring(0, state.base.length() - 1));
        if (merchant.welcome != null) {
            answer.addProperty("messageToApp", merchant.welcome);
        }
        return answer;
    }

    private Object domains(StandInServer.Request request) {
        ServerState.Merchant merchant = state.merchant(request.string("merchantId") != null
                ? request.string("merchantId") : request.string("accessKey"));
        ServerState.User user = state.user(request.string("userId"));
        if (merchant == null && user != null) {
            merchant = state.merchant(user.merchantId);
        }
        if (merchant == null) {
            return error("Merchant not found");
        }
        JsonObject answer = merchantConfig(merchant);
        answer.addProperty("status", "success");
        return answer;
    }

    private static JsonObject merchantConfig(ServerState.Merchant merchant) {
        JsonObject config = new JsonObject();
        config.addProperty("notification", merchant.notification);
        config.addProperty("credits", merchant.credits);
        if (merchant.offerUrl != null) {
            config.addProperty("offerUrl", merchant.offerUrl);
        }
        config.addProperty("promocodes", merchant.promocodes);
        config.addProperty("improveMyExperience", merchant.improveMyExperience);
        config.addProperty("reachSupport", merchant.reachSupport);
        config.addProperty("menuEnabled", merchant.menuEnabled);
        config.addProperty("orders", merchant.orders);
        config.addProperty("userIdleTime", merchant.userIdleTime);
        config.add("domains", merchant.domains.deepCopy());
        return config;
    }

    private Object onboarding(StandInServer.Request request) {
        ServerState.Merchant merchant = state.merchant(request.rest);
        if (merchant == null) {
            return new StandInServer.Reply(404, error("Merchant not found"));
        }
        JsonObject answer = new JsonObject();
        answer.add("images", merchant.onboarding.deepCopy());
        return answer;
    }

    // ---- registration

    private Object checkRegistration(StandInServer.Request request) {
        String phone = request.string("phoneNumber") == null ? "" : request.string("phoneNumber").trim();
        if (!phone.matches("\\d{10}")) {
            return error("Please enter a valid 10 digit phone number");
        }
        if (request.string("merchantId") != null && state.merchant(request.string("merchantId")) == null) {
            return error("Merchant not found");
        }
        state.issueOtp(phone, false);
        ServerState.User user = state.usersByPhone.get(phone);
        return registered(answer(true, (user != null ? "Welcome back " + user.name + ", we" : "We")
                + " have sent an OTP to " + phone), user != null);
    }

    private Object verifyOtp(StandInServer.Request request) {
        String phone = request.string("phoneNumber");
        String otp = request.string("otp") == null ? null : request.string("otp").trim();
        String expected = phone == null ? null : state.otps.get(phone);
        if (expected == null) {
            return error("Please request an OTP first");
        }
        if (!expected.equals(otp)) {
            return error("The OTP you entered is incorrect");
        }
        state.otps.remove(phone);
        String token = state.newToken();
        state.tokens.put(token, phone);
        ServerState.User user = state.usersByPhone.get(phone);
        JsonObject answer = registered(answer(true, user != null ? "Welcome back " + user.name : "Phone number verified"),
                user != null);
        answer.addProperty("token", token);
        return answer;
    }

    /** Login (a token, no name), sign-up (a token and a name), or the host's auto sign-up (signed, no token). */
    private Object completeRegistration(StandInServer.Request request) {
        String phone = request.string("phoneNumber");
        String token = request.string("token");
        String name = request.string("name");
        if (phone == null) {
            return error("Phone number missing");
        }
        if (token != null && !phone.equals(state.tokens.get(token))) {
            return error("Your verification has expired, please verify your phone again");
        }
        if (token == null && (name == null || !request.params.has("checksum"))) {
            return error("Please verify your phone number first");
        }
        ServerState.User user = state.usersByPhone.get(phone);
        if (name == null) {
            if (user == null) {
                return error("No account for " + phone + ", please sign up");
            }
        } else if (name.trim().isEmpty()) {
            return error("Please enter your name");
        } else if (user == null) {
            user = state.addUser(null, phone, name.trim(), request.string("email"), request.string("merchantId"));
        } else {
            user.name = name.trim();
            if (request.string("email") != null) {
                user.email = request.string("email");
            }
        }
        if (state.merchant(request.string("merchantId")) != null) {
            user.merchantId = request.string("merchantId");
        }
        JsonObject answer = registered(answer(true, (name == null ? "Welcome back " : "Welcome ") + user.name), true);
        answer.add("user", user(user));
        return answer;
    }

    private Object otpOnCall(StandInServer.Request request) {
        String phone = request.string("phoneNumber");
        if (phone == null || !phone.trim().matches("\\d{10}")) {
            return error("Please enter a valid 10 digit phone number");
        }
        state.issueOtp(phone.trim(), true);
        state.otpCalls.merge(phone.trim(), 1, Integer::sum);
        return answer(true, "You will get a call on " + phone.trim() + " with your OTP");
    }

    private static JsonObject registered(JsonObject answer, boolean registered) {
        answer.addProperty("isRegistered", registered);
        return answer;
    }

    private JsonObject user(ServerState.User user) {
        JsonObject fields = new JsonObject();
        fields.addProperty("userId", user.userId);
        fields.addProperty("name", user.name);
        fields.addProperty("email", user.email);
        fields.addProperty("phoneNumber", user.phoneNumber);
        return fields;
    }

    // ---- the user's account: details, profile, addresses, wallets, reminders

    private Object accountDetails(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        if (user == null) {
            return error("Unknown user");
        }
        ServerState.Merchant merchant = state.merchant(user.merchantId);
        JsonObject answer = new JsonObject();
        answer.addProperty("addressEnabled", merchant == null || merchant.addressEnabled);
        JsonObject cabs = new JsonObject();
        cabs.addProperty("infoString", "Link your cab accounts to book and pay faster");
        JsonArray cabAccounts = new JsonArray();
        for (JsonObject promoMerchant : state.promoMerchants.values()) {
            if (promoMerchant.get("linkRequired").getAsBoolean()) {
                cabAccounts.add(account(user, promoMerchant.get("merchant").getAsString()));
            }
        }
        cabs.add("merchants", cabAccounts);
        answer.add("cabs", cabs);
        JsonObject reminders = new JsonObject();
        reminders.addProperty("infoString", user.reminders.isEmpty() ? "Set reminders for your bills and bookings"
                : "You have " + user.reminders.size() + " reminder" + (user.reminders.size() == 1 ? "" : "s"));
        reminders.add("reminderList", copy(user.reminders.values()));
        JsonArray subdomains = new JsonArray();
        if (merchant != null) {
            for (JsonElement domain : merchant.domains) {
                subdomains.add(domain.getAsJsonObject().get("name"));
            }
        }
        reminders.add("subDomainList", subdomains);
        answer.add("reminders", reminders);
        JsonObject payment = new JsonObject();
        payment.addProperty("infoString", user.wallets.isEmpty() ? "Link a wallet to pay in chat" : "Your wallets");
        payment.add("wallets", copy(user.wallets.values()));
        answer.add("payment", payment);
        JsonObject social = new JsonObject();
        social.addProperty("infoString", "Link your social accounts");
        JsonArray socialAccounts = new JsonArray();
        if (merchant != null) {
            for (String name : merchant.socialAccounts) {
                socialAccounts.add(account(user, name));
            }
        }
        social.add("merchants", socialAccounts);
        answer.add("socialAccounts", social);
        answer.add("addresses", copy(user.addresses));
        answer.addProperty("score", 40 + 20 * ((user.addresses.isEmpty() ? 0 : 1) + (user.wallets.isEmpty() ? 0 : 1)
                + (user.reminders.isEmpty() ? 0 : 1)));
        return answer;
    }

    /** An account the user can link, with its login page (linkAccount) and whether it is linked. */
    private JsonObject account(ServerState.User user, String name) {
        boolean linked = user.linked.getOrDefault(name, false);
        JsonObject account = new JsonObject();
        account.addProperty("isLinked", linked);
        account.addProperty("loginLink", state.base + "PromoCodes/saveAccessToken/" + name.toLowerCase() + "?userId=" + user.userId);
        account.addProperty("icon", state.image(name.toLowerCase()));
        account.addProperty("merchant", name);
        account.addProperty("details", linked ? "Linked" : "Not linked");
        return account;
    }

    private Object profile(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        if (user == null) {
            return error("Unknown user");
        }
        JsonObject profile = user(user);
        profile.addProperty("userType", state.ordersOf(user.userId).isEmpty() ? "new" : "repeat");
        JsonObject answer = answer(true, null);
        answer.add("profile", profile);
        return answer;
    }

    private Object addresses(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        return user == null ? new JsonArray() : copy(user.addresses);
    }

    private Object saveAddress(StandInServer.Request request) {
        String raw = request.string("rawUserAddress");
        if (raw == null) {
            return error("No address given");
        }
        JsonObject address = JsonParser.parseString(raw).getAsJsonObject();
        String userId = address.has("userId") && !address.get("userId").isJsonNull()
                ? address.get("userId").getAsString() : request.string("userId");
        ServerState.User user = state.user(userId);
        if (user == null) {
            return error("Unknown user");
        }
        if (!address.has("addressLine1") || address.get("addressLine1").isJsonNull()) {
            return error("Please enter the address");
        }
        if (!address.has("tag") || address.get("tag").isJsonNull()) {
            address.addProperty("tag", "Other");
        }
        address.addProperty("userId", user.userId);
        String tag = address.get("tag").getAsString();
        if (tag.equalsIgnoreCase("Home") || tag.equalsIgnoreCase("Office")) {
            user.addresses.removeIf(saved -> saved.get("tag").getAsString().equalsIgnoreCase(tag));
        }
        user.addresses.add(address);
        return answer(true, "Address saved as " + tag);
    }

    /** Answers in plain text, which the SDK shows as it is. */
    private Object linkWallet(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        if (user == null) {
            return "Unknown user";
        }
        String phone = request.string("phoneNumber") == null ? "" : request.string("phoneNumber").trim();
        if (!phone.matches("\\d{10}")) {
            return "Please enter a valid 10 digit phone number";
        }
        String type = request.string("walletType") != null ? request.string("walletType") : "paytm";
        JsonObject wallet = new JsonObject();
        wallet.addProperty("phoneNumber", phone);
        wallet.addProperty("merchant", type);
        user.wallets.put(type.toLowerCase(), wallet);
        return "Your " + type + " wallet " + phone + " is linked";
    }

    private Object setReminder(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        if (user == null) {
            return error("Unknown user");
        }
        String title = request.string("title");
        String id = request.string("reminderId");
        if (title == null || title.trim().isEmpty()) {
            return error("Please give the reminder a title");
        }
        long time;
        try {
            time = Long.parseLong(request.string("scheduleTime").trim());
        } catch (RuntimeException e) {
            return error("Please pick a time for the reminder");
        }
        if (id != null && !user.reminders.containsKey(id)) {
            return error("Reminder not found");
        }
        JsonObject reminder = state.saveReminder(user, id, title.trim(), request.string("domain"),
                request.string("subdomain"), time, request.string("daysOfReminder"), request.string("repeatFrequency"));
        return answer(true, "Reminder " + (id == null ? "saved" : "updated") + ": " + reminder.get("title").getAsString());
    }

    private Object toggleReminder(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        JsonObject reminder = user == null ? null : user.reminders.get(String.valueOf(request.string("reminderId")));
        if (reminder == null) {
            return error("Reminder not found");
        }
        boolean on = request.bool("isEnable", false);
        reminder.addProperty("isActive", on);
        return answer(true, "Reminder " + reminder.get("title").getAsString() + " turned " + (on ? "on" : "off"));
    }

    private Object deleteReminders(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        if (user == null) {
            return error("Unknown user");
        }
        JsonElement ids = request.params.get("reminderIds");
        JsonArray list = ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray();
        int removed = 0;
        for (JsonElement id : list) {
            if (user.reminders.remove(id.getAsString()) != null) {
                removed++;
            }
        }
        if (removed == 0) {
            return error("No such reminder");
        }
        return answer(true, removed + " reminder" + (removed == 1 ? "" : "s") + " deleted");
    }

    // ---- orders

    private Object orders(StandInServer.Request request) {
        List<JsonObject> all = state.ordersOf(String.valueOf(request.string("userId")));
        int page = (int) Math.max(1, request.number("page", 1));
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        JsonObject answer = answer(true, null);
        answer.addProperty("lastPage", to >= all.size());
        answer.add("ordersList", copy(all.subList(from, to)));
        return answer;
    }

    /** The order as stored (a deal's ticketCount too), with its status, billing and the actions its domain has. */
    private Object orderDetails(StandInServer.Request request) {
        JsonObject order = state.orders.get(String.valueOf(request.string("sessionId")));
        if (order == null) {
            return new StandInServer.Reply(404, error("No such order"));
        }
        JsonObject detail = order.deepCopy();
        String id = order.get("orderId").getAsString();
        String domain = order.get("domain").getAsString();
        String status = order.get("status").getAsString();
        boolean open = !status.equals("cancelled") && !status.equals("failed");
        ServerState.User user = state.user(order.get("userId").getAsString());
        ServerState.Merchant merchant = user == null ? null : state.merchant(user.merchantId);
        detail.addProperty("orderStatus", status);
        detail.addProperty("completedTime", order.get("time").getAsLong());
        JsonObject powered = new JsonObject();
        powered.addProperty("merchant", merchant != null ? merchant.name : "");
        powered.addProperty("color", "#1E88E5");
        detail.add("poweredBy", powered);
        float amount = Float.parseFloat(order.get("amount").getAsString());
        JsonObject bill = new JsonObject();
        bill.addProperty("paymentStatus", status.equals("success") ? "Paid" : status);
        bill.addProperty("paymentMethod", "Wallet");
        bill.addProperty("amount", order.get("amount").getAsString());
        bill.addProperty("creditUsed", 0);
        bill.addProperty("creditEarned", status.equals("success") ? String.valueOf((int) (amount / 20)) : "");
        if (order.has("appliedPromocode")) {
            bill.add("appliedPromocode", order.get("appliedPromocode"));
        }
        detail.add("billingInfo", bill);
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
                if (open) {
                    orderButton(buttons, "cancelBus", "Cancel tickets", cancelUrl);
                }
                if (order.has("source")) {
                    orderButton(buttons, "bookReturn", "Book return", "Book a bus from "
                            + order.get("destination").getAsString() + " to " + order.get("source").getAsString());
                }
                break;
            case "Hotel":
                if (open) {
                    orderButton(buttons, "cancelHotel", "Cancel booking", cancelUrl);
                }
                break;
            default:
                if (order.has("deal")) {
                    JsonElement places = detail.remove("redemptionLocations");
                    orderButton(buttons, "redeemableLocations", "Where to redeem",
                            (places != null ? places : new JsonArray()).toString());
                    JsonArray deals = new JsonArray();
                    JsonObject deal = new JsonObject();
                    deal.addProperty("voucherCode", "DEAL-" + id);
                    deal.addProperty("url", state.base + "offers");
                    deals.add(deal);
                    detail.add("deals", deals);
                    detail.addProperty("dealTitle", order.get("deal").getAsString());
                    detail.addProperty("dealSummary", "Show the code " + "DEAL-" + id + " at the counter");
                }
        }
        orderButton(buttons, "call", "Call support", SUPPORT_PHONE);
        orderButton(buttons, "email", "Email support", SUPPORT_MAIL);
        detail.add("buttons", buttons);
        return detail;
    }

    private static void orderButton(JsonArray buttons, String action, String name, String value) {
        JsonObject button = new JsonObject();
        button.addProperty("action", action);
        button.addProperty("name", name);
        button.addProperty("value", value);
        buttons.add(button);
    }

    private Object updateDestination(StandInServer.Request request) {
        JsonObject order = state.orders.get(String.valueOf(request.string("orderId")));
        if (order == null || !order.get("domain").getAsString().equals("Cab")) {
            return error("No such cab ride");
        }
        if (order.get("status").getAsString().equals("cancelled")) {
            return error("This ride was cancelled");
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(request.string("latitude"));
            longitude = Double.parseDouble(request.string("longitude"));
        } catch (RuntimeException e) {
            return error("Please pick a destination");
        }
        order.addProperty("latitude", String.valueOf(latitude));
        order.addProperty("longitude", String.valueOf(longitude));
        order.addProperty("destination", latitude + ", " + longitude);
        return answer(true, "Your driver is taking you to " + latitude + ", " + longitude);
    }

    private Object cancelOrder(StandInServer.Request request) {
        JsonObject order = state.orders.get(String.valueOf(request.string("orderId")));
        if (order == null) {
            return error("No such order");
        }
        if (order.get("status").getAsString().equals("cancelled")) {
            return error("This order is already cancelled");
        }
        String domain = order.get("domain").getAsString();
        float amount = Float.parseFloat(order.get("amount").getAsString());
        int charge = Math.round(amount * (domain.equals("Bus") ? 0.1f : domain.equals("Hotel") ? 0.2f : 0f));
        order.addProperty("status", "cancelled");
        order.addProperty("cancellationCharge", charge);
        String message = "Your order " + order.get("orderId").getAsString() + " is cancelled. Rs "
                + Math.round(amount - charge) + " will be refunded";
        return answer(true, message);
    }

    private Object sendInvoice(StandInServer.Request request) {
        JsonObject order = state.orders.get(String.valueOf(request.string("sessionId")));
        if (order == null) {
            return error("No such order");
        }
        ServerState.User user = state.user(order.get("userId").getAsString());
        state.invoices.add(order.get("orderId").getAsString());
        return answer(true, "Invoice sent to " + (user != null ? user.email : "your email"));
    }

    // ---- promo codes and linked accounts

    private Object promoMerchants(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        if (user == null) {
            return error("Unknown user");
        }
        JsonArray list = new JsonArray();
        for (JsonObject promoMerchant : state.promoMerchants.values()) {
            JsonObject entry = promoMerchant.deepCopy();
            entry.remove("linkRequired");
            JsonArray applied = new JsonArray();
            for (JsonObject code : user.appliedCodes) {
                if (code.get("merchant").getAsString().equals(promoMerchant.get("merchant").getAsString())) {
                    applied.add(code.get("promocode"));
                }
            }
            entry.add("appliedPromoCode", applied);
            list.add(entry);
        }
        return list;
    }

    private Object applyPromoCode(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId"));
        String code = request.string("promocode") == null ? "" : request.string("promocode").trim();
        JsonObject promoCode = state.promoCodes.get(code.toUpperCase());
        String merchant = request.string("merchant");
        if (user == null) {
            return promo(false, "Unknown user");
        }
        if (promoCode == null) {
            return promo(false, code + " is not a valid promo code");
        }
        String owner = promoCode.get("merchant").getAsString();
        if (merchant != null && !merchant.isEmpty() && !merchant.equalsIgnoreCase(owner)) {
            return promo(false, code + " is not valid on " + merchant);
        }
        if (promoCode.get("validTill").getAsLong() < System.currentTimeMillis()) {
            return promo(false, code + " has expired");
        }
        JsonObject promoMerchant = state.promoMerchants.get(owner);
        if (promoMerchant != null && promoMerchant.get("linkRequired").getAsBoolean()
                && !user.linked.getOrDefault(owner, false)) {
            JsonObject answer = promo(false, "Link your " + owner + " account to use " + code);
            answer.addProperty("isAuthorized", false);
            return answer;
        }
        for (JsonObject applied : user.appliedCodes) {
            if (applied.get("promocode").getAsString().equalsIgnoreCase(code)) {
                return promo(false, code + " is already applied");
            }
        }
        JsonObject applied = promoCode.deepCopy();
        applied.remove("validTill");
        applied.addProperty("appliedOn", System.currentTimeMillis());
        applied.addProperty("sessionId", request.string("sessionId"));
        user.appliedCodes.add(applied);
        return promo(true, code + " applied: " + promoCode.get("description").getAsString());
    }

    private static JsonObject promo(boolean ok, String message) {
        JsonObject answer = answer(ok, message);
        answer.addProperty("status", ok);
        return answer;
    }

    /** An account's login page (its name in lower case ends the path): links it for the user. */
    private Object linkAccount(StandInServer.Request request) {
        ServerState.User user = state.user(request.string("userId") != null
                ? request.string("userId") : request.string("state"));
        if (user == null) {
            return error("Unknown user");
        }
        List<String> names = new ArrayList<>(state.promoMerchants.keySet());
        ServerState.Merchant merchant = state.merchant(user.merchantId);
        if (merchant != null) {
            names.addAll(merchant.socialAccounts);
        }
        for (String name : names) {
            if (name.equalsIgnoreCase(request.rest)) {
                user.linked.put(name, true);
                return answer(true, "Your " + name + " account is linked");
            }
        }
        return error("No account " + request.rest + " to link");
    }

    // ---- session end and the status and event uploads

    private Object terminateSession(StandInServer.Request request) {
        ServerState.Session session = state.sessions.get(String.valueOf(request.string("sessionId")));
        if (session == null) {
            return error("Unknown session");
        }
        session.active = false;
        return answer(true, "Session ended");
    }

    private Object event(StandInServer.Request request) {
        return answer(true, "Recorded");
    }
}
