// Stand-in for Google's identity service behind Credential Manager (Play Services can't be had): a credential
// provider that answers Google ID token requests with one verified account whose name and e-mail come from the
// system properties dl.stub.googleName / dl.stub.googleEmail. Credential Manager finds it through the app manifest
// (a <service> carrying meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY = this class).
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleIdentityCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    /** Requests filtered to authorized accounts get the account only after it has signed in once in this process. */
    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL || it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL
        }
        if (option == null || ((option as? GetGoogleIdOption)?.filterByAuthorizedAccounts == true && !authorized)) {
            executor.execute { callback.onError(NoCredentialException("No credentials available")) }
            return
        }
        authorized = true
        val name = System.getProperty("dl.stub.googleName", "Test User")
        val email = System.getProperty("dl.stub.googleEmail", "test.user@mail.example")
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com").put("sub", email.lowercase().hashCode().toUInt().toString())
            .put("aud", (option as? GetGoogleIdOption)?.serverClientId).put("nonce", (option as? GetGoogleIdOption)?.nonce)
            .put("email", email).put("email_verified", true).put("name", name).put("iat", now).put("exp", now + 3600)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), "stand-in")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Saving credentials is not supported")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        // After a sign-out the account is handed back only once it is chosen again, not silently.
        authorized = false
        executor.execute { callback.onResult(null) }
    }

    private companion object {
        @Volatile
        var authorized = false
    }
}
