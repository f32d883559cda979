package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view which always reports being focused so marquee text keeps scrolling
 *
 */
public class ScrollingTextView extends TextView {

    /**
     * Several constructors to create view
     * @param context
     */
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Forces isFocused() to return true so text can scroll
     */
    @Override
    public boolean isFocused() {
        // A marquee scrolls only while the view reports focus, so always returning true keeps it
        // moving without real focus.
        return true;
    }

    /**
     * Passes focus changes on only when focus is gained
     * @param focused
     * @param direction
     * @param previouslyFocusedRect
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus is not passed on, so it cannot stop the marquee.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Passes window focus changes on only when window focus is gained
     * @param hasWindowFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Likewise, only a gain of window focus reaches TextView.
        if (hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }
}
