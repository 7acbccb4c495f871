package mg.iraka.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Host parts that a device has and Robolectric lacks, then the app's start as Android does it. */
final class AppHost {
    private AppHost() {}

    /** No WebView provider here: a service worker controller that takes the client. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Starts MainActivity, its message checks pointed at serverUrl. */
    static MainActivity start(String serverUrl) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        context.getSharedPreferences(NotificationWorker.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(NotificationWorker.SERVER_URL, serverUrl).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }
}
