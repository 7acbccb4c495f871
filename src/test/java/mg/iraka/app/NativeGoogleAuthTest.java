package mg.iraka.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.credentials.GetCredentialException;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import mg.iraka.stubs.ShadowCredentialManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkerController.class, ShadowCredentialManager.class})
public class NativeGoogleAuthTest {
    private MainActivity activity;
    private ShadowWebView webView;
    private NativeGoogleAuth page;

    @Before
    public void start() {
        ShadowCredentialManager.reset();
        activity = AppHost.start("http://127.0.0.1:1");
        webView = AppHost.webView(activity);
        page = (NativeGoogleAuth) webView.getJavascriptInterface("NativeGoogleAuth");
    }

    private String signIn() {
        page.signIn();
        shadowOf(Looper.getMainLooper()).idle();
        return webView.getLastEvaluatedJavascript();
    }

    @Test
    public void signInDeliversGoogleIdTokenToThePage() throws Exception {
        String js = signIn();
        String prefix = "window.irakaGoogleCredential&&window.irakaGoogleCredential(\"";
        assertTrue(js, js.startsWith(prefix));
        String token = js.substring(prefix.length(), js.indexOf('"', prefix.length()));
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.google_web_client_id), claims.getString("aud"));
    }

    @Test
    public void signInReportsCancelFailureUntrustedPageAndPendingRequest() {
        ShadowCredentialManager.nextError = new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "closed");
        assertEquals("window.irakaGoogleError&&window.irakaGoogleError(null);", signIn());

        ShadowCredentialManager.nextError = new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "none");
        assertTrue(signIn().contains("Connexion Google indisponible. Verifiez Google Play Services."));

        ShadowCredentialManager.nextError = null;
        page.signIn();
        assertTrue(signIn().contains("irakaGoogleCredential("));
        assertEquals(3, ShadowCredentialManager.requests);

        activity.getBridge().getWebView().loadUrl("https://example.com/login");
        assertTrue(signIn().contains("Page de connexion non autorisee."));
        assertEquals(3, ShadowCredentialManager.requests);
    }
}
