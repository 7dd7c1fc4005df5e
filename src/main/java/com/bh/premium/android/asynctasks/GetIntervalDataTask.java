/*
 * Splits a recorded ride's route into consecutive intervals of about one distance unit, a mile or
 * a kilometre by the user's setting, and passes them to onDataLoaded on the UI thread.
 * doInBackground walks the History's route points and sums the straight-line metres between
 * neighbours. It closes an interval when the running sum passes one unit or the last point is
 * reached. Each HistoryInterval holds its points and a label with the distance covered up to its
 * end.
 */
package com.bh.premium.android.asynctasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.interfaces.OnIntervalLoadedInterface;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.HistoryInterval;
import com.bh.premium.android.models.RoutePoint;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GetIntervalDataTask extends AsyncTask<History, Void, ArrayList<HistoryInterval>> {

    private Context mContext;
    private OnIntervalLoadedInterface mCallBack;

    private AppClass selfApp;

    public GetIntervalDataTask(Context context, OnIntervalLoadedInterface callback, AppClass appClass) {

        mContext = context;
        mCallBack = callback;
        selfApp = appClass;

    }

    @Override
    protected ArrayList<HistoryInterval> doInBackground(History... params) {

        History history = params[0];

        ArrayList<HistoryInterval> intervals = new ArrayList<>();
        float metresPerUnit;

        // A null AppClass falls back to kilometres; 1609.34 is the number of metres in a mile.
        if (selfApp != null && selfApp.selfAppConfigure.boolUserUnit) {
            metresPerUnit = 1609.34f;
        } else {
            metresPerUnit = 1000f;
        }

        ArrayList<RoutePoint> routePoints = history.getRoutePoints();

        // distanceBetween writes its result in metres into results[0], so one array serves every
        // segment.
        float[] results = new float[1];
        // A null or empty route, or one with a single point, gives an empty list, since the loop
        // needs a second point.
        if (routePoints != null && routePoints.size() > 0) {

            float totalDistance = 0;
            Location currentLocation = routePoints.get(0).getLocation();
            float distance = 0;
            ArrayList<RoutePoint> intervalRoutePoints = new ArrayList<>();
            intervalRoutePoints.add(routePoints.get(0));

            for (int i = 1; i < routePoints.size(); i++) {

                Location nextLocation = routePoints.get(i).getLocation();
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), nextLocation.getLatitude(), nextLocation.getLongitude(), results);
                distance = distance + results[0];
                currentLocation = routePoints.get(i).getLocation();

                // Closes an interval once its distance passes one unit, or at the last point so
                // the trailing part is kept. With points 400 m apart and 1000 m per unit, it closes
                // after the third segment, at 1200 m.
                if (distance > metresPerUnit || i == (routePoints.size() - 1)) {

                    totalDistance = totalDistance + distance;

                    HistoryInterval interval = new HistoryInterval(selfApp);
                    intervalRoutePoints.add(routePoints.get(i));
                    interval.setRoutePointsInInterval(intervalRoutePoints);
                    // The label is cumulative, not per interval: closing at 1200 m and then 1100 m
                    // later gives "1.2" and then "2.3", with the default locale's decimal
                    // separator.
                    interval.setDistance(new DecimalFormat("#.#").format(totalDistance / metresPerUnit));
                    intervals.add(interval);
                    // The closing point stays only in the interval just finished; the next
                    // interval starts with the point after it.
                    intervalRoutePoints = new ArrayList<>();
                    distance = 0;

                } else {
                    intervalRoutePoints.add(routePoints.get(i));
                }

            }

        }

        return intervals;

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(ArrayList<HistoryInterval> result) {
        super.onPostExecute(result);
        mCallBack.onDataLoaded(result);
    }

}
