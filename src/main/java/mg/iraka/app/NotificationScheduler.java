/*
 * Posts the app's local notifications and schedules the background work that triggers them. setup
 * creates two high-importance channels and enqueues NotificationWorker jobs, each marked with a
 * kind in its input data: a daily morning run, seven one-off inactivity runs and a check_messages
 * run every 15 minutes. welcome and post show notifications directly. Both return early without
 * the notification permission on Android 13 and later, and both recreate the channels before
 * posting.
 */
package mg.iraka.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

final class NotificationScheduler {
    static final String REMINDERS_CHANNEL = "iraka_reminders_v2";
    static final String UPDATES_CHANNEL = "iraka_updates_v2";
    /**
     * Each value is the delay in days after setup for one inactivity run, and it also names that
     * run's unique work, iraka_inactivity_<days>.
     */
    private static final int[] INACTIVITY_DAYS = {2, 5, 10, 17, 20, 30, 45};

    private NotificationScheduler() {}

    static void setup(Context context) {
        createChannels(context);
        WorkManager workManager = WorkManager.getInstance(context);
        scheduleNextMorning(workManager);
        for (int days : INACTIVITY_DAYS) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                    .setInitialDelay(days, TimeUnit.DAYS)
                    .setInputData(new Data.Builder()
                            .putString("kind", "inactivity")
                            .putInt("days", days)
                            .build())
                    .build();
            // REPLACE restarts each countdown, so every call to setup pushes all seven runs back
            // to their full delay. For example, a second setup one day later moves the 2-day run
            // from day 2 to day 3.
            workManager.enqueueUniqueWork(
                    "iraka_inactivity_" + days,
                    ExistingWorkPolicy.REPLACE,
                    request
            );
        }

        PeriodicWorkRequest checkRequest =
                new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES)
                        .setInputData(new Data.Builder()
                                .putString("kind", "check_messages").build())
                        .build();
        // KEEP leaves a periodic check that is already enqueued untouched, so repeated setup calls
        // do not reset its 15-minute schedule.
        workManager.enqueueUniquePeriodicWork(
                "iraka_check_messages",
                ExistingPeriodicWorkPolicy.KEEP,
                checkRequest
        );
    }

    static void createChannels(Context context) {
        // Notification channels exist only from API 26. Below that this does nothing, and each
        // builder's priority applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        NotificationChannel reminders = new NotificationChannel(
                REMINDERS_CHANNEL, "Rappels iraka", NotificationManager.IMPORTANCE_HIGH);
        reminders.setDescription("Rappels, missions et activités iraka");
        reminders.enableVibration(true);
        reminders.enableLights(true);
        reminders.setShowBadge(true);
        reminders.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audio);

        NotificationChannel updates = new NotificationChannel(
                UPDATES_CHANNEL, "Messages et notifications iraka", NotificationManager.IMPORTANCE_HIGH);
        updates.setDescription("Nouveaux messages et notifications de l'application iraka");
        updates.enableVibration(true);
        updates.enableLights(true);
        updates.setShowBadge(true);
        updates.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audio);

        // Creating a channel whose ID already exists does not reapply these sound, light or
        // vibration settings, so calling this before every post keeps any changes the user made.
        manager.createNotificationChannel(reminders);
        manager.createNotificationChannel(updates);
    }


    static void welcome(Context context) {
        // Below Android 13 there is no runtime notification permission, so only the app-level
        // enabled switch on the next line can stop the welcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        SharedPreferences preferences = context.getSharedPreferences("iraka_notifications", Context.MODE_PRIVATE);
        // The welcome is skipped only when both flags are already true. If either one is missing,
        // the welcome is posted and both flags are set.
        if (preferences.getBoolean("welcome_sent_v192", false) && preferences.getBoolean("welcome_sent", false)) return;
        // The flags are stored before the notification is built, so a failure later in this method
        // does not bring a repeat on the next call.
        preferences.edit().putBoolean("welcome_sent_v192", true).putBoolean("welcome_sent", true).apply();
        createChannels(context);
        // Both the request code and the notification ID are 5001. SINGLE_TOP with CLEAR_TOP reuses
        // a running MainActivity instead of stacking a new one.
        PendingIntent openApp = PendingIntent.getActivity(context, 5001, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A missing or undecodable logo leaves largeIcon null, and the notification is then posted
        // without a large icon.
        Bitmap largeIcon = null; try { largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_splash); } catch (Exception ignored) {}
        String text = "Chaque grand projet commence par un premier pas. Votre aventure commence ici !";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REMINDERS_CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("Bienvenue sur iraka").setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setAutoCancel(true).setContentIntent(openApp).setCategory(NotificationCompat.CATEGORY_EVENT).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_ALL);
        if (largeIcon != null) builder.setLargeIcon(largeIcon);
        NotificationManagerCompat.from(context).notify(5001, builder.build());
    }

    /**
     * Posts a notification that opens MainActivity, on the given iraka page when url is set. A
     * later post with the same tag and id replaces it. Nothing is posted without the permission.
     */
    static void post(Context context, String channel, String tag, int id, String title, String text, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        createChannels(context);
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null) intent.putExtra(MainActivity.EXTRA_URL, url);
        // The request code comes from the tag and the id, so each pair keeps its own pending
        // intent and url extra. Posting the same pair again overwrites the earlier extra through
        // FLAG_UPDATE_CURRENT.
        PendingIntent open = PendingIntent.getActivity(context, Objects.hash(tag, id), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setAutoCancel(true).setContentIntent(open).setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManagerCompat.from(context).notify(tag, id, builder.build());
    }

    /**
     * Waits until the next 06:00 local time. If 06:00 today has passed or is exactly now, a day is
     * added. For example, at 07:30 the delay is 22.5 hours, and at 05:00 it is one hour.
     */
    static void scheduleNextMorning(WorkManager workManager) {
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 6);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(now)) next.add(Calendar.DAY_OF_YEAR, 1);

        OneTimeWorkRequest morning = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(next.getTimeInMillis() - now.getTimeInMillis(),
                        TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putString("kind", "morning").build())
                .build();
        // REPLACE keeps only one pending morning run, so repeated scheduling never piles up runs.
        workManager.enqueueUniqueWork(
                "iraka_morning",
                ExistingWorkPolicy.REPLACE,
                morning
        );
    }
}
