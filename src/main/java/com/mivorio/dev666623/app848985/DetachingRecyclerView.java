/*
 * Offers the three standard view constructors unchanged and differs from RecyclerView only in what
 * it does on detach.
 */
package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
    RecyclerView that unsets its Adapter when the View is detached
    from the window.
*/
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views currently shown, rather than
        // keeping them for another adapter, and it runs after super so the base detach finishes
        // first.
        swapAdapter(null, true);
    }
}
