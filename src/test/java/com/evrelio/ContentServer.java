package com.evrelio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves the sample content of stubs/content on a local port for tests, with the
 * http://localhost:8000/ base that the content names pointed at this server, and test-only
 * variants of it from src/test/resources/content.
 */
public class ContentServer extends Dispatcher {
    public static final String BASE = "http://localhost:8000/";
    public final MockWebServer server = new MockWebServer();
    private final File root = new File("stubs/content");
    private final File variants = new File("src/test/resources/content");

    public ContentServer() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    /** The address of a path in stubs/content on this server. */
    public String url(String path) {
        return server.url("/" + path).toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceAll("\\?.*", "");
        File file = new File(root, path);
        String[] parts = path.split("/", 3);
        if (!file.isFile() && parts.length == 3 && new File(variants, parts[1]).isDirectory()) {
            // A test-only variant /V/X: its own files in src/test/resources/content/V, the rest from stubs/content/X.
            File own = new File(variants, path);
            file = own.isFile() ? own : new File(root, parts[2]);
        }
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            byte[] body = Files.readAllBytes(file.toPath());
            if (!path.endsWith(".jpg") && !path.endsWith(".png") && !path.endsWith(".mp3")) {
                body = new String(body, StandardCharsets.UTF_8).replace(BASE, url("")).getBytes(StandardCharsets.UTF_8);
            }
            MockResponse response = new MockResponse().setHeader("Content-Length", body.length);
            return "HEAD".equals(request.getMethod()) ? response : response.setBody(new Buffer().write(body));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
