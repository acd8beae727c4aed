/*
 * Fetches the merchant's configuration for an access key and copies it into local storage. The
 * request JSON carries the key, platform, stage, version and screen-density size, plus a checksum
 * computed over a sorted "&"-joined parameter string. A successful reply drives a chain of
 * optional steps. The merchant name, service endpoint and feature flags go into Preferences. A
 * welcome message is sent to MessageDbService through an intent. Domains and their default
 * suggestions replace the DomainsRepository contents. The listener is called from doInBackground
 * itself, so results arrive on the worker thread, and onPostExecute adds nothing.
 */
package com.dalrinex.webservices;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dalrinex.config.NikiConfig;
import com.dalrinex.models.Domain;
import com.dalrinex.models.DomainsRepository;
import com.dalrinex.models.Message;
import com.dalrinex.models.Suggestion;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.DensityUtil;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantDetailsTask extends AsyncTask<Void, Void, Void> {
    /**
     * Used three times: as "accessKey", as "merchantId", and as the only entry of the signed
     * parameter string.
     */
    private String accessKey;
    /**
     * Gets exactly one of onSuccess or onError for most replies, always from the background
     * thread.
     */
    private ResponseListener listener;
    private Context context;

    /**
     * Constructor
     * @param context : used for preferences and the message database service.
     * @param accessKey : the merchant access key.
     */
    public MerchantDetailsTask(Context context, String accessKey, ResponseListener handler) {
        this.accessKey = accessKey;
        this.listener = handler;
        this.context = context;
        Logger.debug("ChatSdk", "chatsdk_zen6 initialized MerchantService with fields: - "+context+",  "+accessKey+" ,"+handler);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Logger.debug("ChatSdk","chatsdk_zen7 Executing Merchant service with key: "+accessKey);
        try {
            JSONObject params = new JSONObject();
            params.put("accessKey", accessKey);
            params.put("platform", "mobile");
            // The stage sent follows the build flag, matching the beta/prod choice of host in
            // getMerchantDetailsUrl.
            if (NikiConfig.BUILD_FLAVOUR_BETA){
                params.put("stage", "beta");
            }else{
                params.put("stage", "prod");
            }
            params.put("version", "2.27");
            params.put("merchantId", accessKey);
            // The size field comes from the context's screen-density bucket, so the context must
            // be valid before execute.
            params.put("size", DensityUtil.getDensityBucket(context));
            // The TreeMap keeps keys sorted, so the joined string has a fixed order if more
            // entries are added. For now only accessKey is signed; the other request fields are
            // not.
            Map<String, String> vanillaParamMap = new TreeMap<>();
            vanillaParamMap.put("accessKey", accessKey);
            Logger.debug("ChatSdk","chatsdk_zen8 initialized vanilla params for call");


            /*STEP-A: Concatenate all request params with "&" in between them and make string*/
            StringBuffer paramStringBuffer = new StringBuffer();
            for(Map.Entry<String,String> entry : vanillaParamMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // For key "abc" this builds "accessKey=abc&", and step B trims it to
                // "accessKey=abc".
                paramStringBuffer.append(key + "=" + value + "&");
            }

            /*STEP-B: Remove trailing '&' if needed*/
            if (paramStringBuffer.length() > 0 &&
                    paramStringBuffer.charAt(paramStringBuffer.length() - 1) == '&') {
                paramStringBuffer.deleteCharAt(paramStringBuffer.length() - 1);
            }

            /*STEP-C: Compute the checksum of the "&" joined params and add it to the request*/
            String checksum = AppUtils.signWithSecret(context, paramStringBuffer.toString());
            // The checksum travels as one more field beside the unsigned ones. Its input is the
            // trimmed string logged just below.
            params.put("checksum", checksum);
            Logger.debug("chatsdk_zen9 After checksum",checksum);
            Logger.debug("Checksum string",paramStringBuffer.toString());
            Logger.debug("generated checksum", checksum);
            Logger.debug("ChatSdk","chatsdk_zen10 Request Parameters: "+params);
            //Send the request to fetch the merchant details
            String response = ApiClient.post(getMerchantDetailsUrl(), params.toString());

            Logger.debug("ChatSdk", "chatsdk_zen17 Response: - --"+response);
            if(response!=null){
                // A non-JSON body throws here. The catch at the end then reports it as "No
                // Response from server".
                JSONObject responseObject = new JSONObject(response);
                if(responseObject!=null){
                    if(responseObject.has("status")) {

                        // The status is compared case-insensitively. Any value other than
                        // "success" ends in "Status failure from server", and nothing is stored.
                        String responseStatus = responseObject.getString("status");
                        if (responseStatus.equalsIgnoreCase("success")) {
                            // A missing merchantName reports onError, but the rest of the reply is
                            // still stored. The onSuccess call at the end is then skipped, so the
                            // listener sees only the error.
                            if(responseObject.has("merchantName")) {
                                Logger.debug("ChatSdk", "Got merchant details: - " + responseObject.getString("merchantName"));
                                Preferences.getInstance(context).putString("niki-sdk-merchant-name", responseObject.getString("merchantName"));
                            } else{
                                Logger.debug("ChatSdk", "Error  -  merchant not found");
                                listener.onError("Merchant not found");
                            }
                            if(responseObject.has("serviceEndpoint") ){
                                // A trailing slash is appended, so "host/api" is stored as
                                // "host/api/". The value goes both to Preferences and to the
                                // static NikiConfig field.
                                String serviceEndpoint = responseObject.getString("serviceEndpoint")+"/";
                                Preferences.getInstance(context).putString("service_endpoint", serviceEndpoint);
                                NikiConfig.SERVICE_BASE_URL_ENDPOINT = serviceEndpoint;
                            }
                            // Each flag is copied only when its key is present, so absent keys
                            // leave earlier stored values unchanged. A value of the wrong type
                            // makes getBoolean, getLong or getString throw. That skips every later
                            // step and lands in the catch.
                            if(responseObject.has("notification") ){
                                Preferences.getInstance(context).putBoolean("notification-center", responseObject.getBoolean("notification"));
                            }
                            if(responseObject.has("credits") ){
                                Preferences.getInstance(context).putString("niki-sdk-current_niki_credits", responseObject.getString("credits"));
                            }
                            if(responseObject.has("offerUrl") ){
                                Preferences.getInstance(context).putString("niki-sdk-merchant-offer", responseObject.getString("offerUrl"));
                            }
                            if(responseObject.has("promocodes") ){
                                Preferences.getInstance(context).putBoolean("niki-sdk-merchant-promocodes", responseObject.getBoolean("promocodes"));
                            }
                            if(responseObject.has("improveMyExperience") ){
                                Preferences.getInstance(context).putBoolean("niki-sdk-merchant-iye-enabled", responseObject.getBoolean("improveMyExperience"));
                            }
                            if(responseObject.has("reachSupport") ){
                                Preferences.getInstance(context).putBoolean("niki-sdk-merchant-reach-support-enabled", responseObject.getBoolean("reachSupport"));
                            }
                            if(responseObject.has("menuEnabled") ){
                                Preferences.getInstance(context).putBoolean("niki-sdk-merchant-menu-enabled", responseObject.getBoolean("menuEnabled"));
                            }
                            if(responseObject.has("orders") ){
                                Preferences.getInstance(context).putBoolean("niki-sdk-merchant-my-orders", responseObject.getBoolean("orders"));
                            }
                            if(responseObject.has("userIdleTime")){
                                Preferences.getInstance(context).putLong("niki-sdk-userIdleTime", responseObject.getLong("userIdleTime"));
                            }
                            if(responseObject.has("messageToApp")){
                                Logger.debug("ChatSdk", "Parsing Welcome message");
                                // The welcome message gets a fixed message id and type 0, whatever
                                // the server sent.
                                Message message = new Message();
                                message.setMessage(responseObject.getString("messageToApp"));
                                message.setMessageId("12398563728");
                                message.setType(0);

                                if(responseObject.has("others")){
                                    JSONObject others = responseObject.getJSONObject("others");
                                    if(others!=null){
                                        // A listicle in "others" is attached to the message and
                                        // switches its message type to 2.
                                        if(others.has("listicle")){
                                            message.setListicle(others.getString("listicle"));
                                            message.setMessageType(2);
                                        }
                                    }
                                }

                                // The message goes to MessageDbService through an intent. A
                                // failure to start the service is swallowed here, so domain
                                // parsing still runs.
                                try{
                                    Logger.debug("ChatSdk", "Saving message into database");
                                    Intent intent = new Intent(context, MessageDbService.class);
                                    intent.putExtra("message",message);
                                    context.startService(intent);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            if(responseObject.has("domains")){
                                Logger.debug("ChatSdk", "Parsing domains");
                                List<Domain> domains = new ArrayList<>();
                                JSONArray jsonArray = responseObject.getJSONArray("domains");
                                if(jsonArray!=null){
                                    for (int i=0; i<jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        if(object!=null){
                                            Domain domain = new Domain();
                                            // Every domain field is optional. Because "id" is read
                                            // before the suggestions, each suggestion below gets
                                            // this domain's id, or null if it has none.
                                            if(object.has("name")){
                                                domain.setName(object.getString("name"));
                                            }
                                            if(object.has("id")){
                                                domain.setId(object.getString("id"));
                                            }
                                            if(object.has("logo")){
                                                domain.setLogo(object.getString("logo"));
                                            }
                                            if(object.has("defaultSuggestions")){
                                                List<Suggestion> defaultSuggestions = new ArrayList<>();
                                                JSONArray suggestionsArray = object.getJSONArray("defaultSuggestions");
                                                if(suggestionsArray!=null){
                                                    for (int j=0; j<suggestionsArray.length(); j++){
                                                        Suggestion suggestion = new Suggestion();
                                                        // Each element is turned into text with toString, so
                                                        // a non-string entry is stored as its JSON text.
                                                        suggestion.setSuggestion(suggestionsArray.get(j).toString());
                                                        suggestion.setId(domain.getId());
                                                        defaultSuggestions.add(suggestion);
                                                    }
                                                }
                                                domain.setSuggestionList(defaultSuggestions);
                                            }
                                            domains.add(domain);
                                        }

                                    }
                                }
                                // The stored domains are wiped only when at least one was parsed.
                                // An empty array leaves the database as it was. Deleting before
                                // inserting removes domains the server no longer lists.
                                if(domains!=null && domains.size()>0){
                                    //Save domains to db
                                    Logger.debug("ChatSdk", "Updating domains in database");
                                    DomainsRepository.deleteAll(context);

                                    for (Domain domain : domains){
                                        DomainsRepository.insertOrUpdate(context, domain);
                                        DomainsRepository.insertAllSuggestions(context, domain.getSuggestionList());
                                    }
                                }
                            }
                            // onSuccess fires only after all the storage above, so the listener
                            // runs once Preferences and the database already hold the new data.
                            if(responseObject.has("merchantName")) {
                                listener.onSuccess(responseObject.getString("merchantName"));
                            }
                        }
                        else{
                            listener.onError("Status failure from server");
                        }
                    }else {
                        listener.onError("No status from server");
                    }
                }
                else{
                    listener.onError("Null data object from server");
                }
            }else{
                listener.onError("No Response from server");
            }
        } catch (Exception e) {
           e.printStackTrace();
           listener.onError("No Response from server");
        }

        return null;
    }

    /**
     * Nothing is delivered here. All outcomes were already reported from doInBackground.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);


    }

    /**
     * A configured merchant base URL takes priority. The path is appended to it directly, so the
     * base needs its own trailing separator. Otherwise the beta flag picks between two fixed
     * hosts.
     */
    private static  String getMerchantDetailsUrl(){

        if(NikiConfig.MERCHANT_BASE_URL_ENDPOINT!=null){
            return NikiConfig.MERCHANT_BASE_URL_ENDPOINT+"getMerchantDetailsByAccessKey";
        }
        if(NikiConfig.BUILD_FLAVOUR_BETA){
            return "https://beta-api.chatsdk.example/getMerchantDetailsByAccessKey";
        }else {
            return "https://api.chatsdk.example/getMerchantDetailsByAccessKey";
        }
    }
}
