package com.talsaren.news;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("bt_app_telemetry", Context.MODE_PRIVATE);

    @Before
    public void startSite() throws Exception {
        Site.start();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The events that the site received from this device, in order. */
    private List<String> eventsOf(String deviceId) throws Exception {
        final List<String> events = new ArrayList<>();
        final JSONArray received = Site.telemetry();
        for (int i = 0; i < received.length(); i++) {
            final JSONObject payload = received.getJSONObject(i);
            if (deviceId.equals(payload.getString("device_id"))) events.add(payload.getString("event"));
        }
        return events;
    }

    @Test
    public void installIsSentOnceThenPingsFromTheSameDevice() throws Exception {
        AppTelemetry.track(context);
        await(() -> prefs.getLong("last_ping_ms", 0L) != 0L);
        final String deviceId = prefs.getString("device_uuid", null);

        // Five minutes on, the next launch pings again.
        prefs.edit().putLong("last_ping_ms", System.currentTimeMillis() - 5L * 60L * 1000L).apply();
        final long rewound = prefs.getLong("last_ping_ms", 0L);
        AppTelemetry.track(context);
        await(() -> prefs.getLong("last_ping_ms", 0L) != rewound);

        assertEquals(deviceId, prefs.getString("device_uuid", null));
        assertEquals(List.of("install", "ping", "ping"), eventsOf(deviceId));
        final JSONArray received = Site.telemetry();
        final JSONObject last = received.getJSONObject(received.length() - 1);
        assertEquals("com.talsaren.news", last.getString("app_id"));
        assertEquals("direct_apk", last.getString("source"));
        assertEquals("1.0.9", last.getString("version_name"));
        assertEquals(22, last.getInt("version_code"));
    }

    @Test
    public void sendsThatFailedAreMadeOnTheNextCall() throws Exception {
        Site.stop();
        // In the site's place, a server that hangs up on every connection: install and ping both fail.
        try (ServerSocket down = new ServerSocket(443)) {
            AppTelemetry.track(context);
            // Hangs up until a second passes with no connection after the two sends.
            down.setSoTimeout(20000);
            for (int accepted = 1; ; accepted++) {
                try (Socket ignored = down.accept()) {
                    if (accepted >= 2) down.setSoTimeout(1000);
                } catch (SocketTimeoutException quiet) {
                    break;
                }
            }
        } finally {
            Site.start();
        }
        await(() -> prefs.getString("device_uuid", null) != null);
        final String deviceId = prefs.getString("device_uuid", null);
        assertEquals(0L, prefs.getLong("last_ping_ms", 0L));

        AppTelemetry.track(context);
        await(() -> prefs.getLong("last_ping_ms", 0L) != 0L);
        assertEquals(List.of("install", "ping"), eventsOf(deviceId));
    }

    @Test
    public void repeatedLaunchesLeaveOneWorkerThread() throws Exception {
        // Records the thread of each track call as it opens the telemetry preferences.
        final List<Thread> workers = Collections.synchronizedList(new ArrayList<>());
        final Context recording = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                if ("bt_app_telemetry".equals(name)) workers.add(Thread.currentThread());
                return super.getSharedPreferences(name, mode);
            }
        };
        for (int i = 0; i < 3; i++) AppTelemetry.track(recording);
        await(() -> workers.size() == 3 && prefs.getLong("last_ping_ms", 0L) != 0L);

        // Each call handed to a new executor would leave its own idle thread behind.
        assertEquals(1, new HashSet<>(workers).size());
    }
}
