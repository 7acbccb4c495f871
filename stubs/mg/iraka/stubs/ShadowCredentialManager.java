/*
 * Stand-in for Google's sign-in service, which is not rebuilt: a Robolectric shadow of the platform
 * CredentialManager (Robolectric's own swallows the call). getCredential answers through the given
 * executor with a Google ID token credential, built with the googleid library, whose unsigned token
 * names the requested server client id as its audience; or with the error that a test sets.
 */
package mg.iraka.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    /** The error that the next requests get instead of a token; set by a test. */
    public static GetCredentialException nextError;
    /** How many requests reached the service. */
    public static int requests;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        requests++;
        GetCredentialException error = nextError;
        if (error != null) {
            executor.execute(() -> callback.onError(error));
            return;
        }
        String clientId = GetSignInWithGoogleOption.createFrom(
                request.getCredentialOptions().get(0).getCredentialRetrievalData()).getServerClientId();
        String idToken = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                + base64("{\"iss\":\"https://accounts.google.com\",\"aud\":\"" + clientId
                        + "\",\"sub\":\"1001\",\"email\":\"rasoa@iraka.mg\"}") + ".";
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId("rasoa@iraka.mg").setIdToken(idToken).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(
                new Credential(credential.getType(), credential.getData()))));
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Clears what a test set; Robolectric resets no shadow given by @Config. */
    public static void reset() {
        nextError = null;
        requests = 0;
    }
}
