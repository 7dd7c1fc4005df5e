/*
 * Shows a GPS signal icon chosen from a level string. The constructor reads the gpsLevel attribute
 * and calls setLevel, which stores the string and redraws. updateImageDrawable maps "high" and
 * "medium" to their icons and any other string to the low icon.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bh.premium.android.R;

public class CustomGPSLevelImageView extends ImageView {

    public static final String HIGH = "high";
    public static final String MEDIUM = "medium";
    public static final String LOW = "low";

    private String level = null;

    public CustomGPSLevelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GPS,0, 0);
        final String level = a.getString(R.styleable.GPS_gpsLevel);
        a.recycle();
        setLevel(level);
    }

    public void setLevel (String level) {
        this.level = level;
        updateImageDrawable();
    }

    private void updateImageDrawable(){
        // A null level is replaced in the field itself, so the stored value becomes "low". This
        // also keeps the string switch below from throwing on null, which happens when the XML
        // attribute is absent.
        if (this.level == null) {
            this.level = LOW;
        }
        int resId;
        switch (level){
            case HIGH:
                resId = R.drawable.ic_gps_level_high;
                break;
            case MEDIUM:
                resId = R.drawable.ic_gps_level_medium;
                break;
            // Unknown strings fall here and show the low icon, including ones that differ only in
            // case, such as "High".
            case LOW:
            default:
                resId = R.drawable.ic_gps_level_low;
                break;
        }


        setImageDrawable(getResources().getDrawable(resId));
    }
}
