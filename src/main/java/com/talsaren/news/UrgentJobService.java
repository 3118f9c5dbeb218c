/*
 * Polls a remote posts feed and an update page from a scheduled background job, turning newly seen
 * posts and a higher advertised version code into notifications. The scheduler calls onStartJob,
 * which runs checkAppUpdate and then checkLatest on a worker thread. checkLatest filters each new
 * post through shouldNotify and passes it to showNotification, which builds or reuses a channel
 * through ensureChannel or ensureHomeFrontAlertChannel. All state lives in one private
 * SharedPreferences file: the user's switches, sound choices, the newest seen post id and the last
 * notified version code. The static setters change a switch, clear the seen-post baseline and
 * reschedule, so the next run records a fresh baseline instead of notifying about older posts.
 */
package com.talsaren.news;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UrgentJobService extends JobService {
    /**
     * Separate ids let the periodic job and the one-shot job be scheduled and cancelled
     * independently, because scheduling again with the same id replaces that job.
     */
    private static final int JOB_ID = 1877001;
    private static final int JOB_ID_IMMEDIATE = 1877002;
    static final int URGENT_CATEGORY_ID = 1877;
    // Posts in this category are shown as home front alerts with their own channels and sounds.
    static final int HOME_FRONT_CATEGORY_ID = 34860;
    /**
     * Asks for up to 100 posts with only the fields read below; checkLatest treats the first
     * element of the returned array as the newest post.
     */
    private static final String POSTS_API = "https://news.example/wp-json/wp/v2/posts?per_page=100&_fields=id,link,title,categories";
    /**
     * Once its HTML is stripped, the page's rendered content is parsed as a JSON object describing
     * the latest release.
     */
    private static final String UPDATE_API = "https://news.example/wp-json/wp/v2/pages?slug=news-app-update&_fields=content";
    private static final String UPDATE_CHANNEL_ID = "bt_app_updates_v1";
    private static final int UPDATE_NOTIFICATION_ID = 1877999;
    private static final String PREFS = "beirut_time_prefs";
    private static final String KEY_URGENT = "urgent_notifications";
    private static final String KEY_SITE_ALL = "notify_site_all";
    private static final String KEY_HOME_FRONT_ALERTS = "notify_home_front_alerts";
    private static final String KEY_HOME_FRONT_ALERT_LEVEL = "home_front_alert_level";
    private static final String CAT_PREFIX = "notify_cat_";
    /**
     * Holds the id of the newest post already seen; 0 means no baseline yet, which is also what
     * resetBaseline writes.
     */
    private static final String KEY_LAST_SITE = "last_site_notification_id";
    private static final String KEY_LAST_UPDATE_NOTIFIED = "last_update_notified_code";
    private static final String KEY_SOUND_MODE = "notification_sound_mode";
    private static final String KEY_CUSTOM_SOUND = "notification_custom_sound_uri";
    /**
     * Flag that makes ensureRecommendedDefaults apply its values only once for the stored
     * preferences.
     */
    private static final String KEY_DEFAULTS_V101 = "notification_defaults_v101";

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Network work runs on its own thread because onStartJob is called on the main thread;
        // returning true tells the scheduler the job keeps running until jobFinished is called.
        new Thread(() -> {
            try {
                // Each check catches its own exceptions, so a failed update check still lets the
                // post check run, and the finally ends the job without asking for a reschedule.
                checkAppUpdate();
                checkLatest();
            } finally {
                jobFinished(params, false);
            }
        }, "talsaren-news-check").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again later when the system stops it
        // early.
        return true;
    }

    private void checkAppUpdate() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(UPDATE_API).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "TalsaRenAndroid/" + BuildConfig.VERSION_NAME);
            if (connection.getResponseCode() != 200) return;
            final StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            final JSONArray pages = new JSONArray(builder.toString());
            if (pages.length() == 0) return;
            // The first page's rendered HTML becomes plain text, which must itself be a JSON
            // object with versionCode, versionName, downloadUrl and message; a missing versionCode
            // reads as 0, and the other keys fall back to the defaults below.
            final String cleanText = Html.fromHtml(pages.getJSONObject(0).getJSONObject("content").getString("rendered"), Html.FROM_HTML_MODE_LEGACY).toString().trim();
            final JSONObject update = new JSONObject(cleanText);
            final int remoteCode = update.optInt("versionCode", 0);
            // Version codes up to this build's own never notify.
            if (remoteCode <= BuildConfig.VERSION_CODE) return;
            final SharedPreferences prefs = prefs(this);
            // Only the exact code last notified is suppressed, so any other code above this
            // build's notifies. The code is saved only after the notification is shown, so a
            // failure retries on the next run.
            if (prefs.getInt(KEY_LAST_UPDATE_NOTIFIED, 0) == remoteCode) return;
            final String remoteName = update.optString("versionName", "");
            final String downloadUrl = update.optString("downloadUrl", "https://downloads.example/download/app/");
            final String message = update.optString("message", "يتوفر إصدار أحدث من تطبيق بتوقيت بيروت.");
            showUpdateNotification(this, remoteCode, remoteName, message, downloadUrl);
            prefs.edit().putInt(KEY_LAST_UPDATE_NOTIFIED, remoteCode).apply();
        } catch (Exception ignored) {
            // Failed update checks are ignored.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void checkLatest() {
        // Skips the network request entirely when no switch could let any post through.
        if (!anyNotificationsEnabled(this)) return;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(POSTS_API).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "TalsaRenAndroid/" + BuildConfig.VERSION_NAME);
            if (connection.getResponseCode() != 200) return;
            final StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            final JSONArray posts = new JSONArray(builder.toString());
            if (posts.length() == 0) return;
            // The first post is taken as the newest, and its id becomes the next baseline once the
            // loop finishes.
            final long newestId = posts.getJSONObject(0).getLong("id");
            final SharedPreferences prefs = prefs(this);
            final long previousNewest = prefs.getLong(KEY_LAST_SITE, 0L);
            // This is the first run after install or after resetBaseline. The code records the
            // newest id and notifies nothing, so turning on a switch does not flood the user with
            // the whole feed.
            if (previousNewest == 0L) {
                prefs.edit().putLong(KEY_LAST_SITE, newestId).apply();
                return;
            }

            // Caps general posts at six per run; home front posts are never counted and are always
            // shown when allowed.
            int sentGeneralNotifications = 0;
            // Walks from the end of the array toward the start, so older posts are notified first.
            // Example: with baseline 100 and ids [105, 103, 100, 98], ids 100 and 98 are skipped,
            // then 103 and 105 are notified in that order.
            for (int i = posts.length() - 1; i >= 0; i--) {
                final JSONObject post = posts.getJSONObject(i);
                final long id = post.getLong("id");
                if (id <= previousNewest) continue;
                final JSONArray categories = post.optJSONArray("categories");
                final String link = post.getString("link");
                // Titles arrive as rendered HTML, so entities and tags are turned into plain text
                // before display and keyword matching.
                final String title = Html.fromHtml(post.getJSONObject("title").getString("rendered"), Html.FROM_HTML_MODE_LEGACY).toString();
                final boolean urgent = containsCategory(categories, URGENT_CATEGORY_ID);
                final boolean homeFront = containsCategory(categories, HOME_FRONT_CATEGORY_ID);
                if (!shouldNotify(this, categories, urgent, homeFront)) continue;
                if (homeFront) {
                    showNotification(this, id, title, link, urgent, true);
                } else if (sentGeneralNotifications < 6) {
                    showNotification(this, id, title, link, urgent, false);
                    sentGeneralNotifications++;
                }
            }
            // The baseline is saved only after the whole loop; an exception earlier leaves it
            // unchanged, so the next run re-reads the same posts.
            prefs.edit().putLong(KEY_LAST_SITE, newestId).apply();
        } catch (Exception ignored) {
            // Network and parse errors are ignored; the next run tries again.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Checks in order: the show-everything switch, home front with its switch (on when unset),
     * urgent with its switch (on when unset), and then any per-category switch (off when unset).
     * Example: categories [12, 1877] with urgent off and notify_cat_12 true returns true from the
     * loop.
     */
    private static boolean shouldNotify(Context context, JSONArray categories, boolean urgent, boolean homeFront) {
        final SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_SITE_ALL, false)) return true;
        if (homeFront && prefs.getBoolean(KEY_HOME_FRONT_ALERTS, true)) return true;
        if (urgent && prefs.getBoolean(KEY_URGENT, true)) return true;
        if (categories != null) {
            for (int j = 0; j < categories.length(); j++) {
                // Non-numeric entries read as -1, and ids of 0 or below never match a category
                // switch.
                final int categoryId = categories.optInt(j, -1);
                if (categoryId > 0 && prefs.getBoolean(CAT_PREFIX + categoryId, false)) return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null array; non-numeric entries read as -1 and so never match.
     */
    private static boolean containsCategory(JSONArray categories, int categoryId) {
        if (categories == null) return false;
        for (int j = 0; j < categories.length(); j++) {
            if (categories.optInt(j, -1) == categoryId) return true;
        }
        return false;
    }

    /**
     * Classifies a title by substring. The first keyword list is tested first, so a title matching
     * both lists is strong, and a null title or one with no match is light. The result picks the
     * home front channel, sound, priority and texts in showNotification.
     */
    private static String homeFrontSeverity(String title) {
        final String value = title == null ? "" : title.trim();
        if (value.contains("إخلاء") || value.contains("اخلاء") || value.contains("إخلاء فوري") || value.contains("اخلاء فوري") || value.contains("غادروا") || value.contains("غادر فور") || value.contains("مغادرة فورية") || value.contains("التوجه إلى الملاجئ") || value.contains("ادخلوا الملاجئ") || value.contains("دخول الملاجئ")) return "strong";
        if (value.contains("إنذار") || value.contains("انذار") || value.contains("تحذير") || value.contains("صفارات") || value.contains("تنبيه للسكان") || value.contains("اعتراض") || value.contains("غارة") || value.contains("قصف") || value.contains("صاروخ") || value.contains("صواريخ") || value.contains("مسيّرة") || value.contains("مسيرة معادية") || value.contains("دوي انفجار") || value.contains("انفجار")) return "medium";
        return "light";
    }

    /**
     * Builds the channel id from urgency and sound mode. Example: mode app on an urgent post gives
     * bt_urgent_v2_app; custom mode gives bt_news_v2_custom_ followed by the hex hashCode of the
     * URI string, so different custom files normally get separate channels. Below API 26 only the
     * id is returned, and NotificationCompat ignores it there.
     */
    private static String ensureChannel(Context context, NotificationManager nm, boolean urgent) {
        final String sound = soundMode(context);
        final Uri soundUri = selectedSoundUri(context);
        final String soundKey = "custom".equals(sound) && soundUri != null ? sound + "_" + Integer.toHexString(soundUri.toString().hashCode()) : sound;
        // The channel id includes the sound mode, so a changed sound gets a new channel.
        final String id = (urgent ? "bt_urgent_v2_" : "bt_news_v2_") + soundKey;
        if (Build.VERSION.SDK_INT < 26) return id;
        final String name = urgent ? "عاجل بتوقيت بيروت" : "أخبار بتوقيت بيروت";
        // On an existing channel id the platform keeps the original sound and vibration and
        // updates only name and description, which is why those settings are part of the id.
        NotificationChannel channel = new NotificationChannel(id, name, urgent ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("إشعارات تطبيق بتوقيت بيروت");
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Silent mode turns off both sound and vibration for the channel.
        if ("silent".equals(sound)) {
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
        } else {
            channel.setSound(soundUri, audioAttributes);
            channel.enableVibration(true);
            // Pattern entries alternate wait and vibrate times in milliseconds, starting with a
            // wait: urgent waits 0, vibrates 260, pauses 150, then vibrates 360.
            channel.setVibrationPattern(urgent ? new long[]{0, 260, 150, 360} : new long[]{0, 180});
        }
        channel.setShowBadge(true);
        nm.createNotificationChannel(channel);
        return id;
    }

    /**
     * Creates one channel per effective alert level after the user's cap is applied. Example: a
     * strong title with the level set to medium uses bt_homefront_alert_v3_medium, and the silent
     * setting yields a _silent channel with no sound.
     */
    private static String ensureHomeFrontAlertChannel(Context context, NotificationManager nm, String severity) {
        final String effectiveSeverity = effectiveHomeFrontSoundLevel(context, severity);
        final String id = "bt_homefront_alert_v3_" + effectiveSeverity;
        if (Build.VERSION.SDK_INT < 26) return id;
        final String name = "strong".equals(severity) ? "الجبهة الداخلية - إخلاء" : "medium".equals(severity) ? "الجبهة الداخلية - متوسط" : "الجبهة الداخلية - عادي";
        // Only an effective light level gets default importance; medium, strong and silent all get
        // high importance.
        final int importance = "light".equals(effectiveSeverity) ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH;
        final NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription("إشعارات الجبهة الداخلية اللبنانية حسب مستوى الخبر");
        channel.setShowBadge(true);
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Null exactly when the effective level is silent, which makes the channel silent and
        // turns off its vibration.
        final Uri soundUri = homeFrontAlertSoundUri(context, severity);
        if (soundUri == null) {
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
        } else {
            channel.setSound(soundUri, audioAttributes);
            channel.enableVibration(true);
            // The vibration pattern grows with the effective alert level.
            if ("strong".equals(effectiveSeverity)) channel.setVibrationPattern(new long[]{0, 450, 160, 450, 160, 650});
            else if ("medium".equals(effectiveSeverity)) channel.setVibrationPattern(new long[]{0, 300, 160, 420});
            else channel.setVibrationPattern(new long[]{0, 180, 120, 240});
        }
        nm.createNotificationChannel(channel);
        return id;
    }

    /**
     * Maps the effective level to a bundled raw sound. Any level other than silent, strong or
     * light, including an unknown one, uses the medium sound.
     */
    private static Uri homeFrontAlertSoundUri(Context context, String severity) {
        final String level = effectiveHomeFrontSoundLevel(context, severity);
        if ("silent".equals(level)) return null;
        final int resId = "strong".equals(level)
            ? R.raw.homefront_danger_strong
            : "light".equals(level)
                ? R.raw.homefront_danger_light
                : R.raw.homefront_danger_medium;
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Example: configured medium with a strong title gives medium, and configured strong with a
     * light title gives light. An unrecognised configured value leaves the title's own severity
     * unchanged.
     */
    private static String effectiveHomeFrontSoundLevel(Context context, String severity) {
        final String configured = homeFrontAlertLevel(context);
        // The configured level caps the sound: silent and light apply to every alert,
        // medium lowers strong alerts to medium, and strong keeps each alert's own level.
        if ("silent".equals(configured)) return "silent";
        if ("light".equals(configured)) return "light";
        if ("medium".equals(configured) && "strong".equals(severity)) return "medium";
        return severity;
    }

    /**
     * Silent gives null, and system gives the device's default notification tone. Custom with a
     * stored URI gives that URI, while app, any unknown mode, or custom with nothing stored gives
     * the bundled general tone.
     */
    private static Uri selectedSoundUri(Context context) {
        final String mode = soundMode(context);
        if ("silent".equals(mode)) return null;
        if ("custom".equals(mode)) {
            final String custom = prefs(context).getString(KEY_CUSTOM_SOUND, "");
            if (custom != null && !custom.isEmpty()) {
                // A custom mode without a usable URI falls through the system check and ends on
                // the bundled tone.
                try { return Uri.parse(custom); } catch (Exception ignored) { /* fall back to default tone */ }
            }
        }
        if ("system".equals(mode)) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beirut_general_alert);
    }

    /**
     * Uses one fixed channel and one fixed notification id, so a later update notice replaces an
     * earlier one. Tapping opens downloadUrl with ACTION_VIEW.
     */
    private static void showUpdateNotification(Context context, int versionCode, String versionName, String message, String downloadUrl) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(UPDATE_CHANNEL_ID, "تحديثات التطبيق", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("تنبيه عند توفر إصدار جديد من تطبيق بتوقيت بيروت");
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
        }
        final Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        // FLAG_UPDATE_CURRENT swaps the newest download URL into the reused PendingIntent, and
        // FLAG_IMMUTABLE is required for apps targeting API 31 or later.
        final PendingIntent pi = PendingIntent.getActivity(context, UPDATE_NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String title = (versionName != null && !versionName.isEmpty()) ? "تحديث بتوقيت بيروت " + versionName : "تحديث جديد لبتوقيت بيروت";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pi);
        nm.notify(UPDATE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Picks the channel by post type, builds an intent that opens MainActivity with the post link
     * as data, and posts the notification under an id derived from the post id.
     */
    private static void showNotification(Context context, long id, String title, String link, boolean urgent, boolean homeFront) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String severity = homeFront ? homeFrontSeverity(title) : "";
        final String channelId = homeFront ? ensureHomeFrontAlertChannel(context, nm, severity) : ensureChannel(context, nm, urgent);
        final Intent open = new Intent(context, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.setData(Uri.parse(link));
        // With both flags, an existing MainActivity on the back stack is brought to the top and
        // receives the link through onNewIntent instead of a new copy being started.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Keeps the low 31 bits so the id is a non-negative int. Example: post id 5000000000
        // becomes 705032704. The same value is the PendingIntent request code, so each post keeps
        // its own tap intent.
        final int notificationId = (int) (id & 0x7fffffffL);
        final PendingIntent pi = PendingIntent.getActivity(context, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Home front titles depend on severity (strong, medium, otherwise light); other posts
        // depend only on the urgent flag.
        final String bigTitle = homeFront ? "strong".equals(severity) ? "🚨 إخلاء | الجبهة الداخلية اللبنانية" : "medium".equals(severity) ? "⚠ تنبيه متوسط | الجبهة الداخلية اللبنانية" : "🔔 الجبهة الداخلية اللبنانية" : (urgent ? "عاجل | بتوقيت بيروت" : "بتوقيت بيروت");
        final String summary = homeFront ? "strong".equals(severity) ? "إخلاء / خطر مباشر" : "medium".equals(severity) ? "تنبيه متوسط" : "خبر عادي" : "";
        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().setBigContentTitle(bigTitle).bigText(title).setSummaryText(homeFront ? summary : "بتوقيت بيروت");
        // Priority only matters below API 26; from 26 on, the channel's importance decides how the
        // notification interrupts.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(bigTitle)
            .setContentText(title)
            .setSubText(homeFront ? "الجبهة الداخلية اللبنانية" : null)
            .setStyle(style)
            .setPriority(homeFront ? (!"light".equals(severity) ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT) : urgent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setTicker(homeFront ? summary : title)
            .setContentIntent(pi);
        // Before API 26 there are no channels, so sound and vibration must be set on each
        // notification, using the same URI choice the channel code uses.
        if (Build.VERSION.SDK_INT < 26) {
            final Uri sound = homeFront ? homeFrontAlertSoundUri(context, severity) : selectedSoundUri(context);
            if (sound != null) {
                builder.setSound(sound);
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            } else {
                // A single zero entry waits 0 ms and never vibrates, so a silent choice also stays
                // still on older versions.
                builder.setVibrate(new long[]{0});
            }
        }
        nm.notify(notificationId, builder.build());
    }

    /**
     * Uses the current time, masked to 31 bits, as a post id so each test gets a new notification;
     * it goes through the urgent channel with the current sound mode.
     */
    static void showTestNotification(Context context) {
        showNotification(context, System.currentTimeMillis() & 0x7fffffffL, "هذا إشعار اختبار جديد من تطبيق بتوقيت بيروت", "https://news.example/", true, false);
    }

    /**
     * The test title contains a phrase from the first keyword list in homeFrontSeverity, so it is
     * classified as strong before the user's level cap is applied.
     */
    static void showTestHomeFrontAlert(Context context) {
        showNotification(context, System.currentTimeMillis() & 0x7fffffffL, "اختبار إنذار إخلاء للسكان ضمن الجبهة الداخلية اللبنانية", "https://news.example/category/the-lebanese-home-front/", true, true);
    }

    /**
     * Runs every 15 minutes (900000 ms, the scheduler's minimum period) whenever any network is
     * available, and persists across reboots.
     */
    static void schedule(Context context) {
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, UrgentJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(15L * 60L * 1000L)
            .build());
    }

    /**
     * Runs as soon as possible and no later than 5000 ms; once the override deadline passes, the
     * scheduler runs the job even if the network constraint is unmet.
     */
    static void scheduleImmediate(Context context) {
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID_IMMEDIATE, new ComponentName(context, UrgentJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(0L)
            .setOverrideDeadline(5000L)
            .build());
    }

    /**
     * Cancels both the periodic and the one-shot job.
     */
    static void cancel(Context context) {
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);
        scheduler.cancel(JOB_ID_IMMEDIATE);
    }

    static boolean notificationsEnabled(Context context) { return anyNotificationsEnabled(context); }

    /**
     * Applies its defaults once, guarded by KEY_DEFAULTS_V101: urgent and home front on, the
     * show-everything switch off, and home front level strong.
     */
    static void ensureRecommendedDefaults(Context context) {
        final SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_DEFAULTS_V101, false)) return;
        final SharedPreferences.Editor editor = prefs.edit()
            .putBoolean(KEY_URGENT, true)
            .putBoolean(KEY_HOME_FRONT_ALERTS, true)
            .putBoolean(KEY_SITE_ALL, false)
            .putString(KEY_HOME_FRONT_ALERT_LEVEL, "strong")
            .putBoolean(KEY_DEFAULTS_V101, true);
        // Each category switch already stored is turned off; categories never stored are off by
        // default.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(CAT_PREFIX)) editor.putBoolean(key, false);
        }
        editor.apply();
        // Scheduling after the defaults are saved ensures the periodic job exists with the new
        // settings.
        schedule(context);
    }

    static boolean urgentNotificationsEnabled(Context context) { return prefs(context).getBoolean(KEY_URGENT, true); }

    static boolean homeFrontAlertNotificationsEnabled(Context context) { return prefs(context).getBoolean(KEY_HOME_FRONT_ALERTS, true); }

    static void setHomeFrontAlertNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_HOME_FRONT_ALERTS, enabled).apply();
        // The baseline is cleared before scheduling, so when the switch is turned on, the
        // immediate run only records the current newest post instead of notifying about posts it
        // had skipped.
        resetBaseline(context); schedule(context); if (enabled) scheduleImmediate(context);
    }

    // Maps to the urgent notifications switch.
    static void setNotificationsEnabled(Context context, boolean enabled) { setUrgentNotificationsEnabled(context, enabled); }

    static void setUrgentNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_URGENT, enabled).apply();
        resetBaseline(context); schedule(context); if (enabled) scheduleImmediate(context);
    }

    static boolean siteNotificationsEnabled(Context context) { return prefs(context).getBoolean(KEY_SITE_ALL, false); }

    static void setSiteNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SITE_ALL, enabled).apply();
        resetBaseline(context); schedule(context); if (enabled) scheduleImmediate(context);
    }

    /**
     * A category with no stored value counts as off.
     */
    static boolean categoryEnabled(Context context, int categoryId) { return prefs(context).getBoolean(CAT_PREFIX + categoryId, false); }

    static void setCategoryEnabled(Context context, int categoryId, boolean enabled) {
        prefs(context).edit().putBoolean(CAT_PREFIX + categoryId, enabled).apply();
        resetBaseline(context); schedule(context); if (enabled) scheduleImmediate(context);
    }

    /**
     * Because urgent and home front are on when unset, this returns true unless both are stored as
     * false, the show-everything switch is off, and no category switch is true.
     */
    static boolean anyNotificationsEnabled(Context context) {
        final SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_SITE_ALL, false) || prefs.getBoolean(KEY_URGENT, true) || prefs.getBoolean(KEY_HOME_FRONT_ALERTS, true)) return true;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Boolean.TRUE.equals treats any non-Boolean value under a category key as off.
            if (entry.getKey().startsWith(CAT_PREFIX) && Boolean.TRUE.equals(entry.getValue())) return true;
        }
        return false;
    }

    static String soundMode(Context context) { return prefs(context).getString(KEY_SOUND_MODE, "app"); }

    /**
     * Reads medium when unset; ensureRecommendedDefaults stores strong.
     */
    static String homeFrontAlertLevel(Context context) { return prefs(context).getString(KEY_HOME_FRONT_ALERT_LEVEL, "medium"); }

    static void setHomeFrontAlertLevel(Context context, String level) {
        // Any value outside the four known levels, null included, is stored as medium.
        final String safe = "strong".equals(level) || "medium".equals(level) || "light".equals(level) || "silent".equals(level) ? level : "medium";
        prefs(context).edit().putString(KEY_HOME_FRONT_ALERT_LEVEL, safe).apply();
    }

    static void setSoundMode(Context context, String mode) {
        // Any value outside the four known modes, null included, is stored as app.
        final String safe = "app".equals(mode) || "system".equals(mode) || "custom".equals(mode) || "silent".equals(mode) ? mode : "app";
        prefs(context).edit().putString(KEY_SOUND_MODE, safe).apply();
    }

    static void setCustomSound(Context context, Uri uri) {
        if (uri == null) return;
        // Also switches the mode to custom, so ensureChannel derives a new channel id from the new
        // URI's hash.
        prefs(context).edit().putString(KEY_CUSTOM_SOUND, uri.toString()).putString(KEY_SOUND_MODE, "custom").apply();
    }

    /**
     * Lists every stored category switch with its id as a string key. Example: notify_cat_12 true
     * and notify_cat_7 false give {"12":true,"7":false} (key order not guaranteed).
     */
    static String enabledCategoriesJson(Context context) {
        final JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
                if (!entry.getKey().startsWith(CAT_PREFIX)) continue;
                final String id = entry.getKey().substring(CAT_PREFIX.length());
                object.put(id, Boolean.TRUE.equals(entry.getValue()));
            }
        } catch (Exception ignored) { /* use the object built so far */ }
        return object.toString();
    }

    /**
     * Writing 0 makes the next checkLatest run record a baseline instead of notifying.
     */
    private static void resetBaseline(Context context) { prefs(context).edit().putLong(KEY_LAST_SITE, 0L).apply(); }

    /**
     * Every setting and counter in the service shares this single private preferences file.
     */
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
}
