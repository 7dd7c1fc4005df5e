/*
 * Fetches the altitude of one route point from the Google Maps Elevation web service and writes it
 * into that point's Location. When the ride's first recorded point already has a positive
 * altitude, it also stores the climb from that point in the AppClass's floatAscentRoute.
 * doInBackground returns the first point's altitude and keeps that point in startPoint, so
 * onPostExecute can start a fresh task on the thread pool for it while its altitude is still 0.
 * The state shared with the rest of the app is the AppClass: trayectoRealizado is read and
 * floatAscentRoute is written.
 */
package com.bh.premium.android.asynctasks;

import android.location.Location;
import android.os.AsyncTask;

import com.bh.premium.android.AppClass;
import com.bh.premium.android.models.RoutePoint;
import com.bh.premium.android.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Llama a la Maps API de Google para obtener la elevación de un punto por sus coordenadas
 */
public class GetRoutePointElevationTask extends AsyncTask<RoutePoint, Void, Double> {

    private AppClass selfApp;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private RoutePoint startPoint;

    public GetRoutePointElevationTask(AppClass appClass) {
        selfApp = appClass;
    }

    @Override
    protected Double doInBackground(RoutePoint... points) {

        // 0 doubles as the "nothing found" value. onPostExecute looks the start point up when the
        // result is 0 and the lookup found it.
        Double result = 0D;

        // selfApp must be non-null here; without a network nothing is requested and 0 is returned.
        if (Utils.isNetworkAvaiable(selfApp.getBaseContext())) {

            RoutePoint routePoint = points[0];
            if (routePoint == null) {
                return result;
            }

            Location location = routePoint.getLocation();

            int MILLISECONDS = 5000;
            // %s prints each double with Double.toString, so the coordinates always use a dot
            // whatever the device locale.
            String urlString = String.format("http://maps.googleapis.com/maps/api/elevation/json?locations=%s,%s&sensor=true", location.getLatitude(), location.getLongitude());
            HttpURLConnection restConnection = null;
            try {
                URL url = new URL(urlString);

                restConnection = (HttpURLConnection) url.openConnection();
                restConnection.setReadTimeout(MILLISECONDS);
                restConnection.setConnectTimeout(MILLISECONDS);
                restConnection.setRequestMethod("GET");// GET,POST,PUT,DELETE
                int responseCode = restConnection.getResponseCode();

                String response;
                // Any other status code leaves result at 0.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {

                    InputStream connectionInputStream = restConnection.getInputStream();
                    response = readInputStreamToString(connectionInputStream);

                    JSONObject responseObject = new JSONObject(response);

                    JSONArray jsonResponses = null;
                    if (responseObject.has("results")) {
                        String status = responseObject.has("status") ? responseObject.getString("status") : "";
                        // A missing status becomes "" and fails this test, so results are read
                        // only under an exact "OK".
                        if (status.compareTo("OK") == 0) {
                            jsonResponses = responseObject.getJSONArray("results");
                        }
                    }

                    if (jsonResponses != null && jsonResponses.length() > 0) {

                        JSONObject jsonResponse = (JSONObject) jsonResponses.get(0);

                        Double elevation = jsonResponse.getDouble("elevation");
                        // The caller's RoutePoint is changed in place; the value returned is not
                        // this elevation.
                        location.setAltitude(elevation);

                        if (selfApp.trayectoRealizado != null && selfApp.trayectoRealizado.size() > 0) {

                            startPoint = selfApp.trayectoRealizado.get(0);
                            double startPointElevation = startPoint.getLocation().getAltitude();
                            result = startPointElevation;

                            // Both altitudes must be positive; the ascent is signed, so 280 m
                            // against a 300 m start stores -20.
                            if (startPointElevation > 0 && elevation > 0) {
                                double ascent = elevation - startPointElevation;
                                selfApp.floatAscentRoute = (float) ascent;
                            }
                        }
                    }

                }

            } catch (IOException | JSONException e) {
                // A failure is only printed and returns 0, since result is set only after the last
                // call that can throw.
                e.printStackTrace();
            } finally {
                // Closes the connection and its stream, whether the lookup succeeded or threw
                if (restConnection != null)
                    restConnection.disconnect();
            }

        }

        return result;

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Double result) {

        super.onPostExecute(result);

        // Only a found start point is looked up again
        if (result == 0 && startPoint != null) {
            // The thread-pool executor lets this run alongside other AsyncTasks instead of waiting
            // behind them on the serial executor.
            new GetRoutePointElevationTask(selfApp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startPoint);
        }

    }

    /**
     * Lines are joined without their line breaks.
     */
    private String readInputStreamToString(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        BufferedReader rd = new BufferedReader(inputStreamReader);
        StringBuilder total = new StringBuilder();
        String line;

        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        return total.toString();
    }
}
