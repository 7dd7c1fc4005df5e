package com.bh.premium.android.util;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.R;
import com.bh.premium.android.asynctasks.NetWorkLoadTask;
import com.bh.premium.android.interfaces.NetWorkEvents;
import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for the app's requests and shared formatting.
 */
public class Utils {

    // Base address of the app's server, set from the server_url setting when the app starts
    private static String sServerUrl;

    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    /**
     * Address of one of the app's server endpoints, with the given path segments after it.
     */
    public static URL getURL(String endpoint, ArrayList<String> segments) {
        return getURLRequestParams(sServerUrl + endpoint, segments, null);
    }

    /**
     * base, then each segment as "/segment", then the query parameters, all URL-encoded.
     */
    public static URL getURLRequestParams(String base, ArrayList<String> segments, HashMap<String, String> query) {
        StringBuilder url = new StringBuilder(base);
        if (segments != null) {
            for (String segment : segments) {
                url.append('/').append(Uri.encode(segment));
            }
        }
        if (query != null) {
            char separator = '?';
            for (Map.Entry<String, String> param : query.entrySet()) {
                url.append(separator).append(Uri.encode(param.getKey()))
                        .append('=').append(Uri.encode(param.getValue()));
                separator = '&';
            }
        }
        try {
            return new URL(url.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static NetWorkLoadTask executeNetWorkLoadTask(Context context, NetWorkEvents events, URL url, Object dataObject,
                                                         String requestMethod, String tag, boolean hasFile) {
        NetWorkLoadTask task = new NetWorkLoadTask(context, events, tag);
        task.setmRequestMethod(requestMethod);
        task.setmDataObject(dataObject);
        task.setHasFile(hasFile);
        executeNetWorkLoadTask(task, url);
        return task;
    }

    /**
     * Runs on the thread pool, so a slow request does not hold up the others.
     */
    public static NetWorkLoadTask executeNetWorkLoadTask(NetWorkLoadTask task, URL url) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return task;
    }

    public static boolean isNetworkAvaiable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The device language, as the server names the locales of its translations ("en", "es"...).
     */
    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Seconds as h:mm:ss; hours are not padded.
     */
    public static String getTripTimeFormated(int seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Clears what the last ride recorded before a new one starts. With clearPlan (the ride is
     * saved), the planned route goes too, and the ride values return to their defaults
     * (AppClass.reset).
     */
    public static void limpiarRuta(AppClass app, boolean clearPlan) {
        app.trayectoRealizado = new ArrayList<>();
        app.finalRoutePoint = null;
        app.lastLocation = null;
        app.intTripTime = 0;
        app.intRouteTime = 0;
        app.floatDistanceTrip = 0;
        app.floatSpeedTripMax = 0;
        app.floatSpeedTripAvg = 0;
        app.intSpeedCount = 0;
        app.floatAvgPowerTrip = new Pair<>(0.0f, 0);
        app.floatAscentRoute = 0;
        app.floatAscentTrip = 0;
        app.floatCaloriesTrip = 0;
        app.floatCompetitorDistanceToGo = 0;
        app.RoutingPassPoint = null;
        app.RoutingPassIndex = 0;
        app.RoutingPassFirstIndex = -1;
        if (clearPlan) {
            app.reset();
            app.listPlanPoint = new ArrayList<>();
            app.RoutingPoints = new ArrayList<>();
            app.RoutingPolylines = new ArrayList<>();
            app.altitudes = new ArrayList<>();
        }
    }

    /**
     * Index of the route point nearest to pos, from the last point passed on, when it lies within
     * AppClass.MIN_PRECISION_ROUTE_POINT metres; else -1.
     */
    public static int nearestRoutePointIndex(LatLng pos, AppClass app) {
        int nearest = -1;
        float nearestDistance = AppClass.MIN_PRECISION_ROUTE_POINT;
        float[] results = new float[1];
        for (int i = Math.max(0, app.RoutingPassIndex); i < app.RoutingPoints.size(); i++) {
            LatLng point = app.RoutingPoints.get(i);
            Location.distanceBetween(pos.latitude, pos.longitude, point.latitude, point.longitude, results);
            if (results[0] <= nearestDistance) {
                nearestDistance = results[0];
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Removes RideService's ride notification (id 101).
     */
    public static void removeNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(101);
    }

    /**
     * The name a ride gets when the rider gives none, in the device language.
     */
    public static String getTranslatedTrainingText(Context context) {
        return context.getString(R.string.training);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
