/*
 * Stand-in for Strava's sign-in and upload API (https://www.strava.com) for one athlete and one
 * registered client, whose id and secret are the app's settings (CLIENT_ID, CLIENT_SECRET):
 * - GET /oauth/authorize: the athlete agrees at once; redirects to redirect_uri with a code it
 *   issued (400 for an unknown client, another response_type or no redirect_uri).
 * - POST /oauth/token?code=&client_id=&client_secret=: a code is exchanged once, by the registered
 *   client, for an access token (token_type, access_token, athlete).
 * - POST /api/v3/uploads (multipart: activity_type, name, data_type=gpx, file): reads the GPX
 *   track and answers 201 with the upload's id; GET /api/v3/uploads/{id} reports it processing,
 *   and from the second check on its activity id, or the error for a GPX it could not read.
 * - POST /oauth/deauthorize: revokes the Bearer token and answers it.
 * Refusals carry Strava's error shape (message and errors), 401 for a bad code or token.
 * start() begins with no codes, tokens or uploads; tests see the uploads received in uploads().
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StravaServer implements StubHttp.Handler {

    public static final String HOST = "www.strava.com";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final long ATHLETE_ID = 1;
    private static final String UPLOADS = "/api/v3/uploads";
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    /** An upload received, with its track: latitude, longitude, elevation (NaN if none), time in epoch seconds. */
    public static final class Upload {
        public final long id;
        public final String name;
        public final String activityType;
        public final List<double[]> track = new ArrayList<>();
        String error;
        int checks;

        Upload(long id, String name, String activityType) {
            this.id = id;
            this.name = name;
            this.activityType = activityType;
        }

        JSONObject json() throws Exception {
            boolean done = checks >= 2;
            return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("external_id", JSONObject.NULL)
                    .put("error", done && error != null ? error : JSONObject.NULL)
                    .put("status", !done ? "Your activity is still being processed."
                            : error != null ? "There was an error processing your activity." : "Your activity is ready.")
                    .put("activity_id", done && error == null ? (Object) (id + 1000) : JSONObject.NULL);
        }
    }

    private final Set<String> codes = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<Upload> uploads = new ArrayList<>();

    private StravaServer() {
    }

    /** Starts the stand-in servers with a fresh Strava among them. */
    public static StravaServer start() throws Exception {
        StravaServer strava = new StravaServer();
        StubHttp.route(HOST, "/oauth/", strava);
        StubHttp.route(HOST, "/api/v3/", strava);
        StubHttp.start();
        return strava;
    }

    /** Issues an access token as a finished sign-in does, for tests that begin signed in. */
    public synchronized String signIn() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    @Override
    public synchronized StubHttp.Response handle(StubHttp.Request request) throws Exception {
        Map<String, String> query = request.query;
        String path = request.path.startsWith(UPLOADS + "/") ? UPLOADS + "/" : request.path;
        String auth = request.header("authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : query.get("access_token");
        switch (request.method + " " + path) {
            case "GET /oauth/authorize":
                return authorize(query.get("client_id"), query.get("response_type"), query.get("redirect_uri"));
            case "POST /oauth/token":
                if (!CLIENT_ID.equals(query.get("client_id")) || !CLIENT_SECRET.equals(query.get("client_secret"))) {
                    return refused(401, "Application", "client_id");
                }
                if (!codes.remove(query.get("code"))) {
                    return refused(401, "AuthorizationCode", "code");
                }
                JSONObject athlete = new JSONObject().put("id", ATHLETE_ID).put("firstname", "Test").put("lastname", "Rider");
                return StubHttp.Response.json(200, new JSONObject().put("token_type", "Bearer")
                        .put("access_token", signIn()).put("athlete", athlete).toString());
            case "POST /oauth/deauthorize":
                if (!tokens.remove(token)) {
                    return refused(401, "Athlete", "access_token");
                }
                return StubHttp.Response.json(200, new JSONObject().put("access_token", token).toString());
            case "POST " + UPLOADS:
                return tokens.contains(token) ? upload(request) : refused(401, "Athlete", "access_token");
            case "GET " + UPLOADS + "/":
                if (!tokens.contains(token)) {
                    return refused(401, "Athlete", "access_token");
                }
                for (Upload upload : uploads) {
                    if (request.path.equals(UPLOADS + "/" + upload.id)) {
                        upload.checks++;
                        return StubHttp.Response.json(200, upload.json().toString());
                    }
                }
                return refused(404, "Upload", "id");
            default:
                return refused(404, "Resource", "path");
        }
    }

    private StubHttp.Response authorize(String clientId, String responseType, String redirectUri) throws Exception {
        if (!CLIENT_ID.equals(clientId)) {
            return refused(400, "Application", "client_id");
        }
        if (!"code".equals(responseType)) {
            return refused(400, "Application", "response_type");
        }
        if (redirectUri == null || redirectUri.isEmpty()) {
            return refused(400, "Application", "redirect_uri");
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.add(code);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
        StubHttp.Response response = new StubHttp.Response(302, "text/html", "<a href=\"" + location + "\">Authorized</a>");
        response.headers.put("Location", location);
        return response;
    }

    private StubHttp.Response upload(StubHttp.Request request) throws Exception {
        Map<String, String> parts = parts(request);
        if (!"gpx".equals(parts.get("data_type"))) {
            return refused(400, "Upload", "data_type");
        }
        if (parts.get("file") == null) {
            return refused(400, "Upload", "file");
        }
        Upload upload = new Upload(uploads.size() + 1, parts.get("name"), parts.get("activity_type"));
        try {
            readTrack(parts.get("file"), upload.track);
        } catch (Exception e) {
            upload.track.clear();
            upload.error = "Malformed GPX: " + e.getMessage();
        }
        uploads.add(upload);
        return StubHttp.Response.json(201, upload.json().toString());
    }

    /** The fields of a multipart/form-data body by name, as UTF-8 text. */
    private static Map<String, String> parts(StubHttp.Request request) {
        Map<String, String> parts = new HashMap<>();
        String type = String.valueOf(request.header("content-type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            return parts;
        }
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9).replace("\"", "")))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    /** Adds the points of a GPX track; throws on a file that is not one, or a point without a place or a time. */
    private static void readTrack(String gpx, List<double[]> track) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        Element root = builder.parse(new InputSource(new StringReader(gpx))).getDocumentElement();
        NodeList points = root.getElementsByTagName("trkpt");
        if (!root.getTagName().equals("gpx") || points.getLength() == 0) {
            throw new IllegalArgumentException("no GPX track points");
        }
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            double lat = Double.parseDouble(point.getAttribute("lat"));
            double lon = Double.parseDouble(point.getAttribute("lon"));
            NodeList ele = point.getElementsByTagName("ele");
            NodeList time = point.getElementsByTagName("time");
            if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180) || time.getLength() == 0) {
                throw new IllegalArgumentException("track point " + (i + 1) + " lacks a place or a time");
            }
            track.add(new double[]{lat, lon, ele.getLength() == 0 ? Double.NaN : Double.parseDouble(ele.item(0).getTextContent().trim()),
                    Instant.parse(time.item(0).getTextContent().trim()).getEpochSecond()});
        }
    }

    /** Strava's error answer. */
    private static StubHttp.Response refused(int status, String resource, String field) throws Exception {
        String message = status == 401 ? "Authorization Error" : status == 404 ? "Record Not Found" : "Bad Request";
        JSONArray errors = new JSONArray().put(new JSONObject().put("resource", resource).put("field", field).put("code", "invalid"));
        return StubHttp.Response.json(status, new JSONObject().put("message", message).put("errors", errors).toString());
    }
}
