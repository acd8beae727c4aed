/*
 * Static helpers that save or delete RecDetail rows, each call fetching the RecDetailDao afresh
 * from the SdkInstance DAO session for the given Context.
 */
package com.dalrinex.models;

import android.content.Context;

import com.dalrinex.SdkInstance;

public class RecommendationDetailRepository {

    public static void insertOrUpdate(Context context, RecDetail details) {
        getDetailsDao(context).insertInTx(details);
    }

    public static void clearAllData(Context context) {
        getDetailsDao(context).deleteAll();
    }

    private static RecDetailDao getDetailsDao(Context context) {
        return SdkInstance.getInstance(context).getDaoSession().getRecDetailDao();
    }
}
