package mg.iraka.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.getcapacitor.CapConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/** Runs the requests that NotificationScheduler queues, by their input "kind". */
public class NotificationWorker extends Worker {
    static final String PREFERENCES = "iraka_notifications";
    /** Overrides the app's server URL (capacitor.config.json) for the message checks. */
    static final String SERVER_URL = "server_url";
    private static final String LAST_UNREAD_COUNT = "last_unread_count";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String kind = getInputData().getString("kind");
        if ("morning".equals(kind)) {
            NotificationScheduler.post(context, NotificationScheduler.REMINDERS_CHANNEL, null, 5002,
                    "Bonjour !", "Une nouvelle journée commence. Découvrez ce qui vous attend sur iraka.", null);
            NotificationScheduler.scheduleNextMorning(WorkManager.getInstance(context));
        } else if ("inactivity".equals(kind)) {
            int days = getInputData().getInt("days", 0);
            NotificationScheduler.post(context, NotificationScheduler.REMINDERS_CHANNEL, null, 5003,
                    "Vous nous manquez", "Cela fait " + days + " jours que vous n'êtes pas venu sur iraka. Revenez voir les nouveautés !", null);
        } else if ("check_messages".equals(kind)) {
            checkMessages(context);
        }
        return Result.success();
    }

    /** Asks the server for the unread count; a failed request posts nothing. */
    private void checkMessages(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String server = preferences.getString(SERVER_URL, CapConfig.loadDefault(context).getServerUrl());
        int count;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/notifications/unread-count").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String cookie = CookieManager.getInstance().getCookie(server);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    count = new JSONObject(scanner.useDelimiter("\\A").next()).getInt("count");
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception failed) {
            return;
        }
        int last = preferences.getInt(LAST_UNREAD_COUNT, 0);
        preferences.edit().putInt(LAST_UNREAD_COUNT, count).apply();
        if (count > 0 && count != last) {
            NotificationScheduler.post(context, NotificationScheduler.UPDATES_CHANNEL, null, 5004, "iraka",
                    count == 1 ? "1 nouveau message" : count + " nouveaux messages", null);
        }
    }
}
