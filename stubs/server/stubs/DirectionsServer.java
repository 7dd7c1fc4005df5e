/*
 * Stand-in for Google's Directions web service (https://maps.googleapis.com/maps/api/directions/json):
 * origin, destination and the optional waypoints (lat,lng each, '|' between them, raw or encoded)
 * give one route with a leg per stop. A leg's distance.value is the great-circle distance in metres
 * between its stops and its duration is at a driving speed of 50 km/h; its steps cut the straight
 * way into pieces of at most 2 km, each with a polyline (Google's encoding) of points at most 200 m
 * apart. The status is "OK"; "ZERO_RESULTS" when a stop lies in the sea of ElevationServer's
 * terrain (no road reaches it); "INVALID_REQUEST" when a point is missing or malformed.
 * sensor and key are accepted and not checked.
 */
package stubs;

import static stubs.ElevationServer.between;
import static stubs.ElevationServer.location;
import static stubs.ElevationServer.metres;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DirectionsServer implements StubHttp.Handler {

    private static final double STEP_METRES = 2000;
    private static final double POINT_METRES = 200;
    private static final double METRES_PER_SECOND = 50 / 3.6;

    private DirectionsServer() {
    }

    /** Starts the stand-in servers with this one among them. */
    public static void start() throws Exception {
        StubHttp.route(ElevationServer.HOST, "/maps/api/directions/json", new DirectionsServer());
        StubHttp.start();
    }

    @Override
    public StubHttp.Response handle(StubHttp.Request request) throws Exception {
        List<String> stops = new ArrayList<>();
        stops.add(request.query.get("origin"));
        String waypoints = request.query.get("waypoints");
        if (waypoints != null && !waypoints.isEmpty()) {
            stops.addAll(List.of(waypoints.split("\\|")));
        }
        stops.add(request.query.get("destination"));
        List<double[]> points = new ArrayList<>();
        for (String stop : stops) {
            points.add(ElevationServer.point(stop));
        }
        JSONArray routes = new JSONArray();
        if (points.contains(null)) {
            return answer("INVALID_REQUEST", routes);
        }
        for (double[] p : points) {
            if (ElevationServer.elevation(p[0], p[1]) < 0) {
                return answer("ZERO_RESULTS", routes);
            }
        }
        JSONArray legs = new JSONArray();
        for (int i = 1; i < points.size(); i++) {
            legs.put(leg(points.get(i - 1), points.get(i)));
        }
        return answer("OK", routes.put(new JSONObject().put("legs", legs).put("summary", "").put("warnings", new JSONArray())));
    }

    private static StubHttp.Response answer(String status, JSONArray routes) throws Exception {
        return StubHttp.Response.json(200, new JSONObject().put("routes", routes).put("status", status).toString());
    }

    private static JSONObject leg(double[] from, double[] to) throws Exception {
        int count = (int) Math.max(1, Math.ceil(metres(from, to) / STEP_METRES));
        JSONArray steps = new JSONArray();
        for (int s = 0; s < count; s++) {
            double[] a = between(from, to, (double) s / count);
            double[] b = between(from, to, (double) (s + 1) / count);
            int pieces = (int) Math.max(1, Math.ceil(metres(a, b) / POINT_METRES));
            List<double[]> line = new ArrayList<>();
            for (int k = 0; k <= pieces; k++) {
                line.add(between(a, b, (double) k / pieces));
            }
            steps.put(way(a, b).put("polyline", new JSONObject().put("points", encode(line))).put("travel_mode", "DRIVING"));
        }
        return way(from, to).put("steps", steps);
    }

    /** Distance, duration and ends of the way from a to b. */
    private static JSONObject way(double[] a, double[] b) throws Exception {
        double metres = metres(a, b);
        long seconds = Math.round(metres / METRES_PER_SECOND);
        return new JSONObject()
                .put("distance", new JSONObject().put("text", String.format(Locale.US, "%.1f km", metres / 1000)).put("value", Math.round(metres)))
                .put("duration", new JSONObject().put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins").put("value", seconds))
                .put("start_location", location(a))
                .put("end_location", location(b));
    }

    /** Google's encoded polyline: each coordinate in units of 1e-5 degrees, as the change from the last point. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long[] last = new long[2];
        for (double[] p : points) {
            for (int c = 0; c < 2; c++) {
                long value = Math.round(p[c] * 1e5);
                long delta = value - last[c];
                long bits = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; bits >= 0x20; bits >>= 5) {
                    out.append((char) ((0x20 | (bits & 0x1f)) + 63));
                }
                out.append((char) (bits + 63));
                last[c] = value;
            }
        }
        return out.toString();
    }
}
