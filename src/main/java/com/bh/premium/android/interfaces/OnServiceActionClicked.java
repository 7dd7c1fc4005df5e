package com.bh.premium.android.interfaces;

/**
 * Reports a click on a service action, identified by its position.
 */
public interface OnServiceActionClicked {
    void onActionClicked(int position);
}
