/*
 * Signs the user in and out through Firebase Auth and keeps the user's profile document
 * users/{uid} in step with the account. Phone sign-in takes a verified phone credential; Google
 * sign-in asks Credential Manager for a Google ID token (interactively, or silently for accounts
 * that signed in before) and exchanges it for a Firebase credential. After every sign-in the
 * profile is created on first use (from the registration form when one is given) or refreshed, the
 * device's identity public key is published on it so peers can encrypt direct chats, and a
 * suspended account is signed out again. Methods return a Result and rethrow cancellation.
 */
package com.example.data.repository

import android.app.Activity
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.example.R
import com.example.core.CountryDialCode
import com.example.core.CryptoIdentityHelper
import com.example.data.model.OtpChannel
import com.example.data.model.UserProfile
import com.example.data.model.UserSetting
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.cancellation.CancellationException

class AuthRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {
    /** The signed-in user, emitted again on every sign-in and sign-out. */
    val currentUser: Flow<FirebaseUser?> = authStateFlow(auth)

    fun getCurrentUserId(): String? = auth.currentUser?.uid

    /**
     * Signs in with a verified phone credential and records the verified number with its country,
     * OTP channel and WhatsApp opt-in in phoneAuthProfiles/{uid}.
     */
    suspend fun signInWithPhoneCredential(
        activity: Context,
        credential: PhoneAuthCredential,
        country: CountryDialCode,
        channel: OtpChannel,
        whatsappOptIn: Boolean
    ): Result<FirebaseUser> = attempt(activity) {
        val user = auth.signInWithCredential(credential).await().user ?: throw IllegalStateException("Sign-in returned no user.")
        syncProfile(activity, user, null)
        savePhoneProfile(user, country, channel, whatsappOptIn)
        user
    }

    /**
     * Opens Google's account picker through Credential Manager and signs in with the chosen
     * account. With [registration] the profile is written from the form (its username must be
     * free); without it an existing profile is kept or a default one created.
     */
    suspend fun signInInteractive(
        activity: Activity,
        registration: RegistrationInput? = null,
        ctx: Context? = null
    ): Result<FirebaseUser> = attempt(ctx ?: activity) {
        registration?.let { input -> validateRegistrationInput(input, ctx ?: activity)?.let { throw IllegalArgumentException(it) } }
        val user = signInWithGoogle(activity, filterByAuthorizedAccounts = false)
        syncProfile(ctx ?: activity, user, registration)
        user
    }

    /**
     * True when a user is already signed in, or when Credential Manager hands back, without
     * asking, a Google account that signed in before.
     */
    suspend fun attemptAutoSignIn(context: Context): Boolean {
        if (auth.currentUser != null) return true
        return attempt(context) {
            syncProfile(context, signInWithGoogle(context, filterByAuthorizedAccounts = true), null)
        }.isSuccess
    }

    /** Links a phone number to the signed-in account, or replaces the one already linked. */
    suspend fun linkOrUpdatePhoneCredential(
        context: Context,
        credential: PhoneAuthCredential,
        country: CountryDialCode,
        channel: OtpChannel,
        whatsappOptIn: Boolean
    ): Result<Unit> = attempt(context) {
        val user = auth.currentUser ?: throw IllegalStateException("User must be signed in.")
        if (user.phoneNumber.isNullOrBlank()) user.linkWithCredential(credential).await() else user.updatePhoneNumber(credential).await()
        savePhoneProfile(user, country, channel, whatsappOptIn)
    }

    suspend fun signOut(context: Context) {
        auth.signOut()
        try {
            CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Nothing stored to clear.
        }
    }

    /** Deletes the profile, its settings and phone record, then the account itself. */
    suspend fun deleteAccount(context: Context): Result<Unit> = attempt(context) {
        val user = auth.currentUser ?: throw IllegalStateException("User must be signed in.")
        val userRef = db.collection("users").document(user.uid)
        userRef.collection("settings").document("preferences").delete().await()
        db.collection("phoneAuthProfiles").document(user.uid).delete().await()
        userRef.delete().await()
        user.delete().await()
        signOut(context)
    }

    private suspend fun <T> attempt(context: Context?, block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: FirebaseNetworkException) {
            Result.failure(IllegalStateException(context?.getString(R.string.auth_err_network) ?: e.message, e))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun signInWithGoogle(context: Context, filterByAuthorizedAccounts: Boolean): FirebaseUser {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
            .setAutoSelectEnabled(filterByAuthorizedAccounts)
            .setServerClientId(context.getString(R.string.default_web_client_id))
            .build()
        val response = CredentialManager.create(context).getCredential(context, GetCredentialRequest(listOf(option)))
        val credential = response.credential
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw IllegalStateException(context.getString(R.string.auth_err_config))
        }
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        return auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user
            ?: throw IllegalStateException("Sign-in returned no user.")
    }

    /**
     * Creates or refreshes users/{uid} (and, on creation, the settings document that
     * updateSettings expects) and publishes this device's identity key when the stored one
     * differs. A taken username or a suspended account signs the user out again and fails.
     */
    private suspend fun syncProfile(context: Context?, user: FirebaseUser, registration: RegistrationInput?) {
        val uid = user.uid
        val ref = db.collection("users").document(uid)
        try {
            val existing = ref.get().await().toObject(UserProfile::class.java)
            val key = context?.let { CryptoIdentityHelper.getOrCreateIdentityKey(it, uid) }
            if (existing?.suspended == true) {
                throw SecurityException(context?.getString(R.string.auth_err_account_suspended) ?: "This account is suspended.")
            }
            if (registration != null && usernameTaken(registration.sanitizedUsername(), uid)) {
                throw IllegalArgumentException(context?.getString(R.string.auth_err_username_taken) ?: "That username is taken.")
            }
            if (existing == null) {
                val base = registration?.sanitizedUsername() ?: defaultUsername(user)
                val freeUsername = if (registration == null && usernameTaken(base, uid)) {
                    "${base.take(23)}_${uid.take(6).lowercase(Locale.ROOT)}"
                } else {
                    base
                }
                ref.set(
                    UserProfile(
                        userId = uid,
                        username = freeUsername,
                        displayName = registration?.displayName?.trim()?.take(60)
                            ?: user.displayName?.takeIf { it.isNotBlank() }?.take(60) ?: "Member",
                        bio = registration?.bio?.trim()?.take(240).orEmpty(),
                        avatarColor = registration?.avatarColor ?: "#00E5FF",
                        discoverable = registration?.discoverable ?: true,
                        publicKeyFingerprint = key?.fingerprint.orEmpty(),
                        publicKeyBase64 = key?.publicKeyBase64?.ifBlank { null },
                        keyVersion = key?.keyVersion ?: 1
                    )
                ).await()
                ref.collection("settings").document("preferences").set(UserSetting(userId = uid)).await()
            } else {
                val updates = mutableMapOf<String, Any?>(
                    "onlineStatus" to "ONLINE",
                    "lastSeenAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                if (registration != null) {
                    updates["username"] = registration.sanitizedUsername()
                    updates["displayName"] = registration.displayName.trim().take(60)
                    updates["bio"] = registration.bio.trim().take(240)
                    updates["avatarColor"] = registration.avatarColor
                    updates["discoverable"] = registration.discoverable
                }
                if (key != null && key.publicKeyBase64.isNotBlank() && key.publicKeyBase64 != existing.publicKeyBase64) {
                    updates["publicKeyBase64"] = key.publicKeyBase64
                    updates["publicKeyFingerprint"] = key.fingerprint
                    updates["keyVersion"] = key.keyVersion
                }
                ref.update(updates).await()
            }
        } catch (e: Exception) {
            auth.signOut()
            throw e
        }
    }

    private suspend fun usernameTaken(username: String, uid: String): Boolean =
        db.collection("users").whereEqualTo("username", username).get().await().documents.any { it.id != uid }

    private fun defaultUsername(user: FirebaseUser): String {
        val base = (user.email?.substringBefore('@') ?: user.displayName ?: "member")
            .lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]"), "_").trim('_').take(30)
        return if (base.length >= 3) base else "member"
    }

    private suspend fun savePhoneProfile(user: FirebaseUser, country: CountryDialCode, channel: OtpChannel, whatsappOptIn: Boolean) {
        val ref = db.collection("phoneAuthProfiles").document(user.uid)
        val existing = ref.get().await()
        ref.set(
            mapOf(
                "userId" to user.uid,
                "phoneE164" to user.phoneNumber.orEmpty(),
                "countryCode" to country.isoCode,
                "countryDialCode" to country.dialCode,
                "otpProvider" to channel.name,
                "verificationStatus" to "VERIFIED",
                "whatsappOptIn" to whatsappOptIn,
                "verifiedAtEpochMs" to System.currentTimeMillis(),
                "createdAt" to (existing.getTimestamp("createdAt") ?: FieldValue.serverTimestamp()),
                "updatedAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }

    companion object {
        /** Null when the form can be submitted, otherwise the message to show. */
        fun validateRegistrationInput(input: RegistrationInput, context: Context?): String? = when {
            input.sanitizedUsername().length < 3 ->
                context?.getString(R.string.auth_err_invalid_username) ?: "Usernames need at least 3 letters, digits or underscores."
            input.displayName.isBlank() ->
                context?.getString(R.string.auth_err_invalid_name) ?: "Enter a display name."
            else -> null
        }
    }
}

/** Emits the current user at once and again on every sign-in and sign-out. */
fun authStateFlow(auth: FirebaseAuth): Flow<FirebaseUser?> = callbackFlow {
    val listener = FirebaseAuth.AuthStateListener { changed -> trySend(changed.currentUser) }
    auth.addAuthStateListener(listener)
    awaitClose { auth.removeAuthStateListener(listener) }
}
