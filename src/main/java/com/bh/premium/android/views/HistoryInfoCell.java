/*
 * A compound view showing a title, a value and an optional unit, inflated from history_info_cell
 * into this RelativeLayout. The constructor reads the initial texts and a hasUnit flag from the
 * RideInfoCell attribute set, fills the three TextViews, and applies thin Roboto and Lato faces
 * loaded from assets. The setters replace each text later, and getValue and getTitle return what
 * is shown as strings.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.premium.android.R;

public class HistoryInfoCell extends RelativeLayout {

    private TextView tvTitle;
    private TextView tvValue;
    private TextView tvUnit;

    public HistoryInfoCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This reuses RideInfoCell's styleable, so both cell types accept the same XML attributes.
        // Absent string attributes come back null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RideInfoCell, 0, 0);
        final String title = a.getString(R.styleable.RideInfoCell_cellTitle);
        final String value = a.getString(R.styleable.RideInfoCell_cellValue);
        final String unit = a.getString(R.styleable.RideInfoCell_cellUnit);
        // hasUnit defaults to true, so the unit is hidden only when the XML sets it to false.
        final boolean hasUnit = a.getBoolean(R.styleable.RideInfoCell_hasUnit, true);
        a.recycle();


        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views as children of this cell. That is why the
        // findViewById lookups below must come after this call.
        layoutInflater.inflate(R.layout.history_info_cell, this, true);

        tvValue = findViewById(R.id.tv_cell_value);
        tvValue.setText(value);

        tvUnit = findViewById(R.id.tv_cell_unit);
        tvUnit.setText(unit);
        if (!hasUnit){
            tvUnit.setVisibility(GONE);
        }

        tvTitle = findViewById(R.id.tv_cell_title);
        tvTitle.setText(title);

        // Typefaces are loaded from assets on each construction, so every cell builds its own
        // copies.
        Typeface roboto_thin = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Thin.ttf");
        tvValue.setTypeface(roboto_thin);

        Typeface lato_thin = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Thin.ttf");
        tvTitle.setTypeface(lato_thin);
        tvUnit.setTypeface(lato_thin);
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

    public String getValue () {
        return tvValue.getText().toString();
    }

    public String getTitle () {
        return tvTitle.getText().toString();
    }
}
