/*
 * Stand-in server for the services that the app reaches by fixed host and that can't be had
 * here: YouTube Data API v3 and YouTube Analytics v2 (www.googleapis.com,
 * youtubeanalytics.googleapis.com), Google OAuth (accounts.google.com), Twitter's OAuth and REST
 * API (api.twitter.com), and, over plain http on a loopback port, the user's own custom content
 * providers. It runs as its own process, serves HTTPS on 127.0.0.1:443 with a self-signed
 * certificate for those names, and computes every answer from its data file and the request.
 * The data file is read again whenever it changes on disk, and what the server is sent (issued
 * codes and tokens, posted statuses) is written back into it.
 *
 * Run: java -cp <test class path> standin.StandInServer [data.json] [server.p12]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String STORE_PASSWORD = "changeit";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dataFile;
    private JsonObject data;
    private long loadedModified = -1;
    private final GoogleService google = new GoogleService(this);
    private final TwitterService twitter = new TwitterService(this);
    private final CustomContentService custom = new CustomContentService(this);

    StandInServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json");
        Path keystore = Paths.get(args.length > 1 ? args[1] : "target/standin/server.p12");
        new StandInServer(data).start(keystore);
    }

    void start(Path keystore) throws Exception {
        JsonObject loaded = data();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        https.createContext("/", exchange -> serve(exchange, true));
        https.setExecutor(Executors.newFixedThreadPool(4));
        int port = loaded.getAsJsonObject("custom").get("port").getAsInt();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> serve(exchange, false));
        http.setExecutor(Executors.newFixedThreadPool(2));
        https.start();
        http.start();
        System.out.println("Stand-in server ready: https://127.0.0.1:443 and http://127.0.0.1:" + port);
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The data as the file holds it now: read again whenever the file changed on disk. */
    JsonObject data() throws IOException {
        long modified = Files.getLastModifiedTime(dataFile).toMillis();
        if (data == null || modified != loadedModified) {
            data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
            loadedModified = modified;
        }
        return data;
    }

    void save() throws IOException {
        Files.write(dataFile, GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
        loadedModified = Files.getLastModifiedTime(dataFile).toMillis();
    }

    /** The server's own records (codes, tokens) under "issued", by kind. */
    JsonObject issued(String kind) throws IOException {
        JsonObject issued = data().getAsJsonObject("issued");
        if (issued == null) {
            issued = new JsonObject();
            data.add("issued", issued);
        }
        if (!issued.has(kind)) {
            issued.add(kind, new JsonObject());
        }
        return issued.getAsJsonObject(kind);
    }

    static String newToken(String prefix) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private void serve(HttpExchange exchange, boolean secure) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                // This path works on any host and either port, and gives a 120 by 90 solid-colour
                // PNG coloured from the name's hash in place of a real picture.
                if (request.path.startsWith("/standin/images/")) {
                    response = image(request.path.substring("/standin/images/".length()));
                } else if (!secure) {
                    response = custom.handle(request);
                } else if (request.host.equals("api.twitter.com")) {
                    response = twitter.handle(request);
                } else {
                    response = google.handle(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A thrown exception becomes a 500 in Google's error shape, even for Twitter requests,
            // whose real errors come as an "errors" array.
            response = Response.json(500, error(500, String.valueOf(e)));
        }
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    /** A placeholder picture: one solid colour taken from the image's name. */
    private static Response image(String name) throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Response(200, "image/png", png.toByteArray());
    }

    static JsonObject findBy(JsonArray array, String key, String value) {
        if (array != null) {
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                if (object.has(key) && object.get(key).getAsString().equals(value)) {
                    return object;
                }
            }
        }
        return null;
    }

    /** One request: host, path, query and form parameters, headers. */
    static class Request {
        final String method;
        final String host;
        final String path;
        final String rawQuery;
        final String body;
        final Map<String, String> query;
        final Map<String, String> form;
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
            path = exchange.getRequestURI().getRawPath();
            rawQuery = exchange.getRequestURI().getRawQuery();
            query = parse(rawQuery);
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parse(body) : new LinkedHashMap<>();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        static Map<String, String> parse(String encoded) {
            Map<String, String> map = new LinkedHashMap<>();
            if (encoded != null && !encoded.isEmpty()) {
                for (String pair : encoded.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    map.put(decode(key), decode(value));
                }
            }
            return map;
        }

        static String decode(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                return value;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, JsonElement json) {
            return new Response(status, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String contentType, String text) {
            return new Response(status, contentType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
