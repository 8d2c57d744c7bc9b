/*
 * Part of the stand-in server (see StandInServer): the user's own custom content providers,
 * over plain http on the loopback port the data file's "custom" section names. A provider at
 * path P answers P/profile.json, P/contents.json?field=id and P/contents/<id>.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

class CustomContentService {
    private final StandInServer server;

    CustomContentService(StandInServer server) {
        this.server = server;
    }

    Response handle(Request request) throws IOException {
        JsonObject custom = server.data().getAsJsonObject("custom");
        String[] parts = request.path.replaceFirst("^/", "").split("/");
        JsonObject provider = StandInServer.findBy(custom.getAsJsonArray("providers"), "path", parts[0]);
        if (provider == null || parts.length < 2) {
            return Response.json(404, StandInServer.error(404, "Not Found"));
        }
        String base = "http://127.0.0.1:" + custom.get("port").getAsInt() + "/standin/images/";
        JsonArray contents = provider.getAsJsonArray("contents");
        if (parts.length == 2 && parts[1].equals("profile.json")) {
            JsonObject profile = new JsonObject();
            for (String key : new String[]{"id", "title", "description"}) {
                profile.add(key, provider.get(key));
            }
            profile.addProperty("thumbnail", base + "custom-" + parts[0] + ".png");
            return Response.json(200, profile);
        }
        if (parts.length == 2 && parts[1].equals("contents.json")) {
            JsonArray ids = new JsonArray();
            for (JsonElement content : contents) {
                ids.add(content.getAsJsonObject().get("id").getAsString());
            }
            return Response.json(200, ids);
        }
        if (parts.length == 3 && parts[1].equals("contents") && parts[2].endsWith(".json")) {
            JsonObject content = StandInServer.findBy(contents, "id", parts[2].substring(0, parts[2].length() - ".json".length()));
            if (content != null) {
                JsonObject body = content.deepCopy();
                body.addProperty("thumbnail", base + "custom-" + parts[0] + "-" + content.get("id").getAsString() + ".png");
                return Response.json(200, body);
            }
        }
        return Response.json(404, StandInServer.error(404, "Not Found"));
    }
}
