/*
 * Stand-in for Android's system credential service (android.credentials.CredentialManager, to which
 * androidx.credentials hands its requests at API 34+): a sign-in service that cannot run here. It is
 * a Robolectric shadow that keeps the credentials created through createCredential and hands the
 * newest of a requested type back through getCredential; with none it answers the framework's
 * "no credential" error. The tests and the README's start command install it.
 */
package iq.amazoni.stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    /**
     * Static, so credentials are shared by every instance and kept for the whole process until
     * reset. The real service stores them with credential providers.
     */
    private static final List<Credential> saved = new ArrayList<>();

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        synchronized (saved) {
            saved.add(new Credential(request.getType(), new Bundle(request.getCredentialData())));
        }
        // The cancellation signal is ignored and the response carries an empty Bundle. The real
        // service can cancel the request and returns the provider's response data.
        executor.execute(() -> callback.onResult(new CreateCredentialResponse(new Bundle())));
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        synchronized (saved) {
            for (int i = saved.size() - 1; i >= 0; i--) {
                Credential credential = saved.get(i);
                for (CredentialOption option : request.getCredentialOptions()) {
                    if (option.getType().equals(credential.getType())) {
                        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                        return;
                    }
                }
            }
        }
        executor.execute(() -> callback.onError(new GetCredentialException(
            GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
    }

    /** Forgets every credential, as on a new device. */
    public static void reset() {
        synchronized (saved) {
            saved.clear();
        }
    }
}
