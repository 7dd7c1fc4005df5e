/*
 * Carries one track point across Parcels. The Parcel constructor reads location, timestamp and
 * speed in the same order that writeToParcel writes them, and CREATOR rebuilds single points and
 * arrays through that constructor.
 */
package com.bh.premium.android.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a ride's track: where, when, and the speed there (km/h, or mi/h with US units).
 */
public class RoutePoint implements Parcelable {

    private Location location;
    private long timeStamp;
    private String speed;

    public RoutePoint() {
    }

    /**
     * Reads the fields in writeToParcel's order; changing either order alone makes every later
     * field read wrong.
     */
    protected RoutePoint(Parcel in) {
        location = in.readParcelable(Location.class.getClassLoader());
        timeStamp = in.readLong();
        speed = in.readString();
    }

    /**
     * Android finds this through the public static field named CREATOR when it unparcels a point.
     */
    public static final Creator<RoutePoint> CREATOR = new Creator<RoutePoint>() {
        @Override
        public RoutePoint createFromParcel(Parcel in) {
            return new RoutePoint(in);
        }

        @Override
        public RoutePoint[] newArray(int size) {
            return new RoutePoint[size];
        }
    };

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
        dest.writeLong(timeStamp);
        dest.writeString(speed);
    }
}
