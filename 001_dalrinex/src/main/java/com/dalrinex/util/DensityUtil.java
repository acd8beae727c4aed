/*
 * Maps screen density to a size string. For example, 3.5 gives "144" and 2.625 gives "96", while
 * densities below 1.0 also fall through to "96".
 */
package com.dalrinex.util;

import android.content.Context;

public class DensityUtil {

    public static String getDensityBucket(Context context) {

        float density = context.getResources().getDisplayMetrics().density;

        if(density>=4.0)
            return "192";
        else if(density>=3.0)
            return "144";
        else if(density>=2.0)
            return "96";
        else if(density>=1.5)
            return "72";
        else if(density>=1.0)
            return "48";
        else
            return "96";

    }

}
