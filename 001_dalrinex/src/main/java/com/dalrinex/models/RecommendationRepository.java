/*
 * Saves recommendations together with their detail and button rows through the SdkInstance DAO
 * session, and can empty the recommendation table.
 */
package com.dalrinex.models;

import android.content.Context;

import com.dalrinex.SdkInstance;

import java.util.List;

public class RecommendationRepository {
    public static void insertOrUpdate(Context context, Recommendation recommendation){
        getRecommendationDao(context).insertInTx(recommendation);
    }

    /**
     * Each recommendation is saved before its details and buttons, and each child gets the
     * parent's recId first so it links back to that parent.
     */
    public static void insertOrUpdateAll(Context context, List<Recommendation> recommendations){
        for (Recommendation recommendation : recommendations) {
            insertOrUpdate(context, recommendation);

            // Both child lists must be non-null, or the loop throws a NullPointerException after
            // the parent row has already been saved.
            List<RecDetail> rec_details = recommendation.getRecDetailList();
            for (RecDetail rec_detail : rec_details) {
                rec_detail.setRecId(recommendation.getRecId());
                RecommendationDetailRepository.insertOrUpdate(context, rec_detail);
            }
            List<Button> btns = recommendation.getButtonList();
            for (Button btn : btns) {
                btn.setRecId(recommendation.getRecId());
                ButtonsRepository.insertOrUpdate(context, btn);
            }
        }
    }

    /**
     * Empties the recommendation table through its DAO; RecDetail rows have their own clearAllData
     * in RecommendationDetailRepository.
     */
    public static void clearAllData(Context context){
        getRecommendationDao(context).deleteAll();
    }


    private static RecommendationDao getRecommendationDao(Context context){
        return SdkInstance.getInstance(context).getDaoSession().getRecommendationDao();
    }

}
