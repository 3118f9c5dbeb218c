/*
 * Records app launches in the background by keeping a random per-install identifier in private
 * preferences, reporting the install channel to Firebase Analytics, and posting JSON events to a
 * fixed HTTPS endpoint. track queues all work on one worker thread, which reads and updates the
 * shared preferences, then calls detectInstallSource and sendPayload in turn. An "install" event
 * is posted on each call until one post succeeds, and a "ping" event at most once per five-minute
 * window. Each preference flag is written only after a 2xx reply.
 */
package com.talsaren.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppTelemetry {
    private static final String PREF_NAME = "bt_app_telemetry";
    private static final String KEY_DEVICE_ID = "device_uuid";
    private static final String KEY_INSTALLED = "installed_tracked_v2";
    private static final String KEY_LAST_PING = "last_ping_ms";
    /**
     * 5 × 60 × 1000 = 300000 ms between pings.
     */
    private static final long PING_INTERVAL_MS = 5L * 60L * 1000L;

    private static final String ENDPOINT = "https://news-app.example/wp-json/tv/v1/telemetry";

    // One worker for every call, so repeated launches queue on it instead of each leaving a thread.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private AppTelemetry() {
    }

    /**
     * Returns at once; a null context is ignored and all other work runs later on the worker.
     */
    public static void track(Context ctx) {
        if (ctx == null) return;

        // The queued task keeps the application context rather than the caller's, so it holds no
        // reference to a short-lived component.
        final Context app = ctx.getApplicationContext();

        EXECUTOR.execute(() -> {
            try {
                SharedPreferences prefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

                String deviceId = prefs.getString(KEY_DEVICE_ID, null);
                // Created only when absent or empty, so later calls reuse the stored identifier.
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
                }

                String source = detectInstallSource(app);

                // Has its own catch so a Firebase failure does not stop the network posts below.
                try {
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
                    analytics.setUserProperty("distribution_source", source);

                    Bundle opened = new Bundle();
                    opened.putString("distribution_source", source);
                    opened.putString("app_version", BuildConfig.VERSION_NAME);
                    analytics.logEvent("tv_app_launch", opened);
                } catch (Throwable ignored) {
                }

                // The flag is set only after a successful post, so a failed install post is
                // retried on the next track call.
                if (!prefs.getBoolean(KEY_INSTALLED, false)) {
                    if (sendPayload(app, deviceId, "install", source)) {
                        prefs.edit().putBoolean(KEY_INSTALLED, true).apply();
                    }
                }

                long now = System.currentTimeMillis();
                long last = prefs.getLong(KEY_LAST_PING, 0L);
                // On first run last is 0, so the difference passes 300000 and a ping is sent. With
                // last = 1000000 and now = 1200000, the difference of 200000 skips it. A clock set
                // backwards gives a negative difference and skips the ping.
                if (now - last >= PING_INTERVAL_MS) {
                    if (sendPayload(app, deviceId, "ping", source)) {
                        prefs.edit().putLong(KEY_LAST_PING, now).apply();
                    }
                }
            } catch (Throwable ignored) {
            }
        });
    }

    private static String detectInstallSource(Context ctx) {
        try {
            String installer;

            // API 30 and up reads the installer through getInstallSourceInfo. Older releases use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = ctx.getPackageManager()
                        .getInstallSourceInfo(ctx.getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            }

            if ("com.android.vending".equals(installer)) {
                return "google_play";
            }
        } catch (Throwable ignored) {
        }

        // A null installer, any other installer or any exception all give "direct_apk".
        return "direct_apk";
    }

    private static boolean sendPayload(
            Context context,
            String deviceId,
            String event,
            String source
    ) {
        HttpURLConnection connection = null;

        try {
            JSONObject payload = new JSONObject();
            payload.put("app_id", context.getPackageName());
            payload.put("device_id", deviceId);
            payload.put("event", event);
            payload.put("source", source);
            payload.put("version_name", BuildConfig.VERSION_NAME);
            payload.put("version_code", BuildConfig.VERSION_CODE);

            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
            );
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(
                    "User-Agent",
                    "AppTelemetry/" + BuildConfig.VERSION_NAME + " (" + context.getPackageName() + ")"
            );

            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            // Uses the UTF-8 byte count, not the character count, so non-ASCII text still matches
            // the declared length.
            connection.setFixedLengthStreamingMode(body.length);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
                out.flush();
            }

            int code = connection.getResponseCode();

            // 3xx replies are read through the input stream but still count as failure below.
            InputStream stream =
                    code >= 200 && code < 400
                            ? connection.getInputStream()
                            : connection.getErrorStream();

            if (stream != null) {
                byte[] buffer = new byte[256];
                while (stream.read(buffer) != -1) {
                    // Drain the response body.
                }
                stream.close();
            }

            // Only 2xx counts as delivered.
            return code >= 200 && code < 300;
        } catch (Throwable ignored) {
            // Any error returns false, so the caller leaves its preference flags unset.
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including after errors.
                connection.disconnect();
            }
        }
    }
}
