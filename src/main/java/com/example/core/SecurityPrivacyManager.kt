/*
 * Stores a salted PBKDF2 hash of a numeric PIN for each user in private SharedPreferences, checks
 * entered PINs against it, and records when the app last went to background so that shouldAutoLock
 * can decide on resume whether to ask again. All state lives in one preferences file, with keys
 * made from the uid so each account's entries stay apart. setPin must run before verifyPin can
 * succeed, and recordBackgroundTimestamp must run before a positive auto-lock window can ever
 * fire. The biometric probe and the prompt both take their authenticator set from
 * allowedAuthenticators, so they always agree.
 */
package com.example.core

import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Security & Privacy helper.
 *
 * A purely local PIN lock backed by SharedPreferences, with four jobs:
 *  1. Hash a 4-8 digit PIN with PBKDF2 (SHA-256, 31k iterations) + per-user salt
 *  2. Store/verify the hashed PIN so the app can lock itself locally
 *  3. Record the last-background epoch and decide whether auto-lock should fire based on
 *     the user's auto-lock window
 *  4. Probe biometric capability via [BiometricManager] so callers can tell whether the
 *     biometric prompt can be shown on this device
 *
 * All keys are strictly local and live under `dl_chat_security_vault` SharedPreferences.
 */
object SecurityPrivacyManager {

    /**
     * Every per-user key lives in this single file, so renaming it would leave existing PINs
     * unreadable.
     */
    private const val PREFS_NAME = "dl_chat_security_vault"

    // PBKDF2 tuning: 31k iterations with SHA-256 and a 128-bit salt.
    // Per-user salt defeats rainbow tables and cross-account lookups.
    private const val PBKDF2_ITERATIONS = 31_000
    /**
     * One shared instance, used only to draw the 16-byte salts in setPin.
     */
    private val random = SecureRandom()

    /**
     * Appending the uid keeps accounts on one device apart; for example, uid "a1" gives
     * "pin_hash_a1", "pin_salt_a1" and "last_bg_ms_a1".
     */
    private fun hashKey(uid: String) = "pin_hash_$uid"
    private fun saltKey(uid: String) = "pin_salt_$uid"
    private fun lastBgKey(uid: String) = "last_bg_ms_$uid"

    /** @return true if a local PIN has been set for this user. */
    fun hasPinSet(context: Context, uid: String): Boolean {
        // Both values must be non-blank, so a hash without its salt counts as no PIN, which
        // matches verifyPin failing without both.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return !prefs.getString(hashKey(uid), null).isNullOrBlank() &&
            !prefs.getString(saltKey(uid), null).isNullOrBlank()
    }

    /**
     * Generate a per-user salt, hash [pin], and persist both. Returns [Result.success] with
     * [Unit] on success, or [Result.failure] if PIN is not 4-8 digits or hashing fails.
     */
    fun setPin(context: Context, uid: String, pin: String): Result<Unit> {
        // Length is checked before characters, so "123" fails on length and "12a4" fails on the
        // digit test.
        if (pin.length !in 4..8 || !pin.all { it.isDigit() }) {
            return Result.failure(IllegalArgumentException("PIN must be 4 to 8 digits."))
        }
        return try {
            // A fresh salt is drawn on every call, so setting the same PIN twice stores different
            // hashes and overwrites the previous pair.
            val saltBytes = ByteArray(16).also { random.nextBytes(it) }
            val hashBytes = pbkdf2Hash(pin, saltBytes)
            // Salt and hash go in one edit so they are written together, and apply() writes
            // asynchronously, so success is returned before the data reaches disk.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(saltKey(uid), Base64.encodeToString(saltBytes, Base64.NO_WRAP))
                .putString(hashKey(uid), Base64.encodeToString(hashBytes, Base64.NO_WRAP))
                .apply()
            Result.success(Unit)
        } catch (e: Exception) {
            // Errors from the key factory come back as a failure instead of being thrown to the
            // caller.
            Result.failure(e)
        }
    }

    /**
     * Verify [pin] against the stored hash. Returns false for any failure condition
     * (no PIN set, corrupt data, wrong PIN) so the caller can render one generic error.
     */
    fun verifyPin(context: Context, uid: String, pin: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing salt or hash is reported the same way as a wrong PIN.
        val saltB64 = prefs.getString(saltKey(uid), null) ?: return false
        val hashB64 = prefs.getString(hashKey(uid), null) ?: return false
        return try {
            val salt = Base64.decode(saltB64, Base64.NO_WRAP)
            val expected = Base64.decode(hashB64, Base64.NO_WRAP)
            // The candidate is rehashed with the stored salt and the same iteration count and key
            // length, so it matches only a PIN hashed by setPin with these settings.
            val actual = pbkdf2Hash(pin, salt)
            // Constant-time comparison to avoid timing-based leaks.
            MessageDigest.isEqual(expected, actual)
        } catch (e: Exception) {
            // Malformed Base64 in preferences or a key factory error ends up here.
            false
        }
    }

    /** Remove the PIN + last-background timestamp. */
    fun clearPin(context: Context, uid: String) {
        // The background timestamp is removed too, so a PIN set later does not inherit an old idle
        // time.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(saltKey(uid))
            .remove(hashKey(uid))
            .remove(lastBgKey(uid))
            .apply()
    }

    /** Record the moment the app went to background so auto-lock can measure idleness. */
    fun recordBackgroundTimestamp(context: Context, uid: String, epochMs: Long = System.currentTimeMillis()) {
        // This overwrites any earlier value, so only the latest background moment is kept for each
        // user.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(lastBgKey(uid), epochMs)
            .apply()
    }

    /**
     * Decide whether the user should re-authenticate on resume.
     *
     * @param autoLockSeconds the user's auto-lock window. Any value `<= 0` means lock
     *   on every resume; a positive value is the allowed idle window in seconds.
     * @param appLockEnabled when false we never auto-lock even if a PIN is set.
     */
    fun shouldAutoLock(
        context: Context,
        uid: String,
        autoLockSeconds: Int,
        appLockEnabled: Boolean,
    ): Boolean {
        // These checks run before the window is read, so a window of zero with no PIN set still
        // returns false.
        if (!appLockEnabled || !hasPinSet(context, uid)) return false
        if (autoLockSeconds <= 0) return true
        val lastBg = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(lastBgKey(uid), 0L)
        // The stored default of 0 means no background moment was recorded, and then no lock is
        // forced.
        if (lastBg <= 0L) return false
        val elapsedMs = System.currentTimeMillis() - lastBg
        // The 1_000L multiplies in Long; for example, a 60 s window, background at 1_000_000 ms
        // and now at 1_060_000 ms gives 60_000 >= 60_000, which is true.
        return elapsedMs >= autoLockSeconds * 1_000L
    }

    /**
     * Only the timestamp is removed and the PIN stays, so a positive window cannot trigger a lock
     * until recordBackgroundTimestamp runs again.
     */
    fun clearBackgroundTimestamp(context: Context, uid: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(lastBgKey(uid)).apply()
    }

    /**
     * Probes whether biometric authentication can gate app unlock on this device right now.
     *
     * Returns [BiometricAvailability.AVAILABLE] when the user can be shown the prompt,
     * [BiometricAvailability.NONE_ENROLLED] if no biometrics are enrolled, and
     * [BiometricAvailability.UNAVAILABLE] for any other status.
     */
    fun checkBiometricAvailability(context: Context): BiometricAvailability {
        val authenticators = allowedAuthenticators()
        // This asks about exactly the set the prompt will request, so AVAILABLE means that prompt
        // can be shown.
        val status = BiometricManager.from(context).canAuthenticate(authenticators)
        return when (status) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricAvailability.AVAILABLE
            // Other statuses, such as missing hardware or a required security update, all become
            // UNAVAILABLE.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricAvailability.NONE_ENROLLED
            else -> BiometricAvailability.UNAVAILABLE
        }
    }

    /**
     * Launches a BiometricPrompt against [activity]. Success / failure callbacks are delivered
     * on the main thread, so callers can safely update Compose state directly.
     */
    fun authenticateWithBiometrics(
        activity: FragmentActivity,
        title: String = "Unlock DL Chat",
        subtitle: String = "Confirm your identity to open your chats",
        failedMessage: String = "Biometric check didn't match. Try again.",
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    onError(errString.toString())
                }

                // A biometric that is read but not recognised lands here while the prompt stays
                // open, so onError can be called for each rejected attempt and again on a final
                // error.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    onError(failedMessage)
                }
            },
        )
        // No negative button is set, because the allowed set includes DEVICE_CREDENTIAL and the
        // device credential serves as the way out.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(allowedAuthenticators())
            .build()
        prompt.authenticate(info)
    }

    /**
     * Build.VERSION_CODES.R+ uses [BiometricManager.Authenticators.BIOMETRIC_STRONG] plus
     * device-credential fallback; lower devices use weak biometrics plus device credential.
     * The same policy is used by the availability probe and by [authenticateWithBiometrics].
     */
    private fun allowedAuthenticators(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }

    private fun pbkdf2Hash(pin: String, salt: ByteArray): ByteArray {
        // The 256 is the derived key length in bits, so every stored hash is 32 bytes before
        // Base64.
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }
}
