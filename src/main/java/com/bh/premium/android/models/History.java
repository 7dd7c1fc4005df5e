/*
 * Holds one saved ride's summary values as strings and, when built with a Context, loads that
 * ride's polyline strings and route points from the database by its seq. The Context constructor
 * runs two queries in turn, each on a freshly opened DBManager that is closed afterwards. The
 * Parcel constructor instead restores everything, lists included, from a Parcel written by
 * writeToParcel, without touching the database. The list getters hand out the instance's own
 * lists, so callers that change them change this History.
 */
package com.bh.premium.android.models;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bh.premium.android.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class History implements Parcelable {
    /**
     * The Context constructor stores this in place of a null snapshot; the Parcel path keeps
     * whatever string was written, null included.
     */
    public static final String DEFAULT_SNAPSHOT = "default_snapshot";
    private String ascent, calories, datatime, distance, plain_distance, power_avg, snapshot, speed, speed_max,
                trip_time;
    private String stravaUploadId;
    private String stravaActivityId;
    private String startAddress;
    private String endAddress;
    private int seq;
    /**
     * Both lists start empty so the Context constructor can append rows directly; the Parcel
     * constructor replaces them with new lists read from the Parcel.
     */
    private ArrayList<String> polylines = new ArrayList<>();
    private ArrayList<RoutePoint> routePoints = new ArrayList<>();
    private String title;
    /**
     * Not written to the Parcel, so a History recreated from one always starts with this false.
     */
    private boolean isChecking;

    /**
     * Copies the summary values first, then fills polylines and routePoints for this.seq, so seq
     * must already be assigned when the queries run; both database reads happen synchronously on
     * the calling thread.
     */
    public History(Context context, String ascent, String calories, String datatime, String distance, String plain_distance,
                   String power_avg, int seq, String snapshot, String speed, String speed_max, String trip_time, String title,
                   String stravaUploadId, String stravaActivityId, String startAddress, String endAddress) {
        super();
        this.ascent = ascent;
        this.calories = calories;
        this.datatime = datatime;
        this.distance = distance;
        this.plain_distance = plain_distance;
        this.power_avg = power_avg;
        this.seq = seq;
        this.stravaUploadId = stravaUploadId;
        this.stravaActivityId = stravaActivityId;
        this.startAddress = startAddress;
        this.endAddress = endAddress;

        if (snapshot == null) {
            this.snapshot = DEFAULT_SNAPSHOT;
        } else {
            this.snapshot = snapshot;
        }

        this.speed = speed;
        this.speed_max = speed_max;
        this.trip_time = trip_time;
        this.title = title;

        // One DBManager serves both queries; it is reopened before the second because the first
        // finally block closes it.
        DBManager dbManager = new DBManager(context);

        try
        {
            dbManager.openDataBase();
        }
        catch (SQLException e)
        {
            // A failed open is only printed, and construction goes on to the query below.
            e.printStackTrace();
        }

        // try-with-resources closes the cursor before the finally block closes the database. Each
        // row adds one polyline string in cursor order, and a seq with no rows leaves the list
        // empty.
        try (Cursor cursor = dbManager.getHistory_detial(this.seq))
        {
            while (cursor.moveToNext())
            {
                polylines.add(cursor.getString(cursor.getColumnIndex("polyline")));
            }
        }
        finally
        {
            dbManager.close();
        }

        try
        {
            dbManager.openDataBase();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        // Rows become RoutePoints in cursor order; skipped rows leave no gap, so positions in
        // routePoints need not match row positions.
        try (Cursor cursor = dbManager.getHistoryRoutePoints(this.seq))
        {
            while (cursor.moveToNext())
            {
                String lat = cursor.getString(cursor.getColumnIndex("lat"));
                String lng = cursor.getString(cursor.getColumnIndex("lng"));
                String altitude = cursor.getString(cursor.getColumnIndex("altitude"));
                String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                String pointSpeed = cursor.getString(cursor.getColumnIndex("speed"));

                Location location = new Location("");
                // A row is kept only if lat, lng, altitude and timestamp are all non-empty. An
                // empty speed is read as "0.0", as RideService records a point with no speed yet;
                // HistoryInterval.calculateSpeed parses it later. Non-numeric text in the checked
                // columns throws NumberFormatException out of the constructor.
                if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng) && !TextUtils.isEmpty(altitude) && !TextUtils.isEmpty(timestamp))
                {
                    location.setLatitude(Double.parseDouble(lat));
                    location.setLongitude(Double.parseDouble(lng));
                    location.setAltitude(Double.parseDouble(altitude));

                    RoutePoint point = new RoutePoint();
                    point.setLocation(location);
                    if (!TextUtils.isEmpty(timestamp))
                    {
                        point.setTimeStamp(Long.parseLong(timestamp));
                        point.setSpeed(TextUtils.isEmpty(pointSpeed) ? "0.0" : pointSpeed);
                    }
                    this.routePoints.add(point);
                }
            }
        }
        finally
        {
            dbManager.close();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go in the same
     * position in both methods, or every later value shifts into the wrong field.
     */
    protected History(Parcel in) {
        this.seq = in.readInt();
        this.datatime = in.readString();
        this.distance = in.readString();
        this.trip_time = in.readString();
        this.speed = in.readString();
        this.ascent = in.readString();
        this.calories = in.readString();
        this.power_avg = in.readString();
        this.speed_max = in.readString();
        this.plain_distance = in.readString();
        this.snapshot = in.readString();
        this.title = in.readString();
        this.stravaUploadId = in.readString();
        this.stravaActivityId = in.readString();
        this.startAddress = in.readString();
        this.endAddress = in.readString();
        this.polylines = in.createStringArrayList();
        this.routePoints = in.createTypedArrayList(RoutePoint.CREATOR);
    }

    public String getAscent() {
        return ascent;
    }
    public String getCalories() {
        return calories;
    }
    public String getDatatime() {
        return datatime;
    }
    public String getDistance() {
        return distance;
    }
    public String getPlain_distance() {
        return plain_distance;
    }
    public String getPower_avg() {
        return power_avg;
    }
    public int getSeq() {
        return seq;
    }
    public String getSnapshot() {
        return snapshot;
    }
    public String getSpeed() {
        return speed;
    }
    public String getSpeed_max() {
        return speed_max;
    }
    public String getTrip_time() {
        return trip_time;
    }
    /**
     * Returns the backing list itself, not a copy.
     */
    public ArrayList<String> getPolylines() {
        return polylines;
    }
    public String getTitle() {
        return title;
    }
    public ArrayList<RoutePoint> getRoutePoints() {
        return routePoints;
    }
    public void setRoutePoints(ArrayList<RoutePoint> routePoints) {
        this.routePoints = routePoints;
    }
    public String getStravaActivityId() { return stravaActivityId; }
    public void setStravaActivityId(String id) { this.stravaActivityId = id; }
    public String getStravaUploadId() { return stravaUploadId; }
    public void setStravaUploadId(String id) { this.stravaUploadId = id; }
    public boolean isChecking() { return isChecking; }
    public void setIsChecking(boolean checked) { isChecking = checked; }

    public void setTitle(String title) { this.title = title; }
    public String getStartAddress() { return startAddress; }
    public void setStartAddress(String startAddress) { this.startAddress = startAddress; }
    public String getEndAddress() { return endAddress; }
    public void setEndAddress(String endAddress) { this.endAddress = endAddress; }

    /**
     * This order is the contract with the Parcel constructor. The polyline list goes before the
     * RoutePoint list, whose elements writeTypedList writes through each RoutePoint's own
     * Parcelable code.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.seq);
        dest.writeString(this.datatime);
        dest.writeString(this.distance);
        dest.writeString(this.trip_time);
        dest.writeString(this.speed);
        dest.writeString(this.ascent);
        dest.writeString(this.calories);
        dest.writeString(this.power_avg);
        dest.writeString(this.speed_max);
        dest.writeString(this.plain_distance);
        dest.writeString(this.snapshot);
        dest.writeString(this.title);
        dest.writeString(this.stravaUploadId);
        dest.writeString(this.stravaActivityId);
        dest.writeString(this.startAddress);
        dest.writeString(this.endAddress);
        dest.writeStringList(this.polylines);
        dest.writeTypedList(this.routePoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this exact field name to rebuild History objects from a Parcel; newArray
     * only allocates, leaving every slot null.
     */
    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };
}
