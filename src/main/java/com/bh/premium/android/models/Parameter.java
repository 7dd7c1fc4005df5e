package com.bh.premium.android.models;

/**
 * One row of the parameter list: a group header (type 0, no value or unit) or a value that a ride
 * cell can show (type 1), checked when it is the cell's current value.
 */
public class Parameter {

    private final String title;
    private final String value;
    private final String unit;
    private final int type;
    private final boolean checked;

    public Parameter(String title, String value, String unit, int type, boolean checked) {
        this.title = title;
        this.value = value;
        this.unit = unit;
        this.type = type;
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public int getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }
}
