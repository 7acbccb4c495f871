package mg.iraka.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import mg.iraka.stubs.IrakaServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class NotificationsTest {
    private final NotificationManager manager =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private IrakaServerStub server;

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    private static void allowNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void pageNotificationPostsReplacesByTagAndOpensItsUrl() {
        MainActivity activity = AppHost.start("http://127.0.0.1:1");
        allowNotifications();
        IrakaNotificationBridge page = (IrakaNotificationBridge) AppHost.webView(activity)
                .getJavascriptInterface("IrakaNotificationBridge");

        page.postNotification("Rado", "Salama !", "chat-7", "https://iraka.mg/messages/7");
        page.showNotification("Rado", "Tonga ve ianao ?", "chat-7", "https://iraka.mg/messages/7");
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals(NotificationScheduler.UPDATES_CHANNEL, posted.getChannelId());
        assertEquals("Rado", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tonga ve ianao ?", posted.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        activity.onNewIntent(tap);
        assertEquals("https://iraka.mg/messages/7", AppHost.webView(activity).getLastLoadedUrl());

        page.postNotification("Piège", "Cliquez", "other", "https://example.com/");
        activity.onNewIntent(shadowOf(notifications.getNotification("other", 6001).contentIntent).getSavedIntent());
        assertEquals("https://iraka.mg/messages/7", AppHost.webView(activity).getLastLoadedUrl());
    }

    @Test
    public void permissionRequestGrantsThenWelcomesOnce() {
        MainActivity activity = AppHost.start("http://127.0.0.1:1");
        IrakaNotificationBridge page = (IrakaNotificationBridge) AppHost.webView(activity)
                .getJavascriptInterface("IrakaNotificationBridge");
        assertEquals("default", page.getPermission());
        assertEquals(0, notifications.size());

        page.requestPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        allowNotifications();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals("granted", page.getPermission());
        assertEquals(NotificationScheduler.REMINDERS_CHANNEL, notifications.getNotification(5001).getChannelId());
        manager.cancelAll();
        page.requestPermission();
        NotificationScheduler.welcome(activity);
        assertEquals(0, notifications.size());
    }

    @Test
    public void morningReminderQueuesTheNextMorning() throws Exception {
        AppHost.start("http://127.0.0.1:1");
        allowNotifications();
        UUID first = runUniqueWork("iraka_morning");

        assertEquals(NotificationScheduler.REMINDERS_CHANNEL, notifications.getNotification(5002).getChannelId());
        List<WorkInfo> next = workManager().getWorkInfosForUniqueWork("iraka_morning").get();
        assertEquals(1, next.size());
        assertNotEquals(first, next.get(0).getId());
        assertEquals(WorkInfo.State.ENQUEUED, next.get(0).getState());
    }

    @Test
    public void inactivityReminderNamesItsDays() throws Exception {
        AppHost.start("http://127.0.0.1:1");
        allowNotifications();
        runUniqueWork("iraka_inactivity_5");

        Notification reminder = notifications.getNotification(5003);
        assertEquals(NotificationScheduler.REMINDERS_CHANNEL, reminder.getChannelId());
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT).contains("5 jours"));
    }

    @Test
    public void messageCheckNotifiesANewUnreadCountOnce() throws Exception {
        server = new IrakaServerStub(0);
        AppHost.start(server.url());
        allowNotifications();
        CookieManager.getInstance().setCookie(server.url(), "session=rasoa");
        sendMessage("rasoa");
        sendMessage("rasoa");
        sendMessage("bema");

        runUniqueWork("iraka_check_messages");
        Notification unread = notifications.getNotification(5004);
        assertEquals(NotificationScheduler.UPDATES_CHANNEL, unread.getChannelId());
        assertEquals("2 nouveaux messages", unread.extras.getString(Notification.EXTRA_TEXT));

        manager.cancelAll();
        runUniqueWork("iraka_check_messages");
        assertEquals(0, notifications.size());
    }

    @Test
    public void messageCheckPostsNothingWhenTheRequestFails() throws Exception {
        server = new IrakaServerStub(0);
        AppHost.start(server.url());
        allowNotifications();
        sendMessage("rasoa");
        runUniqueWork("iraka_check_messages"); // no session cookie: 401
        assertEquals(0, notifications.size());

        CookieManager.getInstance().setCookie(server.url(), "session=rasoa");
        server.close();
        runUniqueWork("iraka_check_messages"); // server down
        assertEquals(0, notifications.size());
    }

    private static WorkManager workManager() {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Lets WorkManager run the named work now, as its delay or period were over. */
    private static UUID runUniqueWork(String name) throws Exception {
        WorkInfo work = workManager().getWorkInfosForUniqueWork(name).get().get(0);
        if (work.getPeriodicityInfo() != null) {
            WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication()).setPeriodDelayMet(work.getId());
        } else {
            WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication()).setInitialDelayMet(work.getId());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return work.getId();
    }

    private void sendMessage(String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/messages?session=" + session).openConnection();
        connection.setRequestMethod("POST");
        assertEquals(201, connection.getResponseCode());
        connection.disconnect();
    }
}
