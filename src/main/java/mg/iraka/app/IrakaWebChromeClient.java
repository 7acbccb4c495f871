/*
 * Hands WebView permission prompts and window requests from the Capacitor bridge's chrome client
 * to MainActivity, casting the bridge's activity to that type. Camera, microphone and location
 * prompts are first posted to the UI thread. Opening and closing windows are forwarded directly.
 */
package mg.iraka.app;

import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

final class IrakaWebChromeClient extends BridgeWebChromeClient {
    private final Bridge bridge;

    IrakaWebChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override public void onPermissionRequest(PermissionRequest request) {
        bridge.getActivity().runOnUiThread(() ->
                ((MainActivity) bridge.getActivity()).requestWebPermissions(request));
    }

    @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        bridge.getActivity().runOnUiThread(() ->
                ((MainActivity) bridge.getActivity()).requestLocationPermission(origin, callback));
    }

    @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) {
        // A window request made without a user gesture, such as a script-driven popup, is refused
        // by returning false, which tells WebView that no window was created.
        if (!gesture) return false;
        ((MainActivity) bridge.getActivity()).openInAppPopup(result);
        // Returning true commits to supplying a WebView through the result message, which is
        // passed on to openInAppPopup.
        return true;
    }

    @Override public void onCloseWindow(WebView window) {
        ((MainActivity) bridge.getActivity()).closeInAppPopup();
    }
}
