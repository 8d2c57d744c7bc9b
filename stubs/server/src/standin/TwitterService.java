/*
 * Part of the stand-in server (see StandInServer): Twitter's OAuth 1.0a sign-in and the REST
 * calls the app makes (verify_credentials, statuses/update), answered from the data file's
 * "twitter" consumers and users. Every request must carry a valid HMAC-SHA1 signature made with
 * a known consumer's secret and, past the request token, the token's secret.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Plays Twitter's OAuth 1.0a flow against the data file. request_token stores a token with its
 * secret and callback under issued twitterRequest. approve adds a verifier and user, then
 * redirects to the callback. access_token checks that verifier, drops the request token and stores
 * an access token under twitterAccess. Later calls check the signature with that token's secret,
 * then return the user or append a status, saving after each change.
 */
class TwitterService {
    private final StandInServer server;

    TwitterService(StandInServer server) {
        this.server = server;
    }

    Response handle(Request request) throws Exception {
        if (request.path.equals("/oauth/authenticate")) {
            return authenticatePage(request);
        }
        if (request.path.equals("/oauth/approve")) {
            return approve(request);
        }
        Map<String, String> oauth = oauthParameters(request.header("Authorization"));
        JsonObject consumer = StandInServer.findBy(twitter().getAsJsonArray("consumers"), "key", String.valueOf(oauth.get("oauth_consumer_key")));
        if (consumer == null) {
            return unauthorized();
        }
        // twitter4j sends oauth_callback and oauth_verifier as form parameters, the rest in the header.
        Map<String, String> given = new LinkedHashMap<>(request.form);
        given.putAll(oauth);
        String token = given.get("oauth_token");
        switch (request.path) {
            case "/oauth/request_token": {
                if (!signed(request, oauth, consumer, "")) {
                    return unauthorized();
                }
                String requestToken = StandInServer.newToken("rt");
                JsonObject grant = new JsonObject();
                grant.addProperty("secret", StandInServer.newToken(""));
                grant.addProperty("callback", given.get("oauth_callback"));
                grant.addProperty("consumer", consumer.get("key").getAsString());
                server.issued("twitterRequest").add(requestToken, grant);
                server.save();
                return form("oauth_token=" + requestToken + "&oauth_token_secret=" + grant.get("secret").getAsString()
                        + "&oauth_callback_confirmed=true");
            }
            case "/oauth/access_token": {
                JsonObject grant = token == null ? null : server.issued("twitterRequest").getAsJsonObject(token);
                if (grant == null || !signed(request, oauth, consumer, grant.get("secret").getAsString())
                        || !grant.has("verifier") || !grant.get("verifier").getAsString().equals(given.get("oauth_verifier"))) {
                    return unauthorized();
                }
                server.issued("twitterRequest").remove(token);
                JsonObject user = StandInServer.findBy(twitter().getAsJsonArray("users"), "id", grant.get("user").getAsString());
                String accessToken = user.get("id").getAsString() + "-" + StandInServer.newToken("");
                JsonObject access = new JsonObject();
                access.addProperty("secret", StandInServer.newToken(""));
                access.addProperty("user", user.get("id").getAsString());
                access.addProperty("consumer", consumer.get("key").getAsString());
                server.issued("twitterAccess").add(accessToken, access);
                server.save();
                return form("oauth_token=" + accessToken + "&oauth_token_secret=" + access.get("secret").getAsString()
                        + "&user_id=" + user.get("id").getAsString() + "&screen_name=" + user.get("screen_name").getAsString());
            }
            default:
                break;
        }
        JsonObject access = token == null ? null : server.issued("twitterAccess").getAsJsonObject(token);
        if (access == null || !signed(request, oauth, consumer, access.get("secret").getAsString())) {
            return unauthorized();
        }
        JsonObject user = StandInServer.findBy(twitter().getAsJsonArray("users"), "id", access.get("user").getAsString());
        if (user == null) {
            return unauthorized();
        }
        switch (request.path) {
            case "/1.1/account/verify_credentials.json":
                return Response.json(200, userJson(user));
            case "/1.1/statuses/update.json":
                return update(request, user);
            default:
                return Response.json(404, errors(34, "Sorry, that page does not exist."));
        }
    }

    private JsonObject twitter() throws IOException {
        return server.data().getAsJsonObject("twitter");
    }

    private static Response form(String body) {
        return Response.text(200, "application/x-www-form-urlencoded", body);
    }

    private static Response unauthorized() {
        return Response.json(401, errors(89, "Invalid or expired token."));
    }

    private static JsonObject errors(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body;
    }

    private Response authenticatePage(Request request) throws IOException {
        String token = request.query.get("oauth_token");
        if (token == null || !server.issued("twitterRequest").has(token)) {
            return Response.text(400, "text/html", "<html><body><p>This page is no longer valid.</p></body></html>");
        }
        // Any configured user can be picked with one click and no password, unlike Twitter's page,
        // which signs the user in first.
        StringBuilder page = new StringBuilder("<html><body><h1>Authorize the app to use your account?</h1><ul>");
        for (JsonElement element : twitter().getAsJsonArray("users")) {
            String name = element.getAsJsonObject().get("screen_name").getAsString();
            page.append("<li><a href=\"/oauth/approve?oauth_token=").append(token).append("&amp;screen_name=")
                    .append(name).append("\">Authorize as @").append(name).append("</a></li>");
        }
        return Response.text(200, "text/html", page.append("</ul></body></html>").toString());
    }

    /** The user approved: the request token gets a verifier and the browser goes to the app's callback. */
    private Response approve(Request request) throws IOException {
        String token = request.query.get("oauth_token");
        JsonObject grant = token == null ? null : server.issued("twitterRequest").getAsJsonObject(token);
        JsonObject user = StandInServer.findBy(twitter().getAsJsonArray("users"), "screen_name", String.valueOf(request.query.get("screen_name")));
        if (grant == null || user == null) {
            return Response.text(400, "text/html", "<html><body><p>This page is no longer valid.</p></body></html>");
        }
        String verifier = StandInServer.newToken("");
        grant.addProperty("verifier", verifier);
        grant.addProperty("user", user.get("id").getAsString());
        server.save();
        String callback = grant.get("callback").getAsString();
        Response redirect = Response.text(302, "text/html", "");
        redirect.headers.put("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
        return redirect;
    }

    private Response update(Request request, JsonObject user) throws IOException {
        String text = request.form.get("status");
        if (!"POST".equals(request.method) || text == null || text.isEmpty()) {
            return Response.json(400, errors(44, "status parameter is missing."));
        }
        // This counts plain code points, unlike Twitter, which weighs some characters double and
        // counts each link at a fixed length.
        if (text.codePointCount(0, text.length()) > 280) {
            return Response.json(403, errors(186, "Status is over 280 characters."));
        }
        JsonArray statuses = user.getAsJsonArray("statuses");
        if (statuses == null) {
            statuses = new JsonArray();
            user.add("statuses", statuses);
        }
        JsonObject status = new JsonObject();
        // The id is milliseconds times 1000 plus the user's status count, not a Twitter Snowflake
        // id.
        long id = System.currentTimeMillis() * 1000 + statuses.size();
        status.addProperty("id", id);
        status.addProperty("id_str", String.valueOf(id));
        status.addProperty("text", text);
        status.addProperty("created_at", twitterDate(new Date()));
        statuses.add(status);
        user.addProperty("statuses_count", user.get("statuses_count").getAsLong() + 1);
        server.save();
        JsonObject body = status.deepCopy();
        body.add("user", userJson(user));
        return Response.json(200, body);
    }

    private static String twitterDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        String id = user.get("id").getAsString();
        json.addProperty("id", Long.parseLong(id));
        json.addProperty("id_str", id);
        for (String key : new String[]{"name", "screen_name", "location", "description", "url"}) {
            json.addProperty(key, user.get(key).getAsString());
        }
        json.addProperty("profile_image_url", "https://api.twitter.com/standin/images/twitter-" + id + ".png");
        json.addProperty("profile_image_url_https", "https://api.twitter.com/standin/images/twitter-" + id + ".png");
        for (String key : new String[]{"followers_count", "friends_count", "statuses_count"}) {
            json.addProperty(key, user.get(key).getAsLong());
        }
        json.addProperty("protected", false);
        json.addProperty("verified", false);
        return json;
    }

    // ---- OAuth 1.0a signatures ----------------------------------------------------------------

    private static Map<String, String> oauthParameters(String authorization) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (authorization != null && authorization.startsWith("OAuth ")) {
            for (String part : authorization.substring("OAuth ".length()).split(",")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2) {
                    parameters.put(Request.decode(pair[0]), Request.decode(pair[1].replaceAll("^\"|\"$", "")));
                }
            }
        }
        return parameters;
    }

    /** Checks oauth_signature against the request, as RFC 5849 section 3.4 computes it. */
    private static boolean signed(Request request, Map<String, String> oauth, JsonObject consumer, String tokenSecret) throws Exception {
        List<String> pairs = new ArrayList<>();
        for (Map<String, String> source : List.of(request.query, request.form, oauth)) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                if (!entry.getKey().equals("oauth_signature") && !(source == oauth && entry.getKey().equals("realm"))) {
                    pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
                }
            }
        }
        pairs.sort(null);
        String base = request.method + "&" + encode("https://" + request.host + request.path) + "&" + encode(String.join("&", pairs));
        String key = encode(consumer.get("secret").getAsString()) + "&" + encode(tokenSecret);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        // Only the signature is compared; oauth_timestamp and oauth_nonce are never checked,
        // unlike Twitter, which rejects a timestamp far from its clock.
        return expected.equals(oauth.get("oauth_signature"));
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
