/*
 * Builds a GPX 1.1 document in memory and writes it in one go as UTF-8 to a private app file,
 * replacing any file of that name. The header names the app as creator, and a ride with no route
 * points still gives a well-formed file with an empty track segment. A failed write is only
 * printed, so the caller gets no signal.
 */
package com.bh.premium.android.util;

import android.content.Context;
import android.location.Location;

import com.bh.premium.android.R;
import com.bh.premium.android.models.History;
import com.bh.premium.android.models.RoutePoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A ride's track as a GPX 1.1 file in the app's files folder: one track segment holding a point
 * per recorded route point, with its position, elevation and UTC time.
 */
public class GPX {

    public static void writePath(Context context, String fileName, History history) {
        // The 'Z' is literal text, so it is the UTC zone set next that makes it true; Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\""
                + context.getString(R.string.app_name) + "\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk>\n<trkseg>\n");
        for (RoutePoint point : history.getRoutePoints()) {
            Location location = point.getLocation();
            // Locale.US keeps the decimal point a dot; in a comma locale %.6f would print
            // 41,123456 and break the attribute.
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele><time>%s</time></trkpt>\n",
                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    time.format(new Date(point.getTimeStamp()))));
        }
        gpx.append("</trkseg>\n</trk>\n</gpx>\n");
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(gpx.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
