/*
 * Builds the full request URL for each backend call once, when the class loads, by putting a base
 * host in front of a fixed path. resolveBaseUrl picks that host from a configured override or from
 * the build flavour. The two Amazon Pay URLs instead use resolveSecureBaseUrl, which ignores the
 * override. All values are static finals, so changing NikiConfig later does not change them.
 */
package com.dalrinex.webservices;

import com.dalrinex.config.NikiConfig;

public class ApiEndpoints {
    /**
     * Must stay above every field that uses it, because static fields initialise in source order;
     * declared later, it would still be null when they concatenate it, giving strings like
     * "nullregister/checkRegistration".
     */
    public static final String BASE_URL = resolveBaseUrl();

    /** Amazon Pay endpoints on the secure host (HTTPS in every build). */
    public static final String AMAZON_PAY_SIGN_URL    = resolveSecureBaseUrl() + "amazonpay/signAndEncrypt";
    public static final String AMAZON_PAY_VERIFY_URL  = resolveSecureBaseUrl() + "amazonpay/verifyAmazonPayment";

    // User Management
    public static final String REGISTER_COMPLETION_URL    = BASE_URL + "register/v1/registerCompletion";
    public static final String OTP_VERIFICATION_URL       = BASE_URL + "register/otpVerification";
    public static final String CHECK_REGISTRATION_URL     = BASE_URL + "register/checkRegistration";
    public static final String CREATE_SESSION_URL         = BASE_URL + "Session/v1/createSession";
    public static final String SESSION_RESPONSE_URL       = BASE_URL + "Session/v1/getResponse";
    public static final String DOMAINS_URL                = BASE_URL + "getDomains/v1";
    public static final String ORDERS_SUMMARY_URL         = BASE_URL + "myOrders/v1/summary";
    /**
     * Ends in a slash, as do SESSION_ACK_URL and LAST_SMS_TIME_URL, so an identifier can be
     * appended directly.
     */
    public static final String ORDER_DETAILS_URL          = BASE_URL + "myOrders/details/";
    /**
     * Ends with the sessionId query key, so the id value goes straight after it.
     */
    public static final String SEND_INVOICE_URL           = BASE_URL + "sendInvoice?sessionId=";
    public static final String CONFIRM_CANCEL_URL         = BASE_URL + "orders/confirmCancel";
    public static final String SESSION_ACK_URL            = BASE_URL + "Session/getAck/";
    public static final String LAST_SMS_TIME_URL = BASE_URL + "user/lastSMSTime/";
    public static final String INVITE_CODE_ON_CALL_URL = BASE_URL + "register/getInviteCodeOnCall";

    // Address Management
    public static final String LIST_ADDRESS_URL           = BASE_URL + "user/getListOfAddress";
    public static final String SAVE_ADDRESS_URL           = BASE_URL + "user/saveUserAddress";

    // User Preferences
    public static final String USER_PREFS_URL             = BASE_URL + "user/getUserPrefs";
    public static final String PAYTM_URL                  = BASE_URL + "user/paytm";

    // Schedule
    public static final String IYE_REMINDER_SET_URL       = BASE_URL + "schedule/iyeReminder/set";
    public static final String IYE_REMINDER_DELETE_URL    = BASE_URL + "schedule/iyeReminder/delete";
    public static final String IYE_REMINDER_TOGGLE_URL    = BASE_URL + "schedule/iyeReminder/toggle";
    public static final String CAB_DESTINATION_UPDATE_URL = BASE_URL + "modifyOrder/updateDestinationForCab";

    // User profile / type
    public static final String USER_TYPE_FEATURES_URL = BASE_URL + "user/userTypeFeatures";
    public static final String PRIMARY_PROFILE_URL = BASE_URL + "user/primaryProfile";

    //Offer management
    public static final String UBER_ACCESS_TOKEN_URL = BASE_URL + "PromoCodes/saveAccessToken/uber";
    public static final String MERCHANTS_LIST_URL = BASE_URL + "PromoCodes/getListOfMerchants";
    public static final String APPLY_PROMO_CODE_URL = BASE_URL + "PromoCodes/applyPromoCode";

    //session status
    public static final String SESSION_STATUS_URL         = BASE_URL + "Session/v1/status";

    // Uses the configured endpoint if set, otherwise picks the base URL by build flavour
    private static String resolveBaseUrl() {
        // A configured endpoint wins even in beta builds; it needs a trailing slash because paths
        // are appended without one.
        if (NikiConfig.SERVICE_BASE_URL_ENDPOINT != null) {
            return NikiConfig.SERVICE_BASE_URL_ENDPOINT;
        } else if (NikiConfig.BUILD_FLAVOUR_BETA) {
            return "https://beta-api.service.example/";
        }
        return "https://api.service.example/";
    }

    /**
     * Checks only the beta flag, so a configured endpoint never moves the Amazon Pay calls; beta
     * uses port 5025.
     */
    private static String resolveSecureBaseUrl() {
        if (NikiConfig.BUILD_FLAVOUR_BETA) {
            return "https://beta-api.service.example:5025/";
        }
        return "https://secure.service.example/";
    }
}
