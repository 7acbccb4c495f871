package mg.iraka.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void start() {
        activity = AppHost.start("http://127.0.0.1:1");
        webView = activity.getBridge().getWebView();
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void startLoadsServerUrlAndJoinsNativeParts() {
        assertEquals("https://iraka.mg", shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getWebChromeClient() instanceof IrakaWebChromeClient);
        assertTrue(shadowWebView.getJavascriptInterface("IrakaNotificationBridge") instanceof IrakaNotificationBridge);
        assertTrue(shadowWebView.getJavascriptInterface("NativeGoogleAuth") instanceof NativeGoogleAuth);
        assertTrue(webView.getParent() instanceof HeaderSwipeRefreshLayout);
    }

    @Test
    public void irakaLinkStaysOtherLinkLeaves() {
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://www.iraka.mg/profil")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://example.com/page")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/page"), opened.getData());
    }

    @Test
    public void isIrakaHttpsAcceptsOnlyHttpsOnIrakaHosts() {
        assertTrue(TrustedNavigation.isIrakaHttps(Uri.parse("https://iraka.mg")));
        assertTrue(TrustedNavigation.isIrakaHttps(Uri.parse("HTTPS://App.IRAKA.mg/x")));
        assertFalse(TrustedNavigation.isIrakaHttps(null));
        assertFalse(TrustedNavigation.isIrakaHttps(Uri.parse("http://iraka.mg")));
        assertFalse(TrustedNavigation.isIrakaHttps(Uri.parse("https://iraka.mg.example.com")));
        assertFalse(TrustedNavigation.isIrakaHttps(Uri.parse("https://notiraka.mg")));
    }

    @Test
    public void externalLinksUseCustomTabForHttpsAndFailWithoutHandler() {
        assertTrue(ExternalLinks.open(activity, "https://example.com"));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(ExternalLinks.open(activity, "mailto:contact@example.com"));
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(ExternalLinks.open(activity.getApplicationContext(), "https://example.com"));
        assertTrue((shadowOf(activity.getApplication()).getNextStartedActivity().getFlags()
                & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(ExternalLinks.open(activity, "mailto:contact@example.com"));
    }

    @Test
    public void swipeFromHeaderReloadsAndLowerSwipeDoesNot() {
        ShadowView.setUseRealViewAnimations(true);
        HeaderSwipeRefreshLayout refresh = (HeaderSwipeRefreshLayout) webView.getParent();
        swipeDown(refresh, 300);
        assertEquals(0, shadowWebView.getReloadInvocations());
        assertFalse(refresh.isRefreshing());

        swipeDown(refresh, 20);
        assertEquals(1, shadowWebView.getReloadInvocations());
        assertTrue(refresh.isRefreshing());
        shadowWebView.getWebViewClient().onPageFinished(webView, "https://iraka.mg");
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void webPermissionsGrantWhatTheUserAllowed() {
        RecordingRequest request = new RecordingRequest(
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowWebView.getWebChromeClient().onPermissionRequest(request);
        answerPermissions(Map.of(Manifest.permission.CAMERA, true, Manifest.permission.RECORD_AUDIO, false));
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);

        RecordingRequest refused = new RecordingRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowWebView.getWebChromeClient().onPermissionRequest(refused);
        answerPermissions(Map.of(Manifest.permission.RECORD_AUDIO, false));
        assertNull(refused.granted);
        assertTrue(refused.denied);
    }

    @Test
    public void locationPermissionAnswersTheCallback() {
        boolean[] allowed = new boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://iraka.mg", callback);
        answerPermissions(Map.of(Manifest.permission.ACCESS_FINE_LOCATION, false,
                Manifest.permission.ACCESS_COARSE_LOCATION, true));
        assertTrue(allowed[0]);
    }

    @Test
    public void popupOpensWithGestureOnlyAndCloses() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        Message refused = popupMessage();
        assertFalse(chrome.onCreateWindow(webView, false, false, refused));
        assertNull(((WebView.WebViewTransport) refused.obj).getWebView());

        Message message = popupMessage();
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        assertNotNull(popup.getParent());
        assertSame(chrome, shadowOf(popup).getWebChromeClient());

        chrome.onCloseWindow(popup);
        assertNull(popup.getParent());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    private Message popupMessage() {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        return message;
    }

    /** Answers the last permission dialog as the user would. */
    private void answerPermissions(Map<String, Boolean> choices) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean allow = choices.get(asked.requestedPermissions[i]);
            if (allow) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions[i]);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private static void swipeDown(HeaderSwipeRefreshLayout layout, float startY) {
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, startY, 0));
        for (int step = 1; step <= 10; step++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, 100, startY + step * 40, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, startY + 400, 0));
        // Robolectric draws no frames: draw two once the spinner's animation has run its time.
        for (int i = 0; i < layout.getChildCount(); i++) {
            Animation animation = layout.getChildAt(i).getAnimation();
            if (animation != null) animation.setStartTime(layout.getDrawingTime() - 1000);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        layout.draw(canvas);
        layout.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static final class RecordingRequest extends PermissionRequest {
        private final String[] resources;
        String[] granted;
        boolean denied;

        RecordingRequest(String... resources) { this.resources = resources; }

        @Override public Uri getOrigin() { return Uri.parse("https://iraka.mg"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
