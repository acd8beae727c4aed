/*
 * Fetches a user's saved addresses on a background thread by posting the user id to the
 * list-address endpoint and reading the reply as a JSON array of Address with Gson. The
 * main-thread step reports either the loaded list or that there is none. An empty array, a null
 * reply and a request or parse error all end in onNoAddresses.
 */
package com.dalrinex.webservices;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrinex.models.Address;

import java.util.HashMap;
import java.util.List;

public class AddressesTask extends AsyncTask<Void, Void, List<Address>> {

    private String userId;
    private AddressCallback callback;

    public AddressesTask(String userId, AddressCallback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    protected List<Address> doInBackground(Void... voids) {
        try {
            String url = ApiEndpoints.LIST_ADDRESS_URL;

            HashMap<String, String> params = new HashMap<>();
            params.put("userId", userId);

            String response = ApiClient.post(url, params);

            if (response != null) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Address objects rather than maps.
                List<Address> addressList = new Gson().fromJson(response,
                        new TypeToken<List<Address>>() {}.getType());

                return addressList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Address> addressList) {
        super.onPostExecute(addressList);
        if(addressList!=null && addressList.size() > 0) {
            if (callback != null) {
                callback.onAddressesLoaded(addressList);
            }
        } else {
            if (callback != null) {
                callback.onNoAddresses();
            }
        }
    }

    public interface AddressCallback {

        void onAddressesLoaded(List<Address> addresses);

        void onNoAddresses();
    }
}
