package com.talsaren.news;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import newssite.NewsSite;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stand-in site for the tests: started once in this JVM, reached at the app's own host names. */
final class Site {
    private static NewsSite site;

    private Site() {
    }

    static synchronized void start() throws Exception {
        if (site != null) return;
        site = new NewsSite();
        site.start(System.getProperty("javax.net.ssl.trustStore"));
    }

    static synchronized void stop() {
        site.stop();
        site = null;
    }

    /** Adds a post as an editor would; returns its id and link. */
    static JSONObject post(String title, int... categories) throws Exception {
        final StringBuilder ids = new StringBuilder();
        for (int category : categories) ids.append(ids.length() == 0 ? "" : ",").append(category);
        return new JSONObject(send("/wp-json/wp/v2/posts", "title=" + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&categories=" + ids));
    }

    static void updatePage(String json) throws Exception {
        send("/wp-json/wp/v2/pages", "slug=news-app-update&content=" + URLEncoder.encode(json, StandardCharsets.UTF_8));
    }

    static JSONArray telemetry() throws Exception {
        return new JSONArray(send("/wp-json/tv/v1/telemetry", null));
    }

    private static String send(String path, String form) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL("https://news.example" + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }
}
