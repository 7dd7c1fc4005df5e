/*
 * Resolves a Location to an address on a background thread and writes it to the ride's database
 * row. Then, on the main thread, it copies the address into the History object and the label.
 */
package com.bh.premium.android.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.TextView;

import com.bh.premium.android.DBManager;
import com.bh.premium.android.asynctasks.NewGetAddressTask;
import com.bh.premium.android.models.History;

import java.sql.SQLException;

/**
 * Looks up the street address of a ride's start (which 0) or end (which 1), stores it with the
 * ride and shows it in the given label.
 */
public class GetAddressTask extends AsyncTask<Location, Void, String> {

    private final Context mContext;
    private final TextView mTarget;
    private final History mRoute;
    private final int mWhich;

    public GetAddressTask(Context context, TextView target, History route, int which) {
        mContext = context;
        mTarget = target;
        mRoute = route;
        mWhich = which;
    }

    @Override
    protected String doInBackground(Location... locations) {
        // Only the first Location passed to execute is used; executing with none throws.
        String address = NewGetAddressTask.getAddressFromLocation(mContext, locations[0]);
        DBManager db = new DBManager(mContext);
        try {
            db.openDataBase();
            // The address goes into the start or the end column, as mWhich picks, and the other
            // argument is null.
            db.updateHistoryAddresses(mWhich == 0 ? address : null, mWhich == 1 ? address : null, mRoute.getSeq());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs even when opening fails, so the helper is always closed.
            db.close();
        }
        return address;
    }

    @Override
    protected void onPostExecute(String address) {
        // Any mWhich other than 0 counts as the end here.
        if (mWhich == 0) {
            mRoute.setStartAddress(address);
        } else {
            mRoute.setEndAddress(address);
        }
        mTarget.setText(address);
    }
}
