/*
 * Callback that receives the list of history intervals once they have loaded.
 */
package com.bh.premium.android.interfaces;

import com.bh.premium.android.models.HistoryInterval;

import java.util.ArrayList;

public interface OnIntervalLoadedInterface {
    void onDataLoaded(ArrayList<HistoryInterval> intervals);
}
