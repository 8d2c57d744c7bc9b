package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in server (stubs/server) in a process of its own, on a copy of its data file
 * that a test may edit, as a person edits the real one; plays the browser where the app hands
 * the user to a web page.
 */
public final class StandIn implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Process process;
    public final Path data;
    private final boolean copy;

    private StandIn(Process process, Path data, boolean copy) {
        this.process = process;
        this.data = data;
        this.copy = copy;
    }

    /** On a copy of stubs/server/data.json, deleted when the server stops. */
    public static StandIn start() throws Exception {
        Path data = Files.createTempFile(Paths.get("target", "standin"), "data", ".json");
        Files.copy(Paths.get("stubs", "server", "data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return start(data, true);
    }

    public static StandIn start(Path data, boolean copy) throws Exception {
        Path target = Paths.get("target", "standin");
        String classpath = "target/test-classes" + java.io.File.pathSeparator
                + new String(Files.readAllBytes(target.resolve("classpath.txt")), StandardCharsets.UTF_8).trim();
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "standin.StandInServer", data.toString(), target.resolve("server.p12").toString())
                .redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println("[stand-in] " + line);
                    if (line.startsWith("Stand-in server ready")) {
                        ready.countDown();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        output.setDaemon(true);
        output.start();
        long end = System.currentTimeMillis() + 30000;
        while (!ready.await(100, TimeUnit.MILLISECONDS)) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                process.destroyForcibly();
                throw new IllegalStateException("The stand-in server did not start (is port 443 taken?)");
            }
        }
        return new StandIn(process, data, copy);
    }

    /** Changes the data file as a person would; the server reads it again on its next request. */
    public void edit(Consumer<JsonObject> change) throws IOException {
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(json);
        write(GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Puts the data file back as stubs/server holds it, for the next test. */
    public void reset() throws IOException {
        write(Files.readAllBytes(Paths.get("stubs", "server", "data.json")));
    }

    /** Writes the file with a modification time the server has not seen. */
    private void write(byte[] content) throws IOException {
        long before = Files.getLastModifiedTime(data).toMillis();
        Files.write(data, content);
        data.toFile().setLastModified(Math.max(before + 1000, System.currentTimeMillis()));
    }

    public JsonObject read() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The browser: fetches a page and follows the first link whose text holds the given words. */
    public static String followLink(String pageUrl, String linkText) throws IOException {
        String page = get(pageUrl);
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">[^<]*" + Pattern.quote(linkText)).matcher(page);
        assertTrue("no link '" + linkText + "' on " + pageUrl, link.find());
        URL base = new URL(pageUrl.replace(" ", "%20"));
        return new URL(base, link.group(1).replace("&amp;", "&")).toString();
    }

    /** The browser: a GET that does not follow redirects; gives the body, or the Location of a redirect. */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() / 100 == 3) {
            return connection.getHeaderField("Location");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            return body.toString();
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        if (copy) {
            Files.deleteIfExists(data);
        }
    }
}
