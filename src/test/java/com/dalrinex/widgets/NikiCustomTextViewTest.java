/*
 * Tells which typeface NikiCustomTextView applies for each nikiTextFont value by measuring one
 * fixed string at one text size and comparing the widths. Native graphics mode makes Robolectric
 * measure text with real font metrics; without it, the widths need not differ by typeface.
 */
package com.dalrinex.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.dalrinex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NikiCustomTextViewTest {

    private float widthWithFont(Activity activity, String font) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.nikiTextFont, font).build();
        NikiCustomTextView view = new NikiCustomTextView(activity, attrs);
        Paint paint = view.getPaint();
        // A fixed size means any width difference comes from the typeface alone.
        paint.setTextSize(40);
        return paint.measureText("Welcome to the chat");
    }

    @Test
    public void nikiTextFontPicksTheGothamFontFromAssets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float book = widthWithFont(activity, "1");
        float medium = widthWithFont(activity, "2");
        // Medium is the heavier face: its glyphs are wider than Book's.
        assertNotEquals(book, medium, 0.01f);
        // Any other value falls back to Book.
        assertEquals(book, widthWithFont(activity, "3"), 0.01f);
    }
}
