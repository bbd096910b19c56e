/*
 * Tests SecurityPrivacyManager's per-account PIN storage and its auto-lock decision, both kept
 * through the application Context. shouldAutoLock combines the stored PIN, the recorded background
 * timestamp, a timeout in seconds and the app-lock flag. The second test therefore changes these
 * one at a time and checks the decision after each change.
 */
package com.example.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityPrivacyManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pinIsSetVerifiedRefusedAndCleared() {
        // A three-digit PIN and a PIN with a letter are both refused, and a refusal leaves no PIN
        // set.
        assertTrue(SecurityPrivacyManager.setPin(context, "u1", "123").isFailure)
        assertTrue(SecurityPrivacyManager.setPin(context, "u1", "12a4").isFailure)
        assertFalse(SecurityPrivacyManager.hasPinSet(context, "u1"))

        assertTrue(SecurityPrivacyManager.setPin(context, "u1", "4826").isSuccess)
        assertTrue(SecurityPrivacyManager.verifyPin(context, "u1", "4826"))
        assertFalse(SecurityPrivacyManager.verifyPin(context, "u1", "4827"))
        // The same digits fail under another account, because the PIN is checked per account id.
        assertFalse(SecurityPrivacyManager.verifyPin(context, "u2", "4826"))

        SecurityPrivacyManager.clearPin(context, "u1")
        assertFalse(SecurityPrivacyManager.hasPinSet(context, "u1"))
        // After clearPin, even the previously correct PIN no longer verifies.
        assertFalse(SecurityPrivacyManager.verifyPin(context, "u1", "4826"))
    }

    @Test
    fun autoLockFiresAfterTheTimeoutAndNotBefore() {
        // A PIN is needed here: the final assertion shows that without one nothing locks.
        SecurityPrivacyManager.setPin(context, "u1", "4826")
        val now = System.currentTimeMillis()

        // Thirty seconds in the background is below the 60-second timeout, so no lock.
        SecurityPrivacyManager.recordBackgroundTimestamp(context, "u1", now - 30_000)
        assertFalse(SecurityPrivacyManager.shouldAutoLock(context, "u1", 60, appLockEnabled = true))

        SecurityPrivacyManager.recordBackgroundTimestamp(context, "u1", now - 61_000)
        // At 61 seconds the timeout has passed, but the lock applies only while app lock is
        // enabled.
        assertTrue(SecurityPrivacyManager.shouldAutoLock(context, "u1", 60, appLockEnabled = true))
        assertFalse(SecurityPrivacyManager.shouldAutoLock(context, "u1", 60, appLockEnabled = false))

        // No recorded background moment: only the lock-on-every-resume window locks.
        SecurityPrivacyManager.clearBackgroundTimestamp(context, "u1")
        assertFalse(SecurityPrivacyManager.shouldAutoLock(context, "u1", 60, appLockEnabled = true))
        // A zero timeout locks on every resume, even with no recorded timestamp.
        assertTrue(SecurityPrivacyManager.shouldAutoLock(context, "u1", 0, appLockEnabled = true))

        SecurityPrivacyManager.clearPin(context, "u1")
        // With the PIN cleared, even a zero timeout does not lock.
        assertFalse(SecurityPrivacyManager.shouldAutoLock(context, "u1", 0, appLockEnabled = true))
    }
}
