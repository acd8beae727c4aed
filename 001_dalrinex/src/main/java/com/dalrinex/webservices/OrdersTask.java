/*
 * Loads one page of order summaries. It posts the caller's parameter map to the orders-summary
 * endpoint and parses "ordersList" into Order objects with Gson. The background step also records
 * whether the server marked this as the last page, in a field. onPostExecute reads that field and
 * either hands the list and flag to the callback or signals an empty result.
 */
package com.dalrinex.webservices;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrinex.models.Order;
import com.dalrinex.util.Logger;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersTask extends AsyncTask<Void, Void, List<Order>>{

    private HashMap<String, String> params;
    private OrdersCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute. It stays false unless the reply carries
     * "lastPage" set to true.
     */
    private boolean lastPage;

    public interface OrdersCallback{
        void onOrdersLoaded(List<Order> orders, boolean lastPage);
        void onOrdersEmpty();
    }

    public OrdersTask(OrdersCallback callback, HashMap<String, String> params){
        this.callback = callback;
        this.params = params;
    }

    /**
     * Returns null for no body, invalid JSON, "success" false, or a missing or empty list. If
     * "success" is absent, getBoolean throws and the catch also returns null.
     */
    @Override
    protected List<Order> doInBackground(Void... voids) {
       try {

            Logger.debug("URL", ApiEndpoints.ORDERS_SUMMARY_URL + "--");
            String response = ApiClient.post(ApiEndpoints.ORDERS_SUMMARY_URL, params);
            if(response==null)
                return null;

            Logger.debug("Response", ApiEndpoints.ORDERS_SUMMARY_URL + "--" + response);

            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject==null)
                return null;

            if(jsonObject.has("lastPage")){
                if(jsonObject.getBoolean("lastPage"))
                    lastPage = true;
            }

           if(jsonObject!=null) {
               Boolean status = jsonObject.getBoolean("success");
               if(status) {
                   if (jsonObject.has("ordersList")) {
                       JSONArray list = jsonObject.getJSONArray("ordersList");
                       if (list != null && list.length() > 0) {
                           // convert it into a list of orders
                           Gson gson = new Gson();
                           // The anonymous TypeToken subclass keeps the generic List<Order> type,
                           // so Gson builds Order objects rather than generic maps.
                           Type typeToken = new TypeToken<List<Order>>() {
                           }.getType();
                           List<Order> orders = gson.fromJson(list.toString(), typeToken);
                           return orders;
                       }
                   }
               }
           }

       }catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }


    @Override
    protected void onPostExecute(List<Order> orders) {
        super.onPostExecute(orders);

        // Null and empty both go to onOrdersEmpty, so the callback cannot tell a failed request
        // from a page with no orders.
        if(orders!=null && orders.size()>0){
            callback.onOrdersLoaded(orders, lastPage);

        }else{
            callback.onOrdersEmpty();
        }
    }
}
