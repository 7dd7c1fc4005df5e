/*
 * Stand-in for the app's own menu server (api.ebikes.example): answers GET /api/menu_sections
 * and /api/menu_entries in the server's JSON shape, built from the data file stubs/server/menu.json
 * (sections and entries with their visibility, modified time and names per language).
 * setBroken(true) makes it answer text that is not JSON.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

public final class MenuServer implements StubHttp.Handler {

    public static final String HOST = "api.ebikes.example";
    private static final String DATE = "2016-01-01 00:00:00";

    private static final MenuServer instance = new MenuServer();
    private volatile boolean broken;

    private MenuServer() {
    }

    /** Starts the stand-in servers with this one among them. */
    public static MenuServer start() throws Exception {
        StubHttp.route(HOST, "/api/", instance);
        StubHttp.start();
        return instance;
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    @Override
    public StubHttp.Response handle(StubHttp.Request request) throws Exception {
        if (broken) {
            return new StubHttp.Response(200, "application/json", "<html>Service unavailable</html>");
        }
        JSONObject menu = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/menu.json")), StandardCharsets.UTF_8));
        switch (request.path) {
            case "/api/menu_sections":
                return StubHttp.Response.json(200, data(menu.getJSONArray("sections"), false).toString());
            case "/api/menu_entries":
                return StubHttp.Response.json(200, data(menu.getJSONArray("entries"), true).toString());
            default:
                return StubHttp.Response.json(404, "{\"message\":\"Not Found\"}");
        }
    }

    private static JSONObject data(JSONArray items, boolean entries) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            JSONObject row = new JSONObject()
                    .put("id", id)
                    .put("order", item.getString("order"))
                    .put("visible", item.getBoolean("visible"))
                    .put("created", DATE)
                    .put("modified", item.getString("modified"))
                    .put("deleted", JSONObject.NULL);
            if (entries) {
                row.put("controller_type", item.getString("controller_type"))
                        .put("menu_section_id", item.getString("section"));
            }
            JSONArray translations = new JSONArray();
            JSONObject names = item.getJSONObject("name");
            for (Iterator<String> locales = names.keys(); locales.hasNext(); ) {
                String locale = locales.next();
                JSONObject translation = new JSONObject()
                        .put("id", id + "-" + locale)
                        .put(entries ? "menu_entry_id" : "menu_section_id", id)
                        .put("locale", locale)
                        .put("name", names.getString(locale))
                        .put("deleted", JSONObject.NULL);
                if (entries) {
                    translation.put("url", "");
                }
                translations.put(translation);
            }
            data.put(new JSONObject()
                    .put(entries ? "MenuEntry" : "MenuSection", row)
                    .put(entries ? "MenuEntryTranslation" : "MenuSectionTranslation", translations));
        }
        return new JSONObject().put("data", data);
    }
}
