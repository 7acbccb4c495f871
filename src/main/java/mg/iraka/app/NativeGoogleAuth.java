/*
 * Lets a page in the WebView start Sign in with Google through the Credential Manager and receive
 * the outcome through JavaScript callbacks. signIn, exposed to JavaScript, runs on the UI thread
 * and checks the WebView's current URL with TrustedNavigation.isIrakaHttps. An atomic flag lets
 * only one request run at a time. A returned Google ID token is passed to
 * window.irakaGoogleCredential. Failures go to window.irakaGoogleError, which receives null when
 * the user cancels.
 */
package mg.iraka.app;

import android.net.Uri;
import android.os.CancellationSignal;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class NativeGoogleAuth {
    private final MainActivity activity;
    private final WebView webView;
    private final CredentialManager credentialManager;
    /**
     * Set while a credential request is pending and cleared by both callbacks, so a second signIn
     * call in the meantime is dropped without any callback.
     */
    private final AtomicBoolean requestInProgress = new AtomicBoolean(false);

    NativeGoogleAuth(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.credentialManager = CredentialManager.create(activity);
    }

    @JavascriptInterface
    public void signIn() {
        // JavaScript interface methods run on a WebView background thread, while getUrl and the
        // credential request are done here on the UI thread.
        activity.runOnUiThread(() -> {
            String currentUrl = webView.getUrl();
            // A null URL is passed on as a null Uri, so the check decides that case too. A
            // rejected page gets an error before the in-progress flag is touched, so it never
            // blocks a later request.
            if (!TrustedNavigation.isIrakaHttps(currentUrl == null ? null : Uri.parse(currentUrl))) {
                deliverError("Page de connexion non autorisee.");
                return;
            }
            // compareAndSet moves the flag from false to true in one atomic step, so of two
            // overlapping calls only the first goes on.
            if (!requestInProgress.compareAndSet(false, true)) return;

            GetSignInWithGoogleOption googleOption =
                    new GetSignInWithGoogleOption.Builder(activity.getString(R.string.google_web_client_id))
                            .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption)
                    .build();

            // Results come back on the main thread through the activity's main executor, the same
            // thread that later posts to the WebView.
            credentialManager.getCredentialAsync(
                    activity,
                    request,
                    new CancellationSignal(),
                    ContextCompat.getMainExecutor(activity),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            requestInProgress.set(false);
                            Credential credential = result.getCredential();
                            // A Google sign-in result must be a CustomCredential whose type equals
                            // the Google ID token type. Any other credential is reported as
                            // unrecognised.
                            if (!(credential instanceof CustomCredential) ||
                                    !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                                            credential.getType())) {
                                deliverError("Reponse Google non reconnue.");
                                return;
                            }
                            try {
                                GoogleIdTokenCredential tokenCredential =
                                        GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                                deliverCredential(tokenCredential.getIdToken());
                            } catch (RuntimeException invalidToken) {
                                deliverError("Jeton Google invalide.");
                            }
                        }

                        @Override
                        public void onError(GetCredentialException error) {
                            requestInProgress.set(false);
                            if (error instanceof GetCredentialCancellationException) {
                                // A user cancel sends null, so the page can tell it apart from a
                                // real failure that carries a message.
                                deliverError(null);
                            } else {
                                deliverError("Connexion Google indisponible. Verifiez Google Play Services.");
                            }
                        }
                    }
            );
        });
    }

    /**
     * JSONObject.quote turns the token into a quoted, escaped string literal, so quotes or
     * backslashes stay inside it. The && guard skips the call when the page has not defined the
     * callback.
     */
    private void deliverCredential(String idToken) {
        webView.post(() -> webView.evaluateJavascript(
                "window.irakaGoogleCredential&&window.irakaGoogleCredential(" +
                        JSONObject.quote(idToken) + ");", null));
    }

    private void deliverError(String message) {
        // Null becomes the bare literal null, not a quoted string. For example, deliverError(null)
        // evaluates window.irakaGoogleError&&window.irakaGoogleError(null);
        String encoded = message == null ? "null" : JSONObject.quote(message);
        webView.post(() -> webView.evaluateJavascript(
                "window.irakaGoogleError&&window.irakaGoogleError(" + encoded + ");", null));
    }
}
