/*
 * A vertical compound cell with a title, a value and an optional unit, inflated from
 * ride_info_cell. The constructor reads the shared RideInfoCell attributes, sets the texts, hides
 * the unit when hasUnit is false, and gives the value a medium Roboto face. When isMinimalSize is
 * set, it shrinks all three texts to dimension resources and tightens the value's padding and the
 * unit's left margin. The setters change the texts later; unlike HistoryInfoCell, this cell has no
 * getters.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.premium.android.R;

public class RideInfoCell extends LinearLayout {

    private TextView tvTitle;
    private TextView tvValue;
    private TextView tvUnit;
    private RelativeLayout llValue;

    public RideInfoCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RideInfoCell, 0, 0);
        final String title = a.getString(R.styleable.RideInfoCell_cellTitle);
        final String value = a.getString(R.styleable.RideInfoCell_cellValue);
        final String unit = a.getString(R.styleable.RideInfoCell_cellUnit);
        final boolean hasUnit = a.getBoolean(R.styleable.RideInfoCell_hasUnit, true);
        // Defaults to false, so the full-size look applies unless the XML asks for the compact
        // one.
        final boolean isMinimalSize = a.getBoolean(R.styleable.RideInfoCell_isMinimalSize, false);
        a.recycle();

        // Orientation and gravity are set in code after super, so they override any orientation or
        // gravity given on the XML tag.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.ride_info_cell, this, true);

        tvValue = findViewById(R.id.tv_cell_value);
        tvValue.setText(value);

        tvUnit = findViewById(R.id.tv_cell_unit);
        tvUnit.setText(unit);
        if (!hasUnit){
            tvUnit.setVisibility(GONE);
        }

        tvTitle = findViewById(R.id.tv_cell_title);
        tvTitle.setText(title);

        // The assignment casts to RelativeLayout, so the layout's ll_value view must be one, or a
        // ClassCastException is thrown here.
        llValue = findViewById(R.id.ll_value);

        Typeface roboto_medium = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
        tvValue.setTypeface(roboto_medium);

        if (isMinimalSize) {

            // getDimension returns pixels, hence COMPLEX_UNIT_PX. Passing the value as sp would
            // scale it a second time.
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.super_small_text_size));
            tvUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.super_small_text_size));
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));

            // These padding values are raw pixels and are not scaled by density.
            llValue.setPadding(3, 5, 3, 5); // TODO DIMEN

            // The margin is applied only when the unit's parent uses margin-aware layout params.
            // requestLayout makes the new margin take effect.
            if (tvUnit.getLayoutParams() instanceof MarginLayoutParams) {
                ((MarginLayoutParams)tvUnit.getLayoutParams()).setMargins(3, 0, 0, 0);
                tvUnit.requestLayout();
            }
        }
    }

    @SuppressWarnings("unused")
    public void setTitle(CharSequence value) {
        tvTitle.setText(value);
    }


    /**
     * Set the text to show on the Cell
     */
    @SuppressWarnings("unused")
    public void setValue(CharSequence value) {
        tvValue.setText(value);
    }


    /**
     * Set the units to show on the Cell
     */
    @SuppressWarnings("unused")
    public void setUnit(CharSequence value) {
        tvUnit.setText(value);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE. This overrides the hasUnit setting from the XML.
     */
    public void setUnitVisivility(int visivility) {
        tvUnit.setVisibility(visivility);
    }
}
