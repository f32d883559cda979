/*
 * Paints one drawable, taken from layout attributes, as a scrim over the system window insets
 * around a frame layout's children. The constructors read the drawable and turn drawing off.
 * fitSystemWindows stores the insets and turns drawing on only when a drawable exists. draw then
 * paints four edge strips over the children.
 */
package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area beneath the
 * status bar and navigation bar.
 */
public class ScrimInsetsFrameLayout
        extends FrameLayout {
    private Drawable scrimDrawable;

    /**
     * Reused for every strip on each draw, so drawing allocates no rectangles.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Stays null until fitSystemWindows runs, and draw paints no scrim while it is null.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(
            final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(
            final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle,
                0
        );

        if (typedArray == null) {
            return;
        }

        // Reads index 0 of the ScrimInsetsFrameLayout styleable, which is null when the attribute
        // is absent.
        scrimDrawable = typedArray.getDrawable(0);

        typedArray.recycle();

        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null) {
            return;
        }
        final int sc = canvas.save();
        // Shifting by the scroll offset keeps the strips on the visible edges while content
        // scrolls, and restoreToCount undoes the shift.
        canvas.translate(getScrollX(), getScrollY());

        // Top: fill the area behind the status bar.
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);


        // Bottom: fill the area behind the nav bar.
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Left: left of screen.
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Right: Right of screen.
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the caller's rectangle cannot alter what draw uses.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable request redraws of this view while it is attached, and detaching
            // clears the link again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Sets the insets callback.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {}
}
