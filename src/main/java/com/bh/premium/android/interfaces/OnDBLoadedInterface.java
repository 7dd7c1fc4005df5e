/*
 * Callback pair for database loads: one method receives the menu sections, the other the history
 * list.
 */
package com.bh.premium.android.interfaces;

import com.bh.premium.android.models.History;
import com.bh.premium.android.models.MenuSections.DbMenuSection;

import java.util.ArrayList;

public interface OnDBLoadedInterface {
    void onMenuLoaded(ArrayList<DbMenuSection> sections);
    void onHistoryLoaded(ArrayList<History> history);
}
