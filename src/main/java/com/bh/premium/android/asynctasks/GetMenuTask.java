/*
 * Reads the menu sections from the local database off the UI thread and hands them to onMenuLoaded
 * on the UI thread. A failed open is only printed. The manager is closed in finally even when
 * getMenuSections throws, and in that case nothing is delivered.
 */
package com.bh.premium.android.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bh.premium.android.DBManager;
import com.bh.premium.android.interfaces.OnDBLoadedInterface;
import com.bh.premium.android.models.MenuSections.DbMenuSection;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetMenuTask extends AsyncTask<Void, Void, ArrayList<DbMenuSection>> {

    private Context mContext;
    private OnDBLoadedInterface mCallBack;

    public GetMenuTask(Context context, OnDBLoadedInterface callback) {

        mContext = context;
        mCallBack = callback;
    }

    @Override
    protected ArrayList<DbMenuSection> doInBackground(Void... params) {

        ArrayList<DbMenuSection> menuSectionsList = null;

        DBManager dbHelper = new DBManager(mContext);
        try {
            dbHelper.openDataBase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {
            menuSectionsList = dbHelper.getMenuSections();
        } finally {

            dbHelper.close();

        }

        // The list goes to the callback as getMenuSections returned it, with no null check.
        return menuSectionsList;

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(ArrayList<DbMenuSection> result) {
        super.onPostExecute(result);
        mCallBack.onMenuLoaded(result);
    }

}
