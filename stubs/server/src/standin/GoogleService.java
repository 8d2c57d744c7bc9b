/*
 * Part of the stand-in server (see StandInServer): Google OAuth on accounts.google.com, the
 * YouTube Data API v3 on www.googleapis.com and YouTube Analytics v2 on
 * youtubeanalytics.googleapis.com, answered from the data file's "google" users.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

class GoogleService {
    /** The sign-in stand-in (stubs/src, GoogleAuthUtil) hands out this prefix and the account name. */
    private static final String DEVICE_TOKEN_PREFIX = "gms.";
    private static final int PAGE_SIZE = 5;
    private static final long TOKEN_LIFE_SECONDS = 3600;

    private final StandInServer server;

    GoogleService(StandInServer server) {
        this.server = server;
    }

    Response handle(Request request) throws IOException {
        if (request.host.equals("accounts.google.com")) {
            return oauth(request);
        }
        JsonObject user = user(request);
        if (user == null) {
            return Response.json(401, StandInServer.error(401, "Invalid Credentials"));
        }
        switch (request.path) {
            case "/youtube/v3/channels":
                return channels(request, user);
            case "/youtube/v3/playlistItems":
                return playlistItems(request, user);
            case "/youtube/v3/videos":
                return videos(request, user);
            case "/v2/reports":
                return reports(request, user);
            default:
                return Response.json(404, StandInServer.error(404, "Not Found"));
        }
    }

    private JsonArray users() throws IOException {
        return server.data().getAsJsonObject("google").getAsJsonArray("users");
    }

    private JsonObject client(String id, String secret) throws IOException {
        JsonObject client = StandInServer.findBy(server.data().getAsJsonObject("google").getAsJsonArray("clients"), "id", id == null ? "" : id);
        return client != null && (secret == null || secret.equals(client.get("secret").getAsString())) ? client : null;
    }

    /** The user a request's token belongs to: the Authorization header first, then oauth_token, then access_token. */
    private JsonObject user(Request request) throws IOException {
        String token = request.header("Authorization");
        if (token != null && token.startsWith("Bearer ")) {
            token = token.substring("Bearer ".length());
        } else {
            token = request.query.containsKey("oauth_token") ? request.query.get("oauth_token") : request.query.get("access_token");
        }
        if (token == null) {
            return null;
        }
        String email;
        // Google verifies and expires every access token. This server instead takes any token made
        // of "gms." and an email as belonging to that user, with no issued record and no expiry
        // check.
        if (token.startsWith(DEVICE_TOKEN_PREFIX)) {
            email = token.substring(DEVICE_TOKEN_PREFIX.length());
        } else {
            JsonObject access = server.issued("googleAccess").getAsJsonObject(token);
            if (access == null || access.get("expires").getAsLong() < System.currentTimeMillis()) {
                return null;
            }
            email = access.get("email").getAsString();
        }
        return StandInServer.findBy(users(), "email", email);
    }

    // ---- OAuth ------------------------------------------------------------------------------

    private Response oauth(Request request) throws IOException {
        switch (request.path) {
            case "/o/oauth2/auth":
                return consentPage(request);
            case "/o/oauth2/approve":
                return approve(request);
            case "/o/oauth2/token":
                return token(request);
            default:
                return Response.text(404, "text/plain", "Not Found");
        }
    }

    /**
     * Only client_id is checked here. Google's authorization endpoint also requires response_type,
     * redirect_uri and scope, which this page ignores.
     */
    private Response consentPage(Request request) throws IOException {
        String clientId = request.query.get("client_id");
        if (client(clientId, null) == null) {
            return Response.text(400, "text/html", "<html><body><p>Error: invalid_client</p></body></html>");
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Choose an account</h1><ul>");
        for (JsonElement user : users()) {
            String email = user.getAsJsonObject().get("email").getAsString();
            page.append("<li><a href=\"/o/oauth2/approve?client_id=").append(clientId)
                    .append("&amp;email=").append(email).append("\">Allow as ").append(email).append("</a></li>");
        }
        return Response.text(200, "text/html", page.append("</ul></body></html>").toString());
    }

    private Response approve(Request request) throws IOException {
        String email = request.query.get("email");
        if (client(request.query.get("client_id"), null) == null || email == null || StandInServer.findBy(users(), "email", email) == null) {
            return Response.text(400, "text/html", "<html><body><p>Error: access_denied</p></body></html>");
        }
        // Codes issued here do not expire and stay valid until they are exchanged, whereas
        // Google's authorization codes are short-lived.
        String code = StandInServer.newToken("4/");
        JsonObject grant = new JsonObject();
        grant.addProperty("email", email);
        grant.addProperty("client", request.query.get("client_id"));
        server.issued("googleCodes").add(code, grant);
        server.save();
        return Response.text(200, "text/html",
                "<html><body><p>Copy this code, switch to your application and paste it there:</p><code id=\"code\">" + code + "</code></body></html>");
    }

    private Response token(Request request) throws IOException {
        String clientId = request.form.get("client_id");
        if (!"POST".equals(request.method) || client(clientId, request.form.get("client_secret")) == null) {
            return Response.json(401, oauthError("invalid_client"));
        }
        JsonObject grant;
        String refreshToken;
        // redirect_uri is not compared on code exchange, unlike Google's token endpoint.
        if ("authorization_code".equals(request.form.get("grant_type"))) {
            String code = request.form.get("code");
            grant = code == null ? null : server.issued("googleCodes").getAsJsonObject(code);
            if (grant == null || !clientId.equals(grant.get("client").getAsString())) {
                return Response.json(400, oauthError("invalid_grant"));
            }
            server.issued("googleCodes").remove(code);
            refreshToken = StandInServer.newToken("1//");
            server.issued("googleRefresh").add(refreshToken, grant);
        } else if ("refresh_token".equals(request.form.get("grant_type"))) {
            refreshToken = request.form.get("refresh_token");
            grant = refreshToken == null ? null : server.issued("googleRefresh").getAsJsonObject(refreshToken);
            if (grant == null || !clientId.equals(grant.get("client").getAsString())) {
                return Response.json(400, oauthError("invalid_grant"));
            }
            refreshToken = null;
        } else {
            return Response.json(400, oauthError("unsupported_grant_type"));
        }
        String accessToken = StandInServer.newToken("ya29.");
        JsonObject access = new JsonObject();
        access.addProperty("email", grant.get("email").getAsString());
        access.addProperty("expires", System.currentTimeMillis() + TOKEN_LIFE_SECONDS * 1000);
        server.issued("googleAccess").add(accessToken, access);
        server.save();

        JsonObject body = new JsonObject();
        body.addProperty("access_token", accessToken);
        body.addProperty("expires_in", TOKEN_LIFE_SECONDS);
        body.addProperty("token_type", "Bearer");
        if (refreshToken != null) {
            body.addProperty("refresh_token", refreshToken);
        }
        return Response.json(200, body);
    }

    private static JsonObject oauthError(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return body;
    }

    // ---- YouTube Data API -------------------------------------------------------------------

    private static JsonArray channelsOf(JsonObject user) {
        return user.getAsJsonArray("channels");
    }

    private static String uploadsOf(JsonObject channel) {
        String id = channel.get("id").getAsString();
        return "UU" + (id.startsWith("UC") ? id.substring(2) : id);
    }

    private static String imageUrl(String name) {
        return "https://www.googleapis.com/standin/images/" + name + ".png";
    }

    /**
     * The part parameter is ignored, so every channel gets snippet, contentDetails, statistics and
     * status. The YouTube Data API returns only the parts requested, and besides mine it also
     * accepts id or forUsername.
     */
    private Response channels(Request request, JsonObject user) {
        if (!"true".equals(request.query.get("mine"))) {
            return Response.json(400, StandInServer.error(400, "Only mine=true is served"));
        }
        JsonArray items = new JsonArray();
        for (JsonElement element : channelsOf(user)) {
            JsonObject channel = element.getAsJsonObject();
            JsonArray videos = channel.getAsJsonArray("videos");
            long views = 0;
            for (JsonElement video : videos) {
                views += video.getAsJsonObject().get("viewCount").getAsLong();
            }
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#channel");
            item.addProperty("id", channel.get("id").getAsString());
            JsonObject snippet = new JsonObject();
            snippet.addProperty("title", channel.get("title").getAsString());
            snippet.addProperty("description", channel.get("description").getAsString());
            snippet.add("thumbnails", thumbnails(channel.get("id").getAsString()));
            item.add("snippet", snippet);
            JsonObject playlists = new JsonObject();
            playlists.addProperty("uploads", uploadsOf(channel));
            JsonObject details = new JsonObject();
            details.add("relatedPlaylists", playlists);
            item.add("contentDetails", details);
            JsonObject statistics = new JsonObject();
            statistics.addProperty("viewCount", String.valueOf(views));
            statistics.addProperty("subscriberCount", String.valueOf(channel.get("subscriberCount").getAsLong()));
            statistics.addProperty("hiddenSubscriberCount", false);
            statistics.addProperty("videoCount", String.valueOf(videos.size()));
            item.add("statistics", statistics);
            JsonObject status = new JsonObject();
            status.addProperty("isLinked", channel.get("isLinked").getAsBoolean());
            item.add("status", status);
            items.add(item);
        }
        return Response.json(200, list("youtube#channelListResponse", items, null));
    }

    /**
     * Only a default 120x90 thumbnail is listed, while YouTube also gives medium and high sizes.
     */
    private static JsonObject thumbnails(String name) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", imageUrl(name));
        thumbnail.addProperty("width", 120);
        thumbnail.addProperty("height", 90);
        JsonObject thumbnails = new JsonObject();
        thumbnails.add("default", thumbnail);
        return thumbnails;
    }

    private static JsonObject list(String kind, JsonArray items, String nextPageToken) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", kind);
        if (nextPageToken != null) {
            body.addProperty("nextPageToken", nextPageToken);
        }
        // pageInfo carries only resultsPerPage, while the real API also reports totalResults.
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("resultsPerPage", items.size());
        body.add("pageInfo", pageInfo);
        body.add("items", items);
        return body;
    }

    /** The uploads playlist of one of the user's channels, newest first, PAGE_SIZE items a page. */
    private Response playlistItems(Request request, JsonObject user) {
        String playlistId = request.query.get("playlistId");
        JsonObject channel = null;
        for (JsonElement element : channelsOf(user)) {
            if (uploadsOf(element.getAsJsonObject()).equals(playlistId)) {
                channel = element.getAsJsonObject();
            }
        }
        if (channel == null) {
            return Response.json(404, StandInServer.error(404, "playlistNotFound"));
        }
        List<JsonObject> videos = new ArrayList<>();
        for (JsonElement video : channel.getAsJsonArray("videos")) {
            videos.add(video.getAsJsonObject());
        }
        videos.sort((a, b) -> b.get("publishedAt").getAsString().compareTo(a.get("publishedAt").getAsString()));
        String pageToken = request.query.get("pageToken");
        int start;
        try {
            // maxResults is ignored and pages hold a fixed five items. The token is "P" plus the
            // start index, so "P5" gives items 5 to 9, whereas real page tokens are opaque strings
            // and maxResults may reach 50.
            start = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken.substring(1));
        } catch (NumberFormatException e) {
            return Response.json(400, StandInServer.error(400, "invalidPageToken"));
        }
        int end = Math.min(videos.size(), start + PAGE_SIZE);
        JsonArray items = new JsonArray();
        for (JsonObject video : videos.subList(Math.min(start, end), end)) {
            JsonObject details = new JsonObject();
            details.addProperty("videoId", video.get("id").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#playlistItem");
            item.add("contentDetails", details);
            items.add(item);
        }
        return Response.json(200, list("youtube#playlistItemListResponse", items, end < videos.size() ? "P" + end : null));
    }

    private Response videos(Request request, JsonObject user) {
        String ids = request.query.get("id");
        JsonArray items = new JsonArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            for (JsonElement element : channelsOf(user)) {
                JsonObject channel = element.getAsJsonObject();
                JsonObject video = StandInServer.findBy(channel.getAsJsonArray("videos"), "id", id.trim());
                // A deleted video stays in its uploads playlist but is no longer served.
                if (video != null && !(video.has("deleted") && video.get("deleted").getAsBoolean())) {
                    items.add(videoResource(channel, video));
                }
            }
        }
        return Response.json(200, list("youtube#videoListResponse", items, null));
    }

    private static JsonObject videoResource(JsonObject channel, JsonObject video) {
        String id = video.get("id").getAsString();
        JsonObject item = new JsonObject();
        item.addProperty("kind", "youtube#video");
        item.addProperty("id", id);
        JsonObject snippet = new JsonObject();
        snippet.addProperty("channelId", channel.get("id").getAsString());
        snippet.addProperty("publishedAt", video.get("publishedAt").getAsString());
        snippet.addProperty("title", video.get("title").getAsString());
        snippet.addProperty("description", video.get("description").getAsString());
        snippet.add("thumbnails", thumbnails(id));
        item.add("snippet", snippet);
        JsonObject statistics = new JsonObject();
        // A count the video lacks is left out, as for a video with comments off.
        for (String count : new String[]{"viewCount", "likeCount", "dislikeCount", "favoriteCount", "commentCount"}) {
            if (video.has(count)) {
                statistics.addProperty(count, String.valueOf(video.get(count).getAsLong()));
            }
        }
        item.add("statistics", statistics);
        JsonObject status = new JsonObject();
        status.addProperty("privacyStatus", video.get("privacyStatus").getAsString());
        item.add("status", status);
        return item;
    }

    // ---- YouTube Analytics ------------------------------------------------------------------

    /** Views per video of one of the user's channels, summed over the days from startDate to endDate. */
    private Response reports(Request request, JsonObject user) {
        // dimensions and sort are not read: rows always give one per video, ordered by views
        // descending. Only views is accepted as metrics, and any bad or missing parameter gets
        // 403.
        String ids = request.query.get("ids");
        JsonObject channel = ids == null || !ids.startsWith("channel==") ? null
                : StandInServer.findBy(channelsOf(user), "id", ids.substring("channel==".length()));
        String start = request.query.get("startDate");
        String end = request.query.get("endDate");
        if (channel == null || start == null || end == null || !"views".equals(request.query.get("metrics"))) {
            return Response.json(403, StandInServer.error(403, "Forbidden"));
        }
        List<JsonArray> rows = new ArrayList<>();
        for (JsonElement element : channel.getAsJsonArray("videos")) {
            JsonObject video = element.getAsJsonObject();
            long views = 0;
            if (video.has("dailyViews")) {
                for (Map.Entry<String, JsonElement> day : video.getAsJsonObject("dailyViews").entrySet()) {
                    if (day.getKey().compareTo(start) >= 0 && day.getKey().compareTo(end) <= 0) {
                        views += day.getValue().getAsLong();
                    }
                }
            }
            if (views > 0) {
                JsonArray row = new JsonArray();
                row.add(video.get("id").getAsString());
                row.add(new JsonPrimitive(views));
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(b.get(1).getAsLong(), a.get(1).getAsLong()));
        int max = request.query.containsKey("maxResults") ? Integer.parseInt(request.query.get("maxResults")) : rows.size();
        JsonArray table = new JsonArray();
        rows.stream().limit(max).forEach(table::add);
        JsonObject body = new JsonObject();
        body.addProperty("kind", "youtubeAnalytics#resultTable");
        JsonArray headers = new JsonArray();
        headers.add(column("video", "DIMENSION", "STRING"));
        headers.add(column("views", "METRIC", "INTEGER"));
        body.add("columnHeaders", headers);
        body.add("rows", table);
        return Response.json(200, body);
    }

    private static JsonObject column(String name, String columnType, String dataType) {
        JsonObject column = new JsonObject();
        column.addProperty("name", name);
        column.addProperty("columnType", columnType);
        column.addProperty("dataType", dataType);
        return column;
    }
}
