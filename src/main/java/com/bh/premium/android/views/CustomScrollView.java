package com.bh.premium.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView that leaves the touches starting on its registered views (such as a map) to them,
 * so that they take their own drags instead of scrolling the page.
 */
public class CustomScrollView extends ScrollView {

    private final List<View> mInterceptScrollViews = new ArrayList<>();

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addInterceptScrollView(View view) {
        mInterceptScrollViews.add(view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int[] at = new int[2];
        for (View view : mInterceptScrollViews) {
            view.getLocationOnScreen(at);
            if (view.isShown() && event.getRawX() >= at[0] && event.getRawX() < at[0] + view.getWidth()
                    && event.getRawY() >= at[1] && event.getRawY() < at[1] + view.getHeight()) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
