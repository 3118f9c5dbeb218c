package com.talsaren.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);

    @Before
    public void startSite() throws Exception {
        Site.start();
        // The site is never empty: a baseline run finds this one, and it must not be replayed.
        Site.post("خبر عاجل سابق", UrgentJobService.URGENT_CATEGORY_ID);
    }

    /** Runs the pending jobs as JobScheduler would; returns what they posted by notification id, and clears it. */
    private Map<Integer, Notification> runJobs() throws Exception {
        Device.runPendingJobs(context);
        final Map<Integer, Notification> posted = new TreeMap<>();
        for (StatusBarNotification shown : nm.getActiveNotifications()) posted.put(shown.getId(), shown.getNotification());
        nm.cancelAll();
        return posted;
    }

    private static int id(JSONObject post) throws Exception {
        return post.getInt("id");
    }

    @Test
    public void newsCheckRecordsTheNewestPostThenNotifiesNewUrgentPosts() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(runJobs().isEmpty());

        final JSONObject urgent = Site.post("عاجل: خبر جديد", UrgentJobService.URGENT_CATEGORY_ID, 5);
        Site.post("خبر عادي", 5);
        final Map<Integer, Notification> posted = runJobs();

        assertEquals(1, posted.size());
        final Notification notification = posted.get(id(urgent));
        assertEquals("عاجل: خبر جديد", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("bt_urgent_v2_app", notification.getChannelId());
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(urgent.getString("link"), tap.getDataString());
        assertTrue(runJobs().isEmpty());
    }

    @Test
    public void updateNoticeOnceForEachNewerVersion() throws Exception {
        UrgentJobService.schedule(context);
        Site.updatePage("{\"versionCode\":23,\"versionName\":\"1.1.0\",\"downloadUrl\":\"https://news.example/app-1.1.0.apk\"}");

        final Notification notice = runJobs().get(1877999);
        assertEquals("تحديث بتوقيت بيروت 1.1.0", notice.extras.getString(Notification.EXTRA_TITLE));
        final Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://news.example/app-1.1.0.apk", tap.getDataString());
        assertTrue(runJobs().isEmpty());

        // The installed version, 22, is never announced.
        Site.updatePage("{\"versionCode\":22,\"downloadUrl\":\"https://news.example/app.apk\"}");
        assertTrue(runJobs().isEmpty());
    }

    @Test
    public void switchesAndCategoriesDecideWhichPostsNotify() throws Exception {
        UrgentJobService.setUrgentNotificationsEnabled(context, false);
        UrgentJobService.setCategoryEnabled(context, 12, true);
        runJobs();

        final int inCategory = id(Site.post("خبر من الفئة 12", 12));
        Site.post("خبر من الفئة 13", 13);
        Site.post("عاجل", UrgentJobService.URGENT_CATEGORY_ID);
        final int homeFront = id(Site.post("خبر الجبهة الداخلية", UrgentJobService.HOME_FRONT_CATEGORY_ID));
        assertEquals(Set.of(inCategory, homeFront), runJobs().keySet());

        UrgentJobService.setSiteNotificationsEnabled(context, true);
        runJobs();
        final int any = id(Site.post("خبر من الفئة 13", 13));
        assertEquals(Set.of(any), runJobs().keySet());
    }

    @Test
    public void generalPostsCappedAtSixOldestFirstHomeFrontAlertsBySeverity() throws Exception {
        UrgentJobService.setHomeFrontAlertLevel(context, "strong");
        UrgentJobService.setSiteNotificationsEnabled(context, true);
        runJobs();

        final int first = id(Site.post("خبر 1", 5));
        for (int i = 2; i <= 8; i++) Site.post("خبر " + i, 5);
        final int evacuation = id(Site.post("إخلاء فوري للمباني", UrgentJobService.HOME_FRONT_CATEGORY_ID));
        final int raid = id(Site.post("غارة على الضاحية", UrgentJobService.HOME_FRONT_CATEGORY_ID));
        final int plain = id(Site.post("افتتاح مدرسة", UrgentJobService.HOME_FRONT_CATEGORY_ID));
        final Map<Integer, Notification> posted = runJobs();

        assertEquals(9, posted.size());
        for (int id = first; id < first + 6; id++) assertEquals("bt_news_v2_app", posted.get(id).getChannelId());
        assertEquals("bt_homefront_alert_v3_strong", posted.get(evacuation).getChannelId());
        assertEquals("bt_homefront_alert_v3_medium", posted.get(raid).getChannelId());
        assertEquals("bt_homefront_alert_v3_light", posted.get(plain).getChannelId());
    }
}
