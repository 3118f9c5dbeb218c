package com.talsaren.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

    private NotificationChannel channelOfNotification() {
        return context.getSystemService(NotificationManager.class).getNotificationChannel(MainActivityTest.takeNotification(context).getChannelId());
    }

    @Test
    public void switchOnResetsTheBaselineAndChecksAtOnceSwitchOffDoesNot() {
        context.getSharedPreferences("beirut_time_prefs", Context.MODE_PRIVATE).edit().putLong("last_site_notification_id", 40L).apply();

        UrgentJobService.setSiteNotificationsEnabled(context, true);
        assertEquals(0L, context.getSharedPreferences("beirut_time_prefs", Context.MODE_PRIVATE).getLong("last_site_notification_id", -1L));
        assertNotNull(scheduler.getPendingJob(1877002));

        UrgentJobService.cancel(context);
        UrgentJobService.setSiteNotificationsEnabled(context, false);
        assertNotNull(scheduler.getPendingJob(1877001));
        assertNull(scheduler.getPendingJob(1877002));
    }

    @Test
    public void unknownSoundModeAndLevelFallBack() {
        UrgentJobService.setSoundMode(context, "silent");
        UrgentJobService.setHomeFrontAlertLevel(context, "light");
        UrgentJobService.setSoundMode(context, "loud");
        UrgentJobService.setHomeFrontAlertLevel(context, "extreme");
        assertEquals("app", UrgentJobService.soundMode(context));
        assertEquals("medium", UrgentJobService.homeFrontAlertLevel(context));
    }

    @Test
    public void soundModeDecidesTheNewsChannelAndItsSound() {
        UrgentJobService.setSoundMode(context, "system");
        UrgentJobService.showTestNotification(context);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channelOfNotification().getSound());

        UrgentJobService.setSoundMode(context, "silent");
        UrgentJobService.showTestNotification(context);
        final NotificationChannel channel = channelOfNotification();
        assertEquals("bt_urgent_v2_silent", channel.getId());
        assertNull(channel.getSound());
    }

    @Test
    public void alertLevelCapsTheHomeFrontChannelAndItsSound() {
        // The test alert's title asks for evacuation: strong, unless the level lowers it.
        UrgentJobService.setHomeFrontAlertLevel(context, "strong");
        UrgentJobService.showTestHomeFrontAlert(context);
        NotificationChannel channel = channelOfNotification();
        assertEquals("bt_homefront_alert_v3_strong", channel.getId());
        assertEquals(Uri.parse("android.resource://com.talsaren.news/" + 0x7f090005), channel.getSound());

        UrgentJobService.setHomeFrontAlertLevel(context, "medium");
        UrgentJobService.showTestHomeFrontAlert(context);
        assertEquals("bt_homefront_alert_v3_medium", channelOfNotification().getId());

        UrgentJobService.setHomeFrontAlertLevel(context, "silent");
        UrgentJobService.showTestHomeFrontAlert(context);
        channel = channelOfNotification();
        assertEquals("bt_homefront_alert_v3_silent", channel.getId());
        assertNull(channel.getSound());
    }
}
