package mg.iraka.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    /** Extra of a notification's intent: the iraka page to open. */
    static final String EXTRA_URL = "mg.iraka.app.URL";

    private IrakaWebChromeClient chromeClient;
    private WebView popup;
    private PermissionRequest pendingWebRequest;
    private String pendingLocationOrigin;
    private GeolocationPermissions.Callback pendingLocationCallback;
    private int nextNotificationId = 6100;

    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> { if (granted) NotificationScheduler.welcome(this); });

    private final ActivityResultLauncher<String[]> webPermissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::answerWebPermissions);

    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (pendingLocationCallback == null) return;
                pendingLocationCallback.invoke(pendingLocationOrigin, result.containsValue(true), false);
                pendingLocationCallback = null;
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = bridge.getWebView();
        HeaderSwipeRefreshLayout refreshLayout = new HeaderSwipeRefreshLayout(this);
        chromeClient = new IrakaWebChromeClient(bridge);
        webView.setWebChromeClient(chromeClient);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return leavesWebView(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return leavesWebView(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshLayout.setRefreshing(false);
            }
        });
        webView.addJavascriptInterface(new IrakaNotificationBridge(this), "IrakaNotificationBridge");
        webView.addJavascriptInterface(new NativeGoogleAuth(this, webView), "NativeGoogleAuth");

        ViewGroup parent = (ViewGroup) webView.getParent();
        int index = parent.indexOfChild(webView);
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        parent.removeView(webView);
        refreshLayout.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(refreshLayout, index, params);
        refreshLayout.setOnRefreshListener(webView::reload);

        NotificationScheduler.setup(this);
        NotificationScheduler.welcome(this);
    }

    /** An iraka https link stays in the WebView; any other leaves it. */
    private boolean leavesWebView(Uri url) {
        if (TrustedNavigation.isIrakaHttps(url)) return false;
        ExternalLinks.open(this, url);
        return true;
    }

    /** Opens the iraka page that a tapped notification names. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        if (bridge != null && url != null && TrustedNavigation.isIrakaHttps(Uri.parse(url))) {
            bridge.getWebView().loadUrl(url);
        }
    }

    void showNativeWebNotification(String title, String body, String tag, String targetUrl) {
        int id = tag == null || tag.isEmpty() ? nextNotificationId++ : 6001;
        NotificationScheduler.post(this, NotificationScheduler.UPDATES_CHANNEL, tag, id, title, body, targetUrl);
    }

    boolean areNotificationsGranted() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isGranted(Manifest.permission.POST_NOTIFICATIONS))
                && NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    void ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            NotificationScheduler.welcome(this);
        }
    }

    void requestWebPermissions(PermissionRequest request) {
        pendingWebRequest = request;
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = androidPermission(resource);
            if (permission != null) permissions.add(permission);
        }
        webPermissions.launch(permissions.toArray(new String[0]));
    }

    private void answerWebPermissions(Map<String, Boolean> result) {
        PermissionRequest request = pendingWebRequest;
        pendingWebRequest = null;
        if (request == null) return;
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (Boolean.TRUE.equals(result.get(androidPermission(resource)))) granted.add(resource);
        }
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    private static String androidPermission(String webResource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(webResource)) return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(webResource)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }

    void requestLocationPermission(String origin, GeolocationPermissions.Callback callback) {
        pendingLocationOrigin = origin;
        pendingLocationCallback = callback;
        locationPermission.launch(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    void openInAppPopup(Message result) {
        closeInAppPopup();
        popup = new WebView(this);
        popup.getSettings().setJavaScriptEnabled(true);
        popup.setWebChromeClient(chromeClient);
        popup.setWebViewClient(new WebViewClient());
        addContentView(popup, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((WebView.WebViewTransport) result.obj).setWebView(popup);
        result.sendToTarget();
    }

    void closeInAppPopup() {
        if (popup == null) return;
        ((ViewGroup) popup.getParent()).removeView(popup);
        popup.destroy();
        popup = null;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
