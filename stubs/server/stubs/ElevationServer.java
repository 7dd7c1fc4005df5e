/*
 * Stand-in for Google's Elevation web service (http://maps.googleapis.com/maps/api/elevation/json)
 * in the two forms the app asks for: locations=lat,lng[|lat,lng...] gives one result per location;
 * path=lat,lng|lat,lng...&samples=N gives N points spread evenly along the path, both ends included.
 * Each result holds its location and the elevation of the plain terrain formula elevation(). The
 * status is "OK", or "INVALID_REQUEST" for a malformed point, form or sample count.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ElevationServer implements StubHttp.Handler {

    public static final String HOST = "maps.googleapis.com";
    private static final double EARTH_RADIUS_METRES = 6371008.8;
    private static final int MAX_SAMPLES = 512;

    private ElevationServer() {
    }

    /** Starts the stand-in servers with this one among them. */
    public static void start() throws Exception {
        StubHttp.route(HOST, "/maps/api/elevation/json", new ElevationServer());
        StubHttp.start();
    }

    /**
     * Metres above sea level: land within 65 degrees of the prime meridian, sea beyond 115 degrees
     * east or west and a coast between, with hills of up to 250 m about 5 km apart.
     */
    public static double elevation(double lat, double lng) {
        return 600 * Math.cos(Math.toRadians(lng)) + 150 * Math.sin(150 * lat) + 100 * Math.cos(110 * lng);
    }

    @Override
    public StubHttp.Response handle(StubHttp.Request request) throws Exception {
        String path = request.query.get("path");
        String locations = request.query.get("locations");
        List<double[]> points = points(path != null ? path : locations);
        if (points == null || (path == null) == (locations == null)) {
            return answer("INVALID_REQUEST", new JSONArray());
        }
        if (path != null) {
            int samples;
            try {
                samples = Integer.parseInt(request.query.get("samples"));
            } catch (NumberFormatException e) {
                samples = 0;
            }
            if (points.size() < 2 || samples < 1 || samples > MAX_SAMPLES) {
                return answer("INVALID_REQUEST", new JSONArray());
            }
            points = sample(points, samples);
        }
        JSONArray results = new JSONArray();
        for (double[] p : points) {
            results.put(new JSONObject().put("elevation", elevation(p[0], p[1])).put("location", location(p)).put("resolution", 9.5));
        }
        return answer("OK", results);
    }

    private static StubHttp.Response answer(String status, JSONArray results) throws Exception {
        return StubHttp.Response.json(200, new JSONObject().put("results", results).put("status", status).toString());
    }

    static JSONObject location(double[] p) throws Exception {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    /** "lat,lng" as {lat, lng}, or null when it is not a point on the globe. */
    static double[] point(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            double[] p = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
            return parts.length == 2 && Math.abs(p[0]) <= 90 && Math.abs(p[1]) <= 180 ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<double[]> points(String text) {
        List<double[]> points = new ArrayList<>();
        for (String part : text == null ? new String[]{null} : text.split("\\|")) {
            double[] p = point(part);
            if (p == null) {
                return null;
            }
            points.add(p);
        }
        return points;
    }

    /** Great-circle distance in metres. */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h));
    }

    /** The point at fraction f of the straight way from a to b. */
    static double[] between(double[] a, double[] b, double f) {
        return new double[]{a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
    }

    /** samples points at equal distances along the path, its first and last points included. */
    private static List<double[]> sample(List<double[]> path, int samples) {
        double[] along = new double[path.size()];
        for (int i = 1; i < path.size(); i++) {
            along[i] = along[i - 1] + metres(path.get(i - 1), path.get(i));
        }
        List<double[]> result = new ArrayList<>();
        int segment = 1;
        for (int s = 0; s < samples; s++) {
            double at = samples == 1 ? 0 : along[along.length - 1] * s / (samples - 1);
            while (segment < along.length - 1 && along[segment] < at) {
                segment++;
            }
            double span = along[segment] - along[segment - 1];
            result.add(between(path.get(segment - 1), path.get(segment), span == 0 ? 0 : (at - along[segment - 1]) / span));
        }
        return result;
    }
}
