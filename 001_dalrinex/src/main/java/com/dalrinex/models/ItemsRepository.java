/*
 * Static helpers for the ITEM table via SdkInstance's ItemDao: a one-transaction insert-or-replace
 * of a list, and deletion of all items.
 */
package com.dalrinex.models;

import android.content.Context;

import com.dalrinex.SdkInstance;

import java.util.List;

public class ItemsRepository {

    public static void insertOrUpdateAll(Context context, List<Item> items) {
        getItemDao(context).insertOrReplaceInTx(items);
    }

    public static void clearAllData(Context context) {
        getItemDao(context).deleteAll();
    }

    private static ItemDao getItemDao(Context context) {
        return SdkInstance.getInstance(context).getDaoSession().getItemDao();
    }
}
