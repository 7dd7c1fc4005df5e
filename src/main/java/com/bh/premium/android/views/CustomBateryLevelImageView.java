/*
 * Shows a battery icon chosen from a numeric level. The constructor reads the level from the
 * Battery XML attribute (default 0) and hands it to setLevel, which stores it and swaps the
 * drawable; later setLevel calls redraw the same way.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bh.premium.android.R;

public class CustomBateryLevelImageView  extends ImageView {
    private int batteryLevel = 0;

    public CustomBateryLevelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Battery,0, 0);
        final int level = a.getInt(R.styleable.Battery_batteryLevel, 0);
        a.recycle();
        setLevel(level);
    }

    private void updateImageDrawable(){
        int resId;
        // Only exactly 0 gets the empty icon. Otherwise the level falls into bands of 20: 19 shows
        // the 20 icon, 20 shows 40, and 80 or more shows 100. Negative values land in the under-20
        // branch.
        if (batteryLevel == 0 ){
            resId = R.drawable.ic_batery_0;
        } else if (batteryLevel < 20 ){
            resId = R.drawable.ic_batery_20;
        } else if (batteryLevel < 40 ){
            resId = R.drawable.ic_batery_40;
        } else if (batteryLevel < 60 ){
            resId = R.drawable.ic_batery_60;
        } else if (batteryLevel < 80 ){
            resId = R.drawable.ic_batery_80;
        } else {
            resId = R.drawable.ic_batery_100;
        }

        setImageDrawable(getResources().getDrawable(resId));
    }

    public void setLevel (int level) {
        this.batteryLevel = level;
        updateImageDrawable();
    }
}
