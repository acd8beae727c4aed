/*
 * Extends TextView to load a typeface from the app's font assets, with the file chosen by the
 * integer nikiTextFont attribute that the attribute-taking constructors read.
 */
package com.dalrinex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.dalrinex.R;

/**
 * A TextView that applies a Gotham font
 * based on the nikiTextFont XML attribute.
 */
public class NikiCustomTextView extends TextView {

    /**
     * Receives no attributes, so no custom font is applied and the view keeps the default
     * typeface.
     */
    public NikiCustomTextView(Context context) {
        super(context);
    }

    public NikiCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped when the view is drawn inside layout editing tools.
        if (!isInEditMode()) {
            applyCustomFont(context, attrs);
        }
    }

    public NikiCustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            applyCustomFont(context, attrs);
        }
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.NikiCustomTextView, 0, 0);
        try {
            // An unset attribute reads as 0 and falls to the default case, which gives the Book
            // face.
            int fontType = ta.getInteger(R.styleable.NikiCustomTextView_nikiTextFont, 0);
            String fontFileName = getFontFileName(fontType);
            if (!fontFileName.equals("")) {
                try {
                    Typeface customFont = Typeface.createFromAsset(
                            context.getAssets(), "fonts/" + fontFileName);
                    setTypeface(customFont);
                } catch (Exception e) {
                    // A missing or unreadable asset is only logged, and the view keeps its
                    // inherited typeface.
                    Log.e("CustomFontTextView", e.getMessage());
                }
            }
        } finally {
            // In finally so the styled-attribute array is released even if reading it throws.
            ta.recycle();
        }
    }

    private String getFontFileName(int nikiTextFont) {
        // Only 2 selects Medium; 1, 3 and any other value give Book, so the name returned is never
        // empty.
        switch (nikiTextFont) {
            case 1: return "GothamRoundedBook.ttf";
            case 2: return "GothamRoundedMedium.ttf";
            case 3: return "GothamRoundedBook.ttf";
            default: return "GothamRoundedBook.ttf";
        }
    }
}
