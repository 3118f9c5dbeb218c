package com.talsaren.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host for the run command (run.sh), not a test: surefire leaves it out. It launches MainActivity as
 * a device would, runs the jobs that the app leaves pending, and prints the screen and each notification posted;
 * each line read from standard input runs the pending jobs again, until the input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("screen: " + shadowOf(MainActivityTest.screen(activity)).getLastLoadedUrl());
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int round = 0;
        do {
            Device.runPendingJobs(activity);
            System.out.println("round " + ++round + ", jobs pending: " + activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());
            for (StatusBarNotification shown : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                print(shown.getNotification());
            }
            System.out.println("Enter runs the pending jobs again; end of input (Ctrl-D) stops.");
        } while (input.readLine() != null);
    }

    private void print(Notification notification) {
        if (!printed.add(notification)) return;
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("  notification [" + notification.getChannelId() + "] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
            + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("    tap opens " + tap.getDataString() + (tap.getComponent() != null ? " in " + tap.getComponent().getShortClassName() : ""));
    }
}
