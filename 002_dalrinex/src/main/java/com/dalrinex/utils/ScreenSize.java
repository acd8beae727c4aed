/*
 * Maps display density to an image size string, checking from the top band down. For example,
 * density 2.625 first meets the >= 2.0 band and returns "96". Densities below 1.0 also get "96".
 */
package com.dalrinex.utils;

import android.content.Context;

public class ScreenSize {
    public static String getImageSize(Context context) {
        float scaleDensity = context.getResources().getDisplayMetrics().density;
        if (scaleDensity >= 4.0) {
            return "192";
        } else if (scaleDensity >= 3.0) {
            return "144";
        } else if (scaleDensity >= 2.0) {
            return "96";
        } else if (scaleDensity >= 1.5) {
            return "72";
        } else if (scaleDensity >= 1.0) {
            return "48";
        } else {
            return "96";
        }
    }
}
