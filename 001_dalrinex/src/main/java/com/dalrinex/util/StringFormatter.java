package com.dalrinex.util;

import java.util.Locale;

/**
 * just a wrapper over Java's String.format() method so that we use it without having to write same
 * long line again and again.
 */
public class StringFormatter {

    public static String format(String format, Object... args)
    {

        try {
            return String.format(Locale.ENGLISH, format, args);
        }
        catch (Exception e) {
            // fail gracefully
            return "";
        }

    }
}
