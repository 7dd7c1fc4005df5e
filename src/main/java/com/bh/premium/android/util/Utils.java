package com.bh.premium.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.bh.premium.android.asynctasks.NetWorkLoadTask;
import com.bh.premium.android.interfaces.NetWorkEvents;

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
}
