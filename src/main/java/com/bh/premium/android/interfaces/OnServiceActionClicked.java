package com.bh.premium.android.interfaces;

/**
 * Reports a click on a service action, identified by its action type: 1 pauses, another value
 * resumes.
 */
public interface OnServiceActionClicked {
    void onActionClicked(int action);
}
