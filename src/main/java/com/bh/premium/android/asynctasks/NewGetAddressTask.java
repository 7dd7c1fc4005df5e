package com.bh.premium.android.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bh.premium.android.DBManager;
import com.bh.premium.android.models.History;
import com.bh.premium.android.util.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up street addresses for the first and last points of a stored route and writes both into
 * that route's history record.
 */
public class NewGetAddressTask extends AsyncTask<Void, Void, Void> {

    private int routeIndex;
    private Context mContext;
    private DBManager db;
    private History route;

    public NewGetAddressTask(Context xContext, int index){
        this.mContext = xContext;
        this.routeIndex = index;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (mContext != null) {
                db = new DBManager(mContext);
                db.openDataBase();
                //Get first route point
                Cursor c = db.getHistoryRoutePoints(routeIndex);
                // The first row is the start point; a route with no stored points has none to look
                // up. Empty lat or lng strings leave the Location at its default coordinates, which
                // are still geocoded.
                if (!c.moveToFirst()) {
                    c.close();
                    return null;
                }
                String lat = c.getString(c.getColumnIndex("lat"));
                String lng = c.getString(c.getColumnIndex("lng"));
                Location loc = new Location("");
                if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                    loc.setLatitude(Double.parseDouble(lat));
                    loc.setLongitude(Double.parseDouble(lng));
                }
                //Get last route point
                c.moveToLast();
                String lat1 = c.getString(c.getColumnIndex("lat"));
                String lng1 = c.getString(c.getColumnIndex("lng"));
                c.close();
                Location loc1 = new Location("");
                if (!TextUtils.isEmpty(lat1) && !TextUtils.isEmpty(lng1)) {
                    loc1.setLatitude(Double.parseDouble(lat1));
                    loc1.setLongitude(Double.parseDouble(lng1));
                }

                // Each lookup returns text: an address line, "No address found", or an error
                // description. It does not throw on geocoder failure.
                String startAdress = getAddressFromLocation(mContext, loc);
                String endAdress = getAddressFromLocation(mContext, loc1);

                db.updateHistoryAddresses(startAdress, endAdress, routeIndex);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            // The database is closed here even when the query or update throws. Only SQLException
            // is caught; any other exception still propagates after the close.
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    /**
     * Returns "No address found" when the context is missing or there is no network. Geocoder
     * exceptions are logged, and their description is returned in place of an address. Also used
     * by util.GetAddressTask for the rows of My rides.
     */
    public static String getAddressFromLocation(Context mContext, Location location) {
        if (mContext != null && Utils.isNetworkAvaiable(mContext)) {
            Geocoder geocoder = new Geocoder(mContext,Locale.getDefault());
            String errorMessage = "No address found";
            List<Address> addresses = null;

            try {
                // Only the closest match is needed, so maxResults is 1.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException ioException) {
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();
                errorMessage = "IO Exception trying to get address";
            } catch (IllegalArgumentException illegalArgumentException) {
                String errorString = "Illegal arguments " + Double.toString(location.getLatitude()) + " , " + Double.toString(location.getLongitude()) + " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                illegalArgumentException.printStackTrace();
                errorMessage = errorString;
            }
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                errorMessage = String.format(
                        "%s", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : ""
                );
            }
            return errorMessage;
        } else {
            return "No address found";
        }
    }
}
