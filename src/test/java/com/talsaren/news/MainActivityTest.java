package com.talsaren.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startSite() throws Exception {
        // The launch sends telemetry to the stand-in site.
        Site.start();
    }

    static WebView screen(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The one notification posted since the last call; it is cleared for the next. */
    static Notification takeNotification(Context context) {
        final NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        final Notification notification = shadowOf(nm).getAllNotifications().get(0);
        nm.cancelAll();
        return notification;
    }

    @Test
    public void builtAppKnowsItsPartsAndPostsTheTestNotification() throws Exception {
        assertNotNull(context.getPackageManager().getActivityInfo(new ComponentName(context, MainActivity.class), 0));
        assertEquals(Manifest.permission.BIND_JOB_SERVICE,
            context.getPackageManager().getServiceInfo(new ComponentName(context, UrgentJobService.class), 0).permission);

        UrgentJobService.showTestNotification(context);
        final Notification notification = takeNotification(context);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertNotNull(context.getDrawable(R.drawable.ic_launcher));
        final NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId());
        assertEquals("bt_urgent_v2_app", channel.getId());
        assertEquals(Uri.parse("android.resource://com.talsaren.news/" + 0x7f090001), channel.getSound());
        assertTrue(context.getResources().openRawResource(R.raw.beirut_general_alert).read() >= 0);
    }

    @Test
    public void launchShowsTheSiteStoresDefaultsAndSchedulesTheCheck() throws Exception {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("https://news.example/", shadowOf(screen(activity)).getLastLoadedUrl());
        assertTrue(screen(activity).getSettings().getJavaScriptEnabled());
        assertEquals("strong", UrgentJobService.homeFrontAlertLevel(context));
        final JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(1877001);
        assertEquals(15L * 60L * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tappedNotificationShowsItsLinkWhetherTheAppIsClosedOrOpen() {
        UrgentJobService.showTestHomeFrontAlert(context);
        final Intent tap = shadowOf(takeNotification(context).contentIntent).getSavedIntent();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("https://news.example/category/the-lebanese-home-front/", shadowOf(screen(controller.get())).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/?p=7")));
        assertEquals("https://news.example/?p=7", shadowOf(screen(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void pageScriptReachesTheSettingsThroughTheBridge() {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(screen(activity)).getJavascriptInterface("TalsaRenAndroid");

        bridge.setCategoryEnabled(12, true);
        bridge.setHomeFrontAlertLevel("light");

        assertTrue(UrgentJobService.categoryEnabled(context, 12));
        assertEquals("{\"12\":true}", bridge.enabledCategoriesJson());
        assertEquals("light", UrgentJobService.homeFrontAlertLevel(context));
    }

    @Test
    public void pickedSoundBecomesTheCustomSound() {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity.Bridge) shadowOf(screen(activity)).getJavascriptInterface("TalsaRenAndroid")).pickCustomSound();

        final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        final Uri picked = Uri.parse("content://media/internal/audio/media/9");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));

        assertEquals("custom", UrgentJobService.soundMode(context));
        UrgentJobService.showTestNotification(context);
        final Notification notification = takeNotification(context);
        assertEquals(picked, context.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()).getSound());
    }
}
