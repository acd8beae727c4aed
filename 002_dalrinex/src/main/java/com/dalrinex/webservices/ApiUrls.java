package com.dalrinex.webservices;

import com.dalrinex.config.NikiConfig;
import com.dalrinex.config.SDKEnv;

/**
 * This class has webservice urls used by the SDK.
 */

public class ApiUrls {

    /**
     * Every URL below except the Amazon Pay and banks ones is built on this endpoint. The paths
     * have no leading slash, so the endpoint must end with one or the joined URL runs the host and
     * path together.
     */
    private static String getServiceBaseUrl() {
        return NikiConfig.SERVICE_BASE_URL_ENDPOINT;
    }

    // Base URL that depends on the build flavour rather than the configured service endpoint
    private static String getSecureBaseUrl() {
        if (NikiConfig.SECURE_BASE_URL_ENDPOINT != null) {
            return NikiConfig.SECURE_BASE_URL_ENDPOINT;
        }
        // Only BETA selects the beta host; every other flavour falls through to the secure host
        // below.
        if (NikiConfig.BUILD_FLAVOUR == SDKEnv.BETA) {
            return "https://beta-api.sdk.example:5025/";
        }
        return "https://secure.sdk.example/";
    }


    /**
     * Each field is computed once, when the class is first initialised, so changing NikiConfig
     * values after that point leaves these URLs unchanged.
     */
    public static String registerCompletionUrl = getServiceBaseUrl() + "register/v1/registerCompletion";

    public static String otpVerificationUrl = getServiceBaseUrl() + "register/otpVerification";

    public static String checkRegistrationUrl = getServiceBaseUrl() + "register/checkRegistration";

    public static String createSessionUrl = getServiceBaseUrl() + "Session/v1/createSession";

    public static String getResponseUrl = getServiceBaseUrl() + "Session/v1/getResponse";


    public static String getDomainsUrl = getServiceBaseUrl() + "getDomains/v1";


    public static String myOrdersSummaryUrl = getServiceBaseUrl() + "myOrders/v1/summary";

    /**
     * Ends in a slash so the caller appends an order identifier, giving details/ followed by that
     * identifier.
     */
    public static String myOrderDetailsUrl = getServiceBaseUrl() + "myOrders/details/";


    /**
     * Ends in an open query parameter, so the caller appends the session id; for a session abc the
     * result ends in sendInvoice?sessionId=abc.
     */
    public static String sendInvoiceUrl = getServiceBaseUrl() + "sendInvoice?sessionId=";

    public static String iyeReminderSetUrl = getServiceBaseUrl() + "schedule/iyeReminder/set";

    public static String iyeReminderDeleteUrl = getServiceBaseUrl() + "schedule/iyeReminder/delete";

    public static String iyeReminderToggleUrl = getServiceBaseUrl() + "schedule/iyeReminder/toggle";


    /**
     * Ends in a slash so the caller appends a path segment.
     */
    public static String sessionAckUrl = getServiceBaseUrl() + "Session/getAck/";

    public static String inviteCodeOnCallUrl = getServiceBaseUrl() + "register/getInviteCodeOnCall";


    public static String listOfAddressUrl = getServiceBaseUrl() + "user/getListOfAddress";

    public static String saveUserAddressUrl = getServiceBaseUrl() + "user/saveUserAddress";


    public static String userPrefsUrl = getServiceBaseUrl() + "user/getUserPrefs";

    public static String paytmUrl = getServiceBaseUrl() + "user/paytm";

    public static String updateDestinationForCabUrl = getServiceBaseUrl() + "modifyOrder/updateDestinationForCab";

    public static String primaryProfileUrl = getServiceBaseUrl() + "user/primaryProfile";


    public static String listOfMerchantsUrl = getServiceBaseUrl() + "PromoCodes/getListOfMerchants";

    public static String applyPromoCodeUrl = getServiceBaseUrl() + "PromoCodes/applyPromoCode";
    
    public static String sessionStatusUrl = getServiceBaseUrl() + "Session/v1/status";


    /**
     * Uses the flavour host instead of the service endpoint, so only BUILD_FLAVOUR decides where
     * it points.
     */
    public static String amazonPaySignUrl = getSecureBaseUrl() + "amazonpay/signAndEncrypt";

    public static String verifyAmazonPaymentUrl = getSecureBaseUrl() + "amazonpay/verifyAmazonPayment";

    public static String eventTrackUrl = getServiceBaseUrl() + "Management/eventTrack";

    public static String educateUrl = getServiceBaseUrl() + "onboard/educate";

    /**
     * Like the Amazon Pay URLs, this follows the build flavour, not the configured endpoint.
     */
    public static String banksResponseUrl = getSecureBaseUrl() + "banks/getResponse";

    public static String sessionEventsCallbackUrl = getServiceBaseUrl() + "Session/events/callback";

    /**
     * Incomplete until the caller appends the session id.
     */
    public static String terminateSessionUrl = getServiceBaseUrl() + "Session/terminateSession?sessionId=";
}
