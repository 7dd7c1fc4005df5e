/*
 * A FrameLayout that lets one listener watch every touch event dispatched to it. The listener only
 * observes: the event still goes to super, and super's return value decides whether it is handled.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CustomFrameLayout extends FrameLayout {

    private OnDragListener mOnDragListener;

    public interface OnDragListener {

        void onDrag(MotionEvent event);
    }

    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees each event first, including events a child later consumes, and cannot
        // stop or change dispatch. With no listener set, the layout behaves as a plain
        // FrameLayout.
        if (mOnDragListener != null) {
            mOnDragListener.onDrag(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @SuppressWarnings("unused")
    public void setOnDragListener(OnDragListener onDragListener) {
        mOnDragListener = onDragListener;
    }
}
