package mg.iraka.app;

import android.webkit.JavascriptInterface;

/**
 * Pont JavaScript -> Android.
 *
 *  La page web envoie une demande via postNotification(title, body, tag, url)
 *  puis cette classe fait afficher une notification Android native
 *  par MainActivity.
 */
public class IrakaNotificationBridge {

    private final MainActivity activity;

    public IrakaNotificationBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * JavaScript interface methods are called on a WebView background thread, so the notification
     * is posted to the UI thread.
     */
    @JavascriptInterface
    public void postNotification(final String title, final String body, final String tag, final String targetUrl) {
        activity.runOnUiThread(() -> activity.showNativeWebNotification(title, body, tag, targetUrl));
    }

    // Alias de postNotification.
    @JavascriptInterface
    public void showNotification(String title, String body, String tag, String targetUrl) {
        postNotification(title, body, tag, targetUrl);
    }

    @JavascriptInterface
    public String getPermission() {
        // Uses the web permission names. A refusal is also reported as "default", never "denied".
        return activity.areNotificationsGranted() ? "granted" : "default";
    }

    @JavascriptInterface
    public void requestPermission() {
        activity.runOnUiThread(activity::ensureNotificationPermission);
    }
}
