package com.dalrinex.adapters;

import android.content.Context;

import com.dalrinex.models.Recommendation;

import java.util.List;

/**
 * Recommendation cards (such as hotels): the cards RecommendationAdapter draws, under the name the
 * chat's card row uses.
 */
public class RecommendationCardAdapter extends RecommendationAdapter {

    public RecommendationCardAdapter(Context context, List<Recommendation> recommendations) {
        super(context, recommendations);
    }
}
