/*
 * Looks up street addresses for the start and end of a stored ride. On a background thread it
 * opens the local database and reads the route points for the ride number seq. It turns the first
 * and last rows into Location objects, geocodes each through getAddressFromLocation, and writes
 * both strings back with updateHistoryAddresses. The static geocoding helper needs no instance
 * state, so it can be called on its own. Once a database object has been created, the finally
 * block closes it whether or not the update succeeded.
 */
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

public class NewGetAddressTask extends AsyncTask<Void, Void, Void> {

    private int seq;
    private Context mContext;
    private DBManager db;
    private History route;

    /**
     * seq picks the ride whose points are read and whose history row is updated; a non-null
     * context is needed for any work to happen.
     */
    public NewGetAddressTask(Context context, int seq){
        this.mContext = context;
        this.seq = seq;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // With a null context nothing is read or written, and db stays null, so the finally
            // block skips close.
            if (mContext != null) {
                db = new DBManager(mContext);
                db.openDataBase();
                //Get first route point
                Cursor c = db.getHistoryRoutePoints(seq);
                // The first row is the start point; a route with no stored points has none to look
                // up. Empty lat or lng strings leave the Location at its default coordinates, which
                // are still geocoded.
                if (!c.moveToFirst()) {
                    c.close();
                    return null;
                }
                String startLat = c.getString(c.getColumnIndex("lat"));
                String startLng = c.getString(c.getColumnIndex("lng"));
                Location startLocation = new Location("");
                if (!TextUtils.isEmpty(startLat) && !TextUtils.isEmpty(startLng)) {
                    startLocation.setLatitude(Double.parseDouble(startLat));
                    startLocation.setLongitude(Double.parseDouble(startLng));
                }
                //Get last route point
                c.moveToLast();
                // With a single stored point, the first and last rows are the same, so both
                // addresses come from one location.
                String endLat = c.getString(c.getColumnIndex("lat"));
                String endLng = c.getString(c.getColumnIndex("lng"));
                // The cursor is released before the geocoder calls, which may wait on the network.
                c.close();
                Location endLocation = new Location("");
                if (!TextUtils.isEmpty(endLat) && !TextUtils.isEmpty(endLng)) {
                    endLocation.setLatitude(Double.parseDouble(endLat));
                    endLocation.setLongitude(Double.parseDouble(endLng));
                }

                String startAdress = getAddressFromLocation(mContext, startLocation);
                String endAdress = getAddressFromLocation(mContext, endLocation);

                // Both strings are written even when they hold an error text or the no-address
                // text, so the history row gets some value once points exist.
                db.updateHistoryAddresses(startAdress, endAdress, seq);
            }
        } catch (SQLException ex) {
            // An SQLException from opening or querying is printed, and no addresses are stored.
            ex.printStackTrace();
        } finally {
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
    public static String getAddressFromLocation(Context context, Location location) {
        if (context != null && Utils.isNetworkAvaiable(context)) {
            // Results are requested in the device's default locale, so stored addresses follow the
            // language in effect when the task ran.
            Geocoder geocoder = new Geocoder(context,Locale.getDefault());
            String addressText = "No address found";
            List<Address> addresses = null;

            try {
                // At most one result is asked for; after either exception addresses stays null and
                // the error text set below is returned.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException ioException) {
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();
                addressText = "IO Exception trying to get address";
            } catch (IllegalArgumentException illegalArgumentException) {
                String errorString = "Illegal arguments " + Double.toString(location.getLatitude()) + " , " + Double.toString(location.getLongitude()) + " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                illegalArgumentException.printStackTrace();
                addressText = errorString;
            }
            // An empty result list keeps the default no-address text.
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                // getMaxAddressLineIndex is -1 when the address has no lines, which gives an empty
                // string instead of the default text; otherwise only the first line is kept.
                addressText = String.format(
                        "%s", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : ""
                );
            }
            return addressText;
        } else {
            return "No address found";
        }
    }
}
