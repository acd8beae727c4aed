/*
 * Shows a text popup beside an anchor view. TooltipBuilder gathers the anchor, text, side, arrow,
 * corner and touch settings plus two listeners, and build() hands the builder itself to a Tooltip,
 * which reads it on every show. show() defers to showNow() until the anchor is attached. showNow()
 * builds the bubble and an optional arrow in code, measures them and places them relative to the
 * anchor's window position. It keeps the result on screen and opens a PopupWindow there. The show
 * listener runs right after the popup opens; the dismiss listener runs from the popup's own
 * dismiss callback.
 */
package com.dalrinex.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup that shows a text next to an anchor view, on the side given by the gravity
 * (TOP, BOTTOM, LEFT/START or RIGHT/END), optionally with an arrow pointing at the anchor. A touch
 * inside or outside it closes it when the builder asked for that. The show listener hears of it
 * once it is on screen, the dismiss listener once it is gone.
 */
public class Tooltip {

    public interface TooltipShowListener {
        void onShow(Tooltip tooltip);
    }

    public interface TooltipDismissListener {
        void onDismiss(Tooltip tooltip);
    }

    /**
     * The builder is kept, not copied, so changing it after build() changes what the next show
     * draws.
     */
    private final TooltipBuilder builder;
    /**
     * Null until the first successful showNow(); each later show after a dismissal replaces it
     * with a new window.
     */
    private PopupWindow popup;

    private Tooltip(TooltipBuilder builder) {
        this.builder = builder;
    }

    /**
     * Shows the tooltip beside its anchor. An anchor that is not attached yet (a list row being
     * bound) gets it as soon as it is.
     */
    public void show() {
        if (builder.anchor.isAttachedToWindow()) {
            showNow();
        } else {
            // The posted runnable still goes through showNow(), which checks the window token
            // again, so an anchor that is still detached when it runs gets no popup.
            builder.anchor.post(new Runnable() {
                @Override
                public void run() {
                    showNow();
                }
            });
        }
    }

    /**
     * False before the first show and after any dismissal, which makes dismiss() a no-op in both
     * cases.
     */
    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            popup.dismiss();
        }
    }

    private void showNow() {
        View anchor = builder.anchor;
        // A PopupWindow needs the anchor's window token. The isShowing() check means repeated
        // show() calls open only one popup at a time.
        if (anchor.getWindowToken() == null || isShowing()) {
            return;
        }
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Turns START and END into LEFT or RIGHT for the anchor's layout direction. Any other
        // value, such as CENTER, falls into the last branches below and is laid out like RIGHT.
        int gravity = Gravity.getAbsoluteGravity(builder.gravity, anchor.getLayoutDirection());
        // Decides both the layout orientation (arrow above or below the text, or beside it) and
        // whether the arrow is shifted after clamping.
        boolean vertical = gravity == Gravity.TOP || gravity == Gravity.BOTTOM;

        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(13);
        // 8 dp converted to pixels; at density 2 that is 16 px on each side.
        int padding = (int) (8 * density);
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#333333"));
        // 6 dp corners when rounded; otherwise square.
        background.setCornerRadius(builder.rounded ? 6 * density : 0);
        textView.setBackground(background);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.addView(textView);
        // Stays null without an arrow, which the translation step checks.
        TextView arrow = null;
        if (builder.arrow) {
            arrow = new TextView(context);
            arrow.setTextColor(Color.parseColor("#333333"));
            arrow.setTextSize(10);
            arrow.setGravity(Gravity.CENTER);
            // The arrow sits on the side that faces the anchor.
            if (gravity == Gravity.TOP) {
                arrow.setText("\u25BC");
                // Appended after the text, so it sits below the bubble, next to the anchor
                // underneath.
                content.addView(arrow);
            } else if (gravity == Gravity.BOTTOM) {
                arrow.setText("\u25B2");
                // Index 0 puts the arrow before the text, above the bubble, where the anchor lies.
                content.addView(arrow, 0);
            } else if (gravity == Gravity.LEFT) {
                arrow.setText("\u25B6");
                content.addView(arrow);
            } else {
                arrow.setText("\u25C0");
                content.addView(arrow, 0);
            }
        }

        // The display width is used both as the measuring cap and as the right edge for clamping.
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
        // AT_MOST lets long text wrap within the screen width; the unbounded height counts every
        // wrapped line. Measured width therefore never exceeds maxWidth, so maxWidth - width below
        // is never negative.
        content.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x, y;
        if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
            // Centres the popup on the anchor: with the anchor at 100 and 80 px wide and the popup
            // 200 px wide, x = 100 + (80 - 200) / 2 = 40.
            x = location[0] + (anchor.getWidth() - width) / 2;
            // TOP puts the popup's bottom edge on the anchor's top edge; BOTTOM puts its top edge
            // on the anchor's bottom edge.
            y = gravity == Gravity.TOP ? location[1] - height : location[1] + anchor.getHeight();
        } else {
            // LEFT puts the popup's right edge on the anchor's left edge; every other side starts
            // it at the anchor's right edge.
            x = gravity == Gravity.LEFT ? location[0] - width : location[0] + anchor.getWidth();
            y = location[1] + (anchor.getHeight() - height) / 2;
        }

        // Kept on screen at both edges; an arrow above or below moves back by as much, so that it
        // still points at the anchor.
        int shownX = Math.max(0, Math.min(x, maxWidth - width));
        // Example: x = -30, width 200, screen 1080 gives shownX = 0, and the arrow moves by -30 so
        // it stays over the anchor's centre. Side arrows are not moved, because they are centred
        // vertically and only x is clamped.
        if (arrow != null && vertical) {
            arrow.setTranslationX(x - shownX);
        }

        // The last argument makes the popup non-focusable, so the screen under it keeps focus and
        // key input.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Lets the window receive ACTION_OUTSIDE events only when outside dismissal was asked for.
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        // Returning true consumes outside touches and presses before the PopupWindow handles them
        // itself, so closing depends only on the two builder flags. Moves, lifts and other actions
        // pass through.
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (builder.dismissOnOutsideTouch) dismiss();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (builder.dismissOnInsideTouch) dismiss();
                    return true;
                }
                return false;
            }
        });
        // Runs for every way the popup closes, including dismiss() here.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (builder.dismissListener != null) {
                    builder.dismissListener.onDismiss(Tooltip.this);
                }
            }
        });
        // x uses the clamped value. y is only kept from going above the top of the window.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, shownX, Math.max(0, y));
        // Called synchronously once showAtLocation returns, on the thread that showed it.
        if (builder.showListener != null) {
            builder.showListener.onShow(this);
        }
    }

    /**
     * Collects what the tooltip shows and how it closes. The screens spell some settings
     * differently; each spelling sets the same thing.
     */
    public static class TooltipBuilder {

        private View anchor;
        private String text;
        /**
         * BOTTOM unless gravity() is called. Arrow, rounding and both touch flags start false.
         */
        private int gravity = Gravity.BOTTOM;
        private boolean arrow;
        private boolean rounded;
        private boolean dismissOnInsideTouch;
        private boolean dismissOnOutsideTouch;
        private TooltipShowListener showListener;
        private TooltipDismissListener dismissListener;

        public TooltipBuilder(Context context) {
        }

        public TooltipBuilder anchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public TooltipBuilder anchorView(View anchor) {
            return anchor(anchor);
        }

        public TooltipBuilder text(String text) {
            this.text = text;
            return this;
        }

        public TooltipBuilder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public TooltipBuilder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public TooltipBuilder showArrow(boolean arrow) {
            return withArrow(arrow);
        }

        public TooltipBuilder setArrowVisible(boolean arrow) {
            return withArrow(arrow);
        }

        public TooltipBuilder setRounded(boolean rounded) {
            this.rounded = rounded;
            return this;
        }

        public TooltipBuilder dismissOnInsideTouch(boolean dismiss) {
            this.dismissOnInsideTouch = dismiss;
            return this;
        }

        public TooltipBuilder dismissOnOutsideTouch(boolean dismiss) {
            this.dismissOnOutsideTouch = dismiss;
            return this;
        }

        /**
         * Sets both touch flags to the same value; a later call to either single setter overrides
         * its half.
         */
        public TooltipBuilder setDismissOnTouch(boolean dismiss) {
            return dismissOnInsideTouch(dismiss).dismissOnOutsideTouch(dismiss);
        }

        public TooltipBuilder setOnShowListener(TooltipShowListener listener) {
            this.showListener = listener;
            return this;
        }

        public TooltipBuilder onShowListener(TooltipShowListener listener) {
            return setOnShowListener(listener);
        }

        public TooltipBuilder setOnDismissListener(TooltipDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public TooltipBuilder onDismissListener(TooltipDismissListener listener) {
            return setOnDismissListener(listener);
        }

        public Tooltip build() {
            // Fails at build time, because show() and showNow() use the anchor without checking
            // it. Text and listeners may stay null.
            if (anchor == null) {
                throw new IllegalArgumentException("A tooltip needs an anchor view");
            }
            return new Tooltip(this);
        }
    }
}
