/*
 * Layout measuring and drawing both go through one apply method, so text is measured in the same
 * typeface and size it is drawn in.
 */
package com.dalrinex.widgets;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that draws its text in the given Typeface at the given size in dp.
 */
public class FontSpan extends TypefaceSpan {

    private final Typeface typeface;
    private final int size;

    public FontSpan(String family, Typeface typeface, int size) {
        super(family);
        this.typeface = typeface;
        this.size = size;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(typeface);
        // Converts dp to pixels by the screen density: size 14 at density 2.0 gives 28 px. The
        // subpixel flag is OR-ed in so the existing flags are kept.
        paint.setTextSize(size * paint.density);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
