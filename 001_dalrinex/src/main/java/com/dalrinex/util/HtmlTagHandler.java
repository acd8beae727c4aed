/*
 * Strikes text in two steps: a zero-length marker is placed when a tag opens and replaced by a
 * real span when that tag closes.
 */
package com.dalrinex.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Draws the tags Html.fromHtml leaves to a handler: struck-out text
 * (strike, del, s), as in an old and a new price.
 */
public class HtmlTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("del") || tag.equalsIgnoreCase("s")) {
            if (opening) {
                // A zero-length SPAN_MARK_MARK span records where the tag opened; its flag is what
                // later sets it apart from finished strikethrough spans.
                output.setSpan(new StrikethroughSpan(), output.length(), output.length(), Spannable.SPAN_MARK_MARK);
            } else {
                StrikethroughSpan[] marks = output.getSpans(0, output.length(), StrikethroughSpan.class);
                // Searches from the end of the array and stops at the first marker it meets,
                // leaving any other markers for their own closing tags.
                for (int i = marks.length - 1; i >= 0; i--) {
                    if (output.getSpanFlags(marks[i]) == Spannable.SPAN_MARK_MARK) {
                        int start = output.getSpanStart(marks[i]);
                        output.removeSpan(marks[i]);
                        // An empty element opens and closes at the same position, so no span is
                        // added; for <del>$10</del>, start 0 and length 3 strike "$10".
                        if (start != output.length()) {
                            output.setSpan(new StrikethroughSpan(), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    }
                }
            }
        }
    }
}
