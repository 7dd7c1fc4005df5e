/*
 * Loads every saved ride from the local database on a background thread, builds one History per
 * cursor row, and hands the list to the callback's onHistoryLoaded on the UI thread.
 * doInBackground opens a DBManager, reads the getHistory cursor, and releases the cursor and then
 * the manager in nested finally blocks, so both are closed even when a row fails to read.
 */
package com.bh.premium.android.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bh.premium.android.DBManager;
import com.bh.premium.android.interfaces.OnDBLoadedInterface;
import com.bh.premium.android.models.History;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetHistoryTask extends AsyncTask<Void, Void, ArrayList<History>> {

    private Context mContext;
    private OnDBLoadedInterface mCallBack;

    public GetHistoryTask(Context context, OnDBLoadedInterface callBack) {

        mContext = context;
        mCallBack = callBack;

    }

    @Override
    protected ArrayList<History> doInBackground(Void... params) {

        DBManager dbHelper = new DBManager(mContext);

        ArrayList<History> historyList = new ArrayList<History>();

        // A failed open is only printed; the query below still runs on the manager.
        try {
            dbHelper.openDataBase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        try {

            Cursor c = dbHelper.getHistory();

            try {

                // Each column is looked up by name on every row, and rows are kept in cursor
                // order; an empty cursor gives an empty list.
                while (c.moveToNext()) {

                    int seq = c.getInt(c.getColumnIndex("seq"));
                    String datatime = c.getString(c.getColumnIndex("datatime"));
                    String distance = c.getString(c.getColumnIndex("distance"));
                    String trip_time = c.getString(c.getColumnIndex("trip_time"));
                    String speed = c.getString(c.getColumnIndex("speed"));
                    String ascent = c.getString(c.getColumnIndex("ascent"));
                    String calories = c.getString(c.getColumnIndex("calories"));
                    String power_avg = c.getString(c.getColumnIndex("power_avg"));
                    String speed_max = c.getString(c.getColumnIndex("speed_max"));
                    String plain_distance = c.getString(c.getColumnIndex("plain_distance"));
                    String snapshot = c.getString(c.getColumnIndex("snapshot"));
                    String title = c.getString(c.getColumnIndex("title"));
                    String strava_upload_id = c.getString(c.getColumnIndex("strava_upload_id"));
                    String strava_activity_id = c.getString(c.getColumnIndex("strava_activity_id"));
                    String start_address = c.getString(c.getColumnIndex("start_address"));
                    String end_address = c.getString(c.getColumnIndex("end_address"));

                    // Every field except seq is passed as the column string read above, together
                    // with the context.
                    History history = new History(mContext, ascent, calories, datatime, distance, plain_distance,
                            power_avg, seq, snapshot, speed, speed_max, trip_time, title, strava_upload_id, strava_activity_id, start_address, end_address);
                    historyList.add(history);
                }

            } finally {
                // The cursor is closed before the outer finally closes the manager that produced
                // it.
                if (c != null) c.close();
            }

        } finally {

            dbHelper.close();

        }

        // Never null: with no rows, the empty list made above is returned.
        return historyList;

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(ArrayList<History> result) {
        super.onPostExecute(result);
        // Runs on the UI thread, so the callback may touch views.
        mCallBack.onHistoryLoaded(result);
    }

}
